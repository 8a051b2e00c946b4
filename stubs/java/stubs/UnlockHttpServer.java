/*
 * Stand-in for the carrier's unlock server (see STANDINS.md): a JDK HttpServer on a free loopback
 * port, POST /unlock/unlock, keeping registered IMEIs, pending grants, permanently unlocked SIMs
 * and running temporary grants in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Keeps registered IMEIs and grants only in this object's memory, so closing or recreating it
 * forgets them, unlike the carrier's service, which keeps them. Every temporary grant runs a fixed
 * 30 days. Apart from the header, transaction, error code, grant end and the few fixed fields
 * written, each 356-byte unlock reply is all zeros.
 */
public final class UnlockHttpServer implements AutoCloseable {
    private static final long TEMPORARY_UNLOCK_MS = TimeUnit.DAYS.toMillis(30);

    private final HttpServer server;
    private final Set<String> registeredImeis = new HashSet<>();
    private final Map<Integer, long[]> pendingTypesAndEnds = new HashMap<>();
    private final Map<Integer, String> pendingImsis = new HashMap<>();
    private final Set<String> permanentlyUnlocked = new HashSet<>();
    private final Map<String, Long> temporaryEnds = new HashMap<>();
    private int nextTransaction = 1;

    public UnlockHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/unlock/unlock", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/unlock/unlock";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        byte[] reply = "POST".equals(exchange.getRequestMethod()) ? answer(request) : null;
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    private synchronized byte[] answer(byte[] request) {
        if (request.length == 0) {
            return null;
        }
        String rest = new String(request, 1, request.length - 1, StandardCharsets.UTF_8);
        switch (request[0]) {
            case 'A':
                if (!rest.matches("\\d{14,16}")) {
                    return null;
                }
                registeredImeis.add(rest);
                return message("Device " + rest + " registered");
            case 'U':
                return request.length < 18 ? null : unlock(request);
            case 'C':
                return request.length != 5 ? null : confirm(ByteBuffer.wrap(request, 1, 4).getInt());
            default:
                return null;
        }
    }

    private byte[] unlock(byte[] request) {
        int type = request[1];
        String imei = new String(request, 2, 16, StandardCharsets.US_ASCII).replace("\0", "");
        String imsi = new String(request, 18, request.length - 18, StandardCharsets.UTF_8);
        if (!registeredImeis.contains(imei)) {
            return new byte[] { 0x29 };
        }
        int error = 0;
        if (!imsi.matches("\\d{6,15}")) {
            error = 1;
        } else if (type < 1 || type > 3) {
            error = 2;
        } else if (type == 1 && temporaryEnds.getOrDefault(imsi, 0L) > System.currentTimeMillis()) {
            error = 3;
        } else if (permanentlyUnlocked.contains(imsi)) {
            error = 4;
        }
        int transaction = nextTransaction++;
        long end = 0;
        if (error == 0) {
            end = type == 1 ? System.currentTimeMillis() + TEMPORARY_UNLOCK_MS : 0;
            pendingTypesAndEnds.put(transaction, new long[] { type, end });
            pendingImsis.put(transaction, imsi);
        }
        int length = 356;
        ByteBuffer reply = ByteBuffer.allocate(length);
        reply.put((byte) 0x28).put((byte) 0).putShort((short) length);
        reply.putInt(transaction).putInt(error).putInt(0);
        reply.putInt(4).putShort((short) 1).putShort((short) 0);
        reply.putLong(end).putInt(0);
        return reply.array();
    }

    private byte[] confirm(int transaction) {
        long[] grant = pendingTypesAndEnds.remove(transaction);
        if (grant == null) {
            return null;
        }
        String imsi = pendingImsis.remove(transaction);
        if (grant[0] == 2) {
            permanentlyUnlocked.add(imsi);
            return message("SIM " + imsi + " is permanently unlocked");
        } else if (grant[0] == 1) {
            temporaryEnds.put(imsi, grant[1]);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return message("SIM " + imsi + " is unlocked until " + format.format(new Date(grant[1])));
        }
        return message("SIM " + imsi + " is partially unlocked");
    }

    private static byte[] message(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('<');
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}

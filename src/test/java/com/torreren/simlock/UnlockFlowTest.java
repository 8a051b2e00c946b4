/*
 * Runs SimLockService's actions end to end under Robolectric against a local unlock HTTP server.
 * setUp gives the phone its IMEI and IMSI, the server's URL and a provisioning agent through
 * Launcher.setUpPhone. run then hands an action intent with a ResultReceiver straight to
 * onHandleIntent and keeps the code and bundle the receiver gets in fields, which the assertions
 * and row() read afterwards. Unlock tests run REGISTER_KEY first, and tests that close the server
 * before acting check what happens when it cannot be reached.
 */
package com.torreren.simlock;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubs.Launcher;
import stubs.ProvisioningAgent;
import stubs.UnlockHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server jobs through SimLockService, TrustletProtocol, the trustlet bridge and the unlock server. */
@RunWith(RobolectricTestRunner.class)
public class UnlockFlowTest {
    private static final String IMEI = "356938035643809";
    /**
     * The IMSI reappears in the success messages the tests expect, such as "SIM 310260000000001 is
     * permanently unlocked".
     */
    private static final String IMSI = "310260000000001";

    private UnlockHttpServer server;
    private Application app;
    private ProvisioningAgent agent;
    /**
     * Set by the receiver in run and kept until the next result is delivered, so they hold the
     * last answer the service sent.
     */
    private int resultCode;
    private Bundle result;

    @Before
    public void setUp() throws Exception {
        server = new UnlockHttpServer();
        app = RuntimeEnvironment.getApplication();
        // The agent is kept so the unknown-device test can count how many provisioning runs it
        // served.
        agent = Launcher.setUpPhone(app, IMEI, IMSI, server.url());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String run(String action) {
        return run(new Intent(action, null, app, SimLockService.class));
    }

    private String run(Intent intent) {
        // A ResultReceiver made with a null Handler has onReceiveResult called inside send itself,
        // so these fields are already set when onHandleIntent returns.
        intent.putExtra("key-receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                resultCode = code;
                result = data;
            }
        });
        // onHandleIntent runs on the test thread, so the whole action, server call included, is
        // finished before the result is read on the next line.
        Robolectric.setupService(SimLockService.class).onHandleIntent(intent);
        return result.getString("key-result-string");
    }

    private Cursor row() {
        // The key-result-uri of the latest result names the history row that action wrote, so
        // row() only makes sense after a run.
        Cursor cursor = app.getContentResolver().query((Uri) result.getParcelable("key-result-uri"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void continueRegistersTheKeyAndOpensTheUnlockScreen() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        welcome.onContinue(welcome.findViewById(R.id.proceed_view));
        // onContinue only starts the service. The test takes that start from the shadow and
        // handles it itself, then idles the main looper so the service's answer reaches the
        // activity.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.setupService(SimLockService.class).onHandleIntent(service);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SimLockPrefs.isKeyRegistered(app));
        assertEquals(SimUnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Cursor cursor = app.getContentResolver().query(HistoryProvider.HISTORY_CONTENT_URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("com.torreren.simlock.REGISTER_KEY", cursor.getString(cursor.getColumnIndexOrThrow("action")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("status")));
    }

    @Test
    public void aFailedRegistrationShowsItsMessageOnTheWelcomeScreen() {
        // With the server closed before the tap, the registration request cannot reach it.
        server.close();
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        welcome.onContinue(welcome.findViewById(R.id.proceed_view));
        Robolectric.setupService(SimLockService.class).onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SimLockPrefs.isKeyRegistered(app));
        assertEquals(app.getString(R.string.message_server_unreachable),
                ((TextView) welcome.findViewById(R.id.welcome_text)).getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.proceed_view).getVisibility());
    }

    @Test
    public void temporaryUnlockStoresTheServersEndAndSchedulesTheReminder() {
        run("com.torreren.simlock.REGISTER_KEY");
        // Drops the starts left by registration, so the started service checked at the end comes
        // from the unlock.
        shadowOf(app).clearStartedServices();
        long before = System.currentTimeMillis();
        String message = run("com.torreren.simlock.TEMPORARY_UNLOCK");

        assertEquals(1, resultCode);
        assertTrue(message, message.startsWith("SIM " + IMSI + " is unlocked until "));
        long end = SimLockPrefs.getUnlockExpirationTime(app);
        // The server grants 30 days: with before at 0, end must lie within 2,592,000,000 ms plus
        // or minus 60,000 ms.
        assertTrue(Math.abs(end - before - TimeUnit.DAYS.toMillis(30)) < TimeUnit.MINUTES.toMillis(1));
        assertEquals(1, SimLockPrefs.getUnlockStatus(app));
        assertEquals(message, SimLockPrefs.getUnlockMessage(app));
        assertTrue(SimLockPrefs.hasPendingUnlock(app));
        // Column 4 of the history row holds the same end time that was stored in the preferences.
        assertEquals(end, row().getLong(4));
        assertEquals("com.torreren.simlock.SCHEDULE_NOTIFICATIONS", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void permanentUnlockMarksTheDeviceUnlockedUntilReboot() {
        run("com.torreren.simlock.REGISTER_KEY");
        String message = run("com.torreren.simlock.PERMANENT_UNLOCK");

        assertEquals(1, resultCode);
        assertEquals("SIM " + IMSI + " is permanently unlocked", message);
        assertTrue(SimLockPrefs.isPermanentlyUnlocked(app));
        assertTrue(SimLockPrefs.hasPendingUnlock(app));
    }

    @Test
    public void partialUnlockOnlyReportsTheServersMessage() {
        run("com.torreren.simlock.REGISTER_KEY");
        String message = run("com.torreren.simlock.PARTIAL_UNLOCK");

        assertEquals(1, resultCode);
        assertEquals("SIM " + IMSI + " is partially unlocked", message);
        assertFalse(SimLockPrefs.hasUnlockResult(app));
        assertFalse(SimLockPrefs.hasPendingUnlock(app));
    }

    @Test
    public void resetSlbSucceedsWithoutTheServer() {
        server.close();
        // RESET_SLB reports success with the server closed.
        run("com.torreren.simlock.RESET_SLB");
        assertEquals(1, resultCode);
    }

    @Test
    public void serverErrorsAreTranslated() {
        run("com.torreren.simlock.REGISTER_KEY");
        run("com.torreren.simlock.TEMPORARY_UNLOCK");
        // A second temporary unlock is refused with the server's error 3, shown as its message
        // with result code 6, and that code is also written to column 2 of the history row.
        assertEquals(app.getString(R.string.message_unlock_error_code_3), run("com.torreren.simlock.TEMPORARY_UNLOCK"));
        assertEquals(6, resultCode);
        assertEquals(6, row().getInt(2));

        run("com.torreren.simlock.PERMANENT_UNLOCK");
        // Once the device is permanently unlocked, a partial unlock gets error 4.
        assertEquals(app.getString(R.string.message_unlock_error_code_4), run("com.torreren.simlock.PARTIAL_UNLOCK"));

        // Reconfiguring the phone with an empty IMSI makes the next unlock fail with error 1. The
        // new agent this returns is not used.
        Launcher.setUpPhone(app, IMEI, "", server.url());
        assertEquals(app.getString(R.string.message_unlock_error_code_1), run("com.torreren.simlock.TEMPORARY_UNLOCK"));
    }

    @Test
    public void anUnreachableServerIsAConnectionError() {
        server.close();
        assertEquals(app.getString(R.string.message_server_unreachable), run("com.torreren.simlock.PERMANENT_UNLOCK"));
        // An unreachable server gives result code 4, apart from the code 6 that server-reported
        // errors get.
        assertEquals(4, resultCode);
    }

    @Test
    public void anUnknownActionIsReportedWithCode2() {
        assertEquals("Unknown operation: com.torreren.simlock.NOTHING", run("com.torreren.simlock.NOTHING"));
        assertEquals(2, resultCode);
    }

    @Test
    public void anUnknownDeviceRestoresAttestationAndRetriesOnce() {
        // This server has never seen the IMEI the trustlet holds: it answers 0x29, "error code #16781312".
        shadowOf(app).clearStartedServices();
        // This intent has no key-receiver, and no key was registered in this test.
        Intent intent = new Intent("com.torreren.simlock.TEMPORARY_UNLOCK", null, app, SimLockService.class);
        Robolectric.setupService(SimLockService.class).onHandleIntent(intent);
        // Idling the main looper lets the bind to the agent and its answer run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, agent.provisioningRuns);
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        Intent retry;
        // Other started-service entries are skipped until the retry addressed to SimLockService is
        // found. assertNotNull fails the test if none is left.
        do {
            retry = shadowOf(app).getNextStartedService();
            assertNotNull(retry);
        } while (!SimLockService.class.getName().equals(retry.getComponent().getClassName()));
        assertTrue(retry.getBooleanExtra("key-action-retry", false));

        // Running the retry by hand ends with the trustlet error message and result code 5.
        assertEquals(app.getString(R.string.message_ts_error_code), run(retry));
        assertEquals(5, resultCode);
    }
}

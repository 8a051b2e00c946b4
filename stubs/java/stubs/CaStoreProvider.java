/*
 * Stand-in for the platform CA store (see STANDINS.md): a Provider whose KeyStore
 * "AndroidCAStore" is a read-only view of the JDK's cacerts.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class CaStoreProvider extends Provider {

    public CaStoreProvider() {
        super("AndroidCAStoreStandIn", "1.0", "Read-only AndroidCAStore over the JDK's cacerts");
        put("KeyStore.AndroidCAStore", CaStore.class.getName());
    }

    public static final class CaStore extends KeyStoreSpi {
        private KeyStore cacerts;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            // Loads the JDK's cacerts whatever stream and password are passed, so its aliases are
            // the JDK's names, not the system:-prefixed aliases Android's AndroidCAStore lists.
            try (InputStream in = new FileInputStream(
                    Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile())) {
                cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
                cacerts.load(in, null);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return cacerts.getCertificate(alias);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return cacerts.aliases();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public int engineSize() {
            try {
                return cacerts.size();
            } catch (GeneralSecurityException e) {
                return 0;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return cacerts.getCertificateAlias(cert);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only");
        }
    }
}

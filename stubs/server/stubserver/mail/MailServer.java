// Stand-in of the mail server the app's crash capture (work_box/GlobalCrashCapture) sends to, for local
// runs and tests: a served SMTP server (SubEtha SMTP) on this machine, with STARTTLS required, a
// certificate for the app's mail host made by the build (stub.smtp.keystore) and any login accepted.
// Each message it receives is kept, raw, for the run to read.
package stubserver.mail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

public class MailServer {
    private final List<byte[]> messages = new CopyOnWriteArrayList<>();
    private final List<String> logins = new CopyOnWriteArrayList<>();
    private final SMTPServer server;

    private MailServer(int port) throws Exception {
        String keystore = System.getProperty("stub.smtp.keystore");
        char[] password = System.getProperty("stub.smtp.keystorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = SMTPServer.port(port)
                .hostName("smtp.163.com")
                .enableTLS()
                .requireTLS()
                .startTlsSocketFactory(tls)
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, pass, context) -> logins.add(user)))
                .messageHandler((context, from, to, data) -> messages.add(data))
                .build();
        server.start();
    }

    /** Starts the server on the given port (the app sends to port 25). */
    public static MailServer start(int port) throws Exception {
        return new MailServer(port);
    }

    /** The raw messages received so far, oldest first. */
    public List<byte[]> messages() {
        return messages;
    }

    /** The user names that logged in. */
    public List<String> logins() {
        return logins;
    }

    public void stop() {
        server.stop();
    }
}

// Part of the file portal's server stand-in (see portal.PortalServer): the https URL handler that
// sends the hosts listed in -Dportal.hosts to the local server on -Dportal.port (plain http) and
// leaves every other host to the JDK's own https handler.
package portal.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;

public final class Handler extends URLStreamHandler {
    /** Request header that tells the local server which host the app addressed. */
    public static final String HOST_HEADER = "X-Forwarded-Host";

    private static URL jdkHttps;
    private static boolean made;

    public Handler() {
        made = true;
    }

    /**
     * Makes every https URL made from now on in this JVM go through this handler. The JDK's own
     * handler is kept first for the other hosts. Once per JVM; later calls do nothing.
     */
    public static synchronized void install() throws MalformedURLException {
        if (jdkHttps != null || made) {
            return;
        }
        jdkHttps = new URL("https://localhost/");
        if (made) {
            // -Djava.protocol.handler.pkgs=portal put this handler in place already
            jdkHttps = null;
            return;
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // another factory (from an earlier class loader's install) is in place already
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String hosts = System.getProperty("portal.hosts", "");
        if (!Arrays.asList(hosts.split("\\s*,\\s*")).contains(url.getHost())) {
            if (jdkHttps == null) {
                throw new IOException("no https handler for " + url.getHost());
            }
            return new URL(jdkHttps, url.toExternalForm()).openConnection();
        }
        int port = Integer.parseInt(System.getProperty("portal.port"));
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        URLConnection connection = new URL("http", loopback, port, url.getFile()).openConnection();
        connection.setRequestProperty(HOST_HEADER, url.getHost());
        return connection;
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}

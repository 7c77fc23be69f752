/*
 * Stand-in for the share report server (not had here), in-process: installed once per JVM as the
 * https URLStreamHandlerFactory. Its host answers every request with 200, decodes the Base64 body,
 * prints it and keeps it in reports(); other hosts go to the JVM's own https handler.
 */
package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ShareServer {
    public static final String HOST = "share.example";
    private static final List<String> reports = new ArrayList<>();
    private static boolean installed = false;

    public static synchronized void install() throws IOException {
        if (installed)
            return;
        // Made before the factory is set, so it keeps the JVM's own https handler.
        final URL jvmHttps = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (HOST.equalsIgnoreCase(url.getHost()))
                    return new ReportConnection(url);
                return new URL(jvmHttps, url.toExternalForm()).openConnection();
            }
        });
        installed = true;
    }

    public static synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    private static class ReportConnection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        ReportConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() {
            if (responseCode == -1) {
                String report = new String(Base64.getDecoder().decode(body.toString(StandardCharsets.UTF_8).trim()), StandardCharsets.UTF_8);
                System.out.println("share server <- " + method + " " + url.getPath() + " " + report);
                synchronized (ShareServer.class) {
                    reports.add(report);
                }
                responseCode = HTTP_OK;
            }
            return responseCode;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream("{\"code\":0}".getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}

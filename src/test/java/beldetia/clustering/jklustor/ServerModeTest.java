/*
 * Starts the command line in server mode on a free port in a background thread, then acts as an
 * HTTP client. get and text fetch pages and leave the status in code, and head sends a HEAD
 * request. The test works through the pages, an image, a download, the session stylesheet and open
 * file descriptors, and ends the server through /exit.
 */
package beldetia.clustering.jklustor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The HTTP server mode (-l -s port) through JKlustorCli.run on a free port: pages, a structure
 * image, a SMILES download, the stylesheet, an icon by GET and HEAD, errors, and the stop through
 * /exit?confirm=true.
 */
public class ServerModeTest {

    String base;
    int code;

    /** GETs the path and returns the body; the status code is left in code. */
    byte[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        code = c.getResponseCode();
        // For statuses of 400 and up, HttpURLConnection throws from getInputStream, so the body is
        // read from the error stream instead.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    String text(String path) throws Exception {
        return new String(get(path), StandardCharsets.ISO_8859_1);
    }

    int head(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("HEAD");
        return c.getResponseCode();
    }

    static long openFiles() {
        // The cast needs the com.sun Unix bean, so this check only works on Unix JVMs.
        return ((com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    @Test
    public void servesClusteringAndStops() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; the socket is closed at once so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://localhost:" + port;
        // run serves until /exit, so it runs on its own thread while the test sends requests.
        Thread server = new Thread(() -> {
            try {
                new JKlustorCli().run(new String[]{"-l", "-s", "" + port,
                    "c1ccccc1C", "c1ccccc1CC", "C1CCCCC1", "CC1CCCCC1", "CCO", "CCCO"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        String overview = null;
        // Tries up to 300 times, 100 ms apart, about 30 seconds in all, until the server accepts
        // connections.
        for (int i = 0; i < 300 && overview == null; i++) {
            try {
                overview = text("/show/overview");
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        assertTrue(overview, overview.contains("Clustering process overview") && overview.contains("/static/style.css"));

        Matcher m = Pattern.compile("singlecluster\\?id=(\\d+)").matcher(text("/show/clusters?level=1&mode=0"));
        assertTrue(m.find());
        String id = m.group(1);
        assertTrue(text("/show/singlecluster?id=" + id).contains("Single cluster view"));
        byte[] png = get("/get/cluster/png?id=" + id + "&w=200&h=200");
        assertEquals(200, code);
        // Bytes 1 to 3 of the PNG signature spell "PNG".
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.ISO_8859_1));
        assertTrue(text("/get/cluster/leavessmiles?id=" + id).contains("\tCLUSTERID_" + id + "_LEAFID_"));

        // The level-2 clusters page downloads level 2's representants.
        Matcher d = Pattern.compile("/get/allclusters/smiles\\?type=0[^\"]*").matcher(text("/show/clusters?level=2&mode=0"));
        assertTrue(d.find());
        // The download link on the level-2 page must return the same text as a direct request for
        // level 2.
        assertEquals(text("/get/allclusters/smiles?type=0&level=2"), text(d.group()));

        // The font size a page link sets in the session goes into the stylesheet.
        text("/show/overview?bodyFontSize=14");
        assertTrue(text("/static/style.css").contains("font-size: 14px;"));

        // A HEAD request gets its status line, and a static file is closed after each GET and HEAD.
        long files = openFiles();
        for (int i = 0; i < 20; i++) {
            get("/static/icons/eye16.png");
            assertEquals(200, head("/static/icons/eye16.png"));
        }
        assertTrue(openFiles() < files + 10);

        text("/no/such/page");
        assertEquals(404, code);
        // A width of 20000 is refused with 404 and a message instead of an image.
        assertTrue(text("/get/cluster/png?id=" + id + "&w=20000&h=200").contains("image size out of range"));
        assertEquals(404, code);

        assertTrue(text("/exit?confirm=true").contains("Server stop requested"));
        // After the stop page, the server thread must end within 10 seconds.
        server.join(10000);
        assertFalse(server.isAlive());
    }
}

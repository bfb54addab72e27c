/*
 * Handles one HTTP exchange per thread. run wraps the socket in a request and a response, and
 * process dispatches it: a GET or HEAD with an empty URI is redirected when a redirect is set,
 * then a static classpath mapping is tried, then a registered action, and anything else gets a
 * 404. process stores the current request and response in fields, so the short respond helpers
 * called by actions need process to have run first. Each respond helper sets the content type,
 * skips the body for HEAD, and closes the response.
 */
package beldetia.clustering.jklustor.server;

import beldetia.clustering.jklustor.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.jklustor.tools.simplexml.create.Printer;
import beldetia.clustering.jklustor.tools.simplexml.create.PrinterPrintWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the thread class, handling the actual HTTP communication.
 *
 */
public class ServerConnection extends Thread {
    static final Log log = LogFactory.getLog(ServerConnection.class);

    Server srv;
    Socket sock = null;
    Server.Request request = null;
    Server.Response response = null;

    public ServerConnection(Server srv, Socket sock) {
        if (log.isDebugEnabled()) {
            log.debug("ServerConnection constructed.");
        }
        // Connection threads run one step below normal priority.
        this.setPriority(Thread.NORM_PRIORITY - 1);
        this.srv = srv;
        this.sock = sock;
    }

    /**
     * Without a socket, run only logs an error, so this form is for calling process directly with
     * a request and response supplied by the caller.
     */
    public ServerConnection(Server srv) {
        this.srv = srv;
    }

    public Server.LinkTransformer getTLink() {
        return srv.getTlink();
    }

    public Server.LinkTransformer getTPLink() {
        return srv.getTPageLink();
    }

    public void run() {
        if (sock == null) {
            if (log.isErrorEnabled()) {
                log.error("No socket given.");
            }
            return;
        }
        
        // Declared outside the try so that finally can close the response even when process
        // throws; if building the request fails, resp is still null and nothing is closed.
        Server.Response resp = null;
        try {
            Server.Request req = new Server.RequestFromSocket(sock);
            resp = new Server.ResponseFromSocket(sock);
            process(req, resp);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception in run(): " + e.getMessage(), e);
            }
        } finally {
            if (resp != null) {
                resp.close();
            }
        }
    }

    public void process(Server.Request request, Server.Response response) {
        this.request = request;
        this.response = response;
        try {
            // Only GET and HEAD are dispatched; every other method falls through to the 404 below.
            if (request.isGet() || request.isHead()) {
                if (request.getRequestURI().equals("") && srv.emptyRedirect != null) {
                    // The redirect target goes through the page-link transformer before being
                    // sent.
                    response.sendRedirect(srv.getTPageLink().encode(srv.emptyRedirect));
                    return;
                }
                Server.StaticMap.MapResult mapResult = srv.getStaticMapping(request.getRequestURI());
                if (mapResult != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Requested " + mapResult.mapped);
                    }
                    // Class.getResourceAsStream resolves a path starting with "/" from the
                    // classpath root and any other path relative to this class's package, and
                    // returns null when nothing is found.
                    InputStream is = getClass().getResourceAsStream(mapResult.mapped);
                    if (is == null) {
                        response.sendError(HttpURLConnection.HTTP_NOT_FOUND, "File not found: " + mapResult.mapped);
                        return;
                    }
                    String contentType = null;
                    // Only the ".htm" and ".html" suffixes give text/html; every other mapped
                    // resource, whatever its type, is served as text/plain.
                    if (request.getRequestURI().endsWith(".htm") ||request.getRequestURI().endsWith(".html")) {
                        contentType = "text/html";
                    } else {
                        contentType = "text/plain";
                    }
                    respondStream(contentType, is, mapResult.processor, mapResult.session, request, response);
                    return;
                }
                Server.Action action = srv.getStaticAction(request.getRequestURI());
                if (action != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Action found: " + action);
                    }
                    // The action replies through this connection's helpers; the response is closed
                    // again afterwards in case the action left it open.
                    action.execute(this);
                    response.close();
                    if (log.isTraceEnabled()) {
                        log.trace("Action returned but not closed");
                    }
                    return;
                }
            }

            // Reached for methods other than GET or HEAD and for URIs with no redirect, mapping or
            // action.
            response.sendError(HttpURLConnection.HTTP_NOT_FOUND, "404 Not Found request: " + request.getRequestURI());
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception in run(): " + e.getMessage(), e);
            }
        }
    }

    public void respondHTMLFull(String content) {
        respondHTMLFull(content, request, response);
    }


    public HTMLCreator respondHTMLCreator(String title) {
        return respondHTML(title, request, response);
    }

    /**
     * For HEAD the content type is still set but no body is written, and the response is closed
     * either way.
     */
    public void respondHTMLFull(Object content, Server.Request req, Server.Response resp) {
        if (log.isTraceEnabled()) {
            log.trace("Respond HTML content. headOnly: " + req.isHead());
        }
        resp.setContentType("text/html");
        if (!req.isHead()) {
            resp.getWriter().print(content.toString());
        }
        resp.close();
    }


    public void respondGeneric(String contentType, Object content) {
        respond(contentType, content, request, response);
    }

    public void respond(String contentType, Object content, Server.Request req, Server.Response resp) {
        if (log.isTraceEnabled()) {
            log.trace("Respond " + contentType + " headOnly: " + req.isHead());
        }
        resp.setContentType(contentType);
        if (!req.isHead()) {
            resp.getWriter().print(content.toString());
        }
        resp.close();
    }

    public void respondError(int code, String msg) {
        response.sendError(code, msg);
    }

    public void respondByteArray(String contentType, byte data[]) throws IOException {
        respondByteArray(contentType, data, request, response);
    }

    public void respondByteArray(String contentType, byte data[], Server.Request req, Server.Response resp) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Respond contentType: " + contentType + " headOnly: " + req.isHead());
        }
        resp.setContentType(contentType);
        if (!req.isHead()) {
            resp.getOutputStream().write(data);
        }
        resp.close();
    }

    /**
     * Without a processor, bytes are copied unchanged in 10000-byte chunks until read returns -1,
     * counting the total for the trace log. With a processor, the stream is read as text and the
     * processor writes through a Printer over the response writer, with the session passed along.
     * For HEAD only the content type is set, and both stream and response are closed.
     */
    void respondStream(String contentType, InputStream is, Server.TextProcessor proc, Server.Session s, Server.Request req, Server.Response resp) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Respond contentType: " + contentType + " headOnly: " + req.isHead());
        }
        resp.setContentType(contentType);
        if (!req.isHead()) {
            if (proc == null) {
                OutputStream os = resp.getOutputStream();
                byte[] buff = new byte[10000];
                int rc;
                int n = 0;
                while (true) {
                    rc = is.read(buff);
                    if (rc < 0) {
                        break;
                    }
                    os.write(buff, 0, rc);
                    n += rc;
                }
                if (log.isTraceEnabled()) {
                    log.trace("EOF; read and sent " + n + " bytes");
                }
                is.close();
                resp.close();
                return;
            }
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            Printer p = new PrinterPrintWriter(resp.getWriter());
            proc.process(r, p, s);
            r.close();
        }
        is.close();
        resp.close();
    }

    /**
     * Returns null for HEAD after closing the response, so callers must check for null. Otherwise
     * the response stays open until the caller closes the returned creator, whose closed() closes
     * the response; the stylesheet link is encoded through the link transformer.
     */
    public HTMLCreator respondHTML(String title, Server.Request req, final Server.Response resp) {
        if (log.isTraceEnabled()) {
            log.trace("Respond HTML content. headOnly: " + req.isHead());
        }
        resp.setContentType("text/html");
        if (req.isHead()) {
            resp.close();
            return null;
        }
        return new HTMLCreator(title, srv.getTlink().encode("/static/style.css"), new PrinterPrintWriter(resp.getWriter())) {
            public void closed() {
                super.closed();
                if (log.isTraceEnabled()) {
                    log.trace("closed() called in HTMLCreator");
                }
                resp.close();
            }
        };
    }

}

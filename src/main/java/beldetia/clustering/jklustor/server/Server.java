/*
 * Implements a small HTTP/1.0 server that maps request paths either to bundled resources or to
 * registered actions, and builds links that carry action and session parameters. Mappings and
 * actions are registered while the server is in state 0. runListeningLoop then moves it to state 1
 * and hands each accepted socket to a new ServerConnection. For an action request, the registered
 * prototype is cloned, reset and filled from the query string, and the single server-wide Session
 * is offered every parameter first. ResponseFromSocket writes responses through a small state
 * machine that requires a content type before any body, and ActionExit or stopListening sets state
 * 2 to end the accept loop.
 */
package beldetia.clustering.jklustor.server;

import beldetia.clustering.jklustor.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.jklustor.tools.simplexml.create.Printer;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.util.ArrayUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic in the Session subtype, so actions and mapping results hand back the caller's own
 * session type. The callback builds one session instance once, and every connection shares it.
 */
public class Server<S extends Server.Session> {

    static final Log log = LogFactory.getLog(Server.class);
    /**
     * Static mappings are searched in registration order and the first match wins, so a
     * complete-name mapping must be registered before any directory mapping whose prefix covers
     * it.
     */
    Vector<StaticMap> staticMaps = new Vector<>();
    /**
     * Parallel to staticAction: the prefix at index i selects the prototype action at the same
     * index, and setStaticAction keeps both vectors the same length.
     */
    Vector<String> staticActionPrefix = new Vector<>();
    Vector<Action> staticAction = new Vector<>();
    String emptyRedirect = null;
    /**
     * Created once in the constructor and handed to every action clone and mapping result, so
     * parameter values written into it persist across requests and clients.
     */
    S session;
    NewSessionCallback<S> nscb;

    /**
     * 0: initialized 1: listening connections 2: stop requested
     */
    volatile int state = 0;

    /**
     * Applied to every generated link: tpagelink to action links built by Action.getLink, and
     * tlink to static resource links such as the font-size icons.
     */
    public interface LinkTransformer {

        public String encode(String link);

        public String decode(String link);
    }

    public interface NewSessionCallback<S extends Session> {

        public S initSession(Server s);
    }

    public LinkTransformer getTPageLink() {
        return tpagelink;
    }

    public LinkTransformer getTlink() {
        return tlink;
    }

    /**
     * Use this if the server is embedded in other page.
     */
    public void setTPageLink(LinkTransformer t) {
        this.tpagelink = t;
    }

    /**
     * Use this if the server is embedded in other page.
     */
    public void setTLink(LinkTransformer t) {
        this.tlink = t;
    }
    /**
     * Both default to the identity, so links stay plain server-relative paths unless the setters
     * install other transformers.
     */
    LinkTransformer tpagelink = new IdentityLinkTransformer();
    LinkTransformer tlink = new IdentityLinkTransformer();

    public static class IdentityLinkTransformer implements LinkTransformer {

        @Override
        public String encode(String link) {
            return link;
        }

        @Override
        public String decode(String link) {
            return link;
        }
    }

    /**
     * Encodes a whole link into one URL-encoded value after a fixed prefix. decode does not strip
     * that prefix; it only URL-decodes the text it is given.
     */
    public static class PackerLinkTransformer implements LinkTransformer {

        String prefix;

        public PackerLinkTransformer(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String encode(String link) {
            // With prefix "page?p=" the link "/view?k=3" becomes "page?p=%2Fview%3Fk%3D3".
            return prefix + URLEncoder.encode(link, StandardCharsets.UTF_8);
        }

        @Override
        public String decode(String link) {
            // A missing value decodes as an empty link instead of failing inside URLDecoder.
            if (link == null) {
                link = "";
            }
            return URLDecoder.decode(link, StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds the shared session through the callback before registering the built-in mappings.
     * With a null callback there is no session, and getStaticAction then passes every query
     * parameter straight to the action.
     */
    public Server(NewSessionCallback<S> nscb) {
        if (log.isDebugEnabled()) {
            log.debug("Server constructed.");
        }
        this.nscb = nscb;
        if (this.nscb != null) {
            // The callback receives this server while it is still being constructed, before any
            // mapping or action is registered.
            session = nscb.initSession(this);
        } else {
            session = null;
        }
        // the stylesheet gets the session's body font size
        setStaticMapping("static/style.css", "/beldetia/clustering/server/content/style.css", true,
                new SimpleProcessor() {

                    // Set by process on each request before any line is read, so printLine can
                    // read that session's font size. One processor instance serves every request
                    // to this mapping.
                    Session s = null;

                    @Override
                    public void printLine(Printer wr, String line) {
                        if (line.contains("/* THIS_LINE_CONTAINS_BODY_FONTSIZE */")) {
                            wr.println("\tfont-size: " + s.bodyFontSize.getCurrentValue() + "px; /* replaced font size */");
                        } else {
                            super.printLine(wr, line);
                        }
                    }

                    @Override
                    public void process(BufferedReader rd, Printer wr, Session s) {
                        // Must come before super.process, which calls printLine for each line and
                        // would otherwise see the previous session or null.
                        this.s = s;
                        super.process(rd, wr, s);
                    }
                }
        );

        // Registered after the stylesheet entry, so "static/style.css" still stops at the
        // processor above, while other paths under static/ use this directory mapping without a
        // processor.
        setStaticMapping("static/", "/beldetia/clustering/server/content/", false, null
        );

        setStaticMapping("favicon.ico", "/beldetia/clustering/server/content/favicon.ico", true, null);

        // Registers the built-in stop action under the prefix "exit". ActionExit is an inner
        // class, so it changes this server's state directly.
        setStaticAction("exit", new ActionExit()
        );

    }

    public void setEmptyRedirect(String addr) {
        emptyRedirect = addr;
    }

    /**
     * A single path rule. A complete rule needs an exact name; any other rule matches every
     * request that starts with prefix and appends the remainder to mount.
     */
    public static class StaticMap {

        String prefix;
        String mount;
        boolean complete;
        TextProcessor processor;

        public StaticMap(String prefix, String mount, boolean complete, TextProcessor proc) {
            this.prefix = prefix;
            this.mount = mount;
            this.complete = complete;
            this.processor = proc;
        }

        /**
         * Result of a successful lookup: the resolved resource path, the mapping's processor and
         * the server's session. getStaticMapping returns null rather than an empty result when
         * nothing matches.
         */
        public static class MapResult<S extends Session> {

            public String mapped = null;
            public TextProcessor processor = null;
            public S session = null;
        }

    }

    /**
     *
     * @param prefix the file name or directory prefix without leading slash
     * @param mount the local content provider. Directories need trailing slash
     * @param completeMatch true: match filename; false: match directory (prefix must
     * contain trailing slash)
     */
    public void setStaticMapping(String prefix, String mount, boolean completeMatch, TextProcessor proc) {
        if (log.isDebugEnabled()) {
            log.debug("Add static map \"" + prefix + "\" mapped to \"" + mount + "\" complete: " + completeMatch);
        }
        // Registration is refused once state leaves 0, that is after runListeningLoop has started
        // or after stopListening was called.
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        // An existing entry with the same prefix is not replaced. The new one is appended and
        // never reached, because the earlier one matches first.
        staticMaps.add(new StaticMap(prefix, mount, completeMatch, proc));
    }

    public void setStaticAction(String prefix, Action action) {
        if (log.isDebugEnabled()) {
            log.debug("Add static action map \"" + prefix + "\" to \"" + action);
        }
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        // The prototype is bound to its prefix and this server before it is stored, and getClone
        // copies both onto every per-request clone.
        action.prefix = prefix;
        action.registerServer(this);
        // Re-registering a prefix drops the old pair and appends the new one at the end, which
        // also moves it to the back of the matching order.
        if (staticActionPrefix.contains(prefix)) {
            int i = staticActionPrefix.indexOf(prefix);
            staticActionPrefix.remove(i);
            staticAction.remove(i);
        }
        staticActionPrefix.add(prefix);
        staticAction.add(action);
    }

    /**
     * Only sets the flag. The accept loop notices it within its 500 ms timeout, and because state
     * is no longer 0, nothing can be registered and the loop cannot be started again.
     */
    public void stopListening() {
        state = 2;
    }

    StaticMap.MapResult<S> getStaticMapping(String req) throws UnsupportedEncodingException {
        // Leading slashes are dropped first, so "/static/a.png" and "static/a.png" resolve alike.
        while (req.startsWith("/")) {
            req = req.substring(1);
        }
        for (int i = 0; i < staticMaps.size(); i++) {
            StaticMap smi = staticMaps.get(i);
            String p = smi.prefix;
            if (smi.complete) {
                if (req.equals(p)) {
                    StaticMap.MapResult<S> ret = new StaticMap.MapResult<>();
                    ret.mapped = smi.mount;
                    ret.processor = smi.processor;
                    ret.session = session;
                    return ret;
                }
            } else {
                if (req.startsWith(p)) {
                    String m = smi.mount;
                    // Only the part after the prefix is URL-decoded and checked. For example,
                    // "static/img/a%20b.png" yields rest "img/a b.png" and maps to
                    // "/beldetia/clustering/server/content/img/a b.png".
                    String rest = URLDecoder.decode(req.substring(p.length()), StandardCharsets.UTF_8);
                    // The check runs after decoding, so an encoded "%2E%2E" segment is rejected as
                    // well, and the request is then treated as unmapped.
                    if (hasParentSegment(rest)) {
                        return null;
                    }
                    StaticMap.MapResult<S> ret = new StaticMap.MapResult<>();
                    ret.mapped = URLDecoder.decode(m, StandardCharsets.UTF_8) + rest;
                    ret.processor = smi.processor;
                    ret.session = session;
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Splits on both slash and backslash and looks for a segment that is exactly "..". So "a/../b"
     * and "..\x" count as parent segments, while "a..b" and "..." do not.
     */
    private static boolean hasParentSegment(String path) {
        for (String seg : path.split("[/\\\\]")) {
            if (seg.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first registered prefix the request starts with, clones that prototype with the
     * shared session, resets it and applies the query string. Matching uses a plain prefix test,
     * so "exitnow" also selects "exit". The method returns null when no action matches.
     */
    Action getStaticAction(String req) {
        while (req.startsWith("/")) {
            req = req.substring(1);
        }
        for (int i = 0; i < staticActionPrefix.size(); i++) {
            String p = staticActionPrefix.get(i);
            if (req.startsWith(p)) {
                // For "exit?confirm=true", the ActionExit prototype is cloned. The session
                // declines "confirm" because it has no such descriptor, and the clone's setParam
                // then marks it confirmed.
                Action a = staticAction.get(i).getClone(session);
                // Reset runs before parameters are applied, so descriptors not named in the query
                // hold their defaults.
                a.reset();
                int qmi = req.indexOf('?');
                if (qmi >= 0) {
                    // Parameter text is not URL-decoded here. Tokens are split on '&', then each
                    // token on its first '='.
                    String params = req.substring(qmi + 1);
                    StringTokenizer tok = new StringTokenizer(params, "&");
                    while (tok.hasMoreTokens()) {
                        String nt = tok.nextToken();
                        String pn = nt;
                        String pv = null;
                        int eqi = nt.indexOf('=');
                        // eqi > 0 requires a non-empty name. "k=3" gives name k and value "3"; a
                        // bare "k" gives value null; "=3" is taken whole as a name with null
                        // value. A null value makes numeric descriptors fall back to their
                        // default.
                        if (eqi > 0) {
                            pn = nt.substring(0, eqi);
                            pv = nt.substring(eqi + 1);
                        }
                        // session parameters take precedence over action parameters
                        if (!(session != null && session.setParam(pn, pv))) {
                            // A name the session does not claim goes to the action. Names neither
                            // side recognizes are dropped, since setParam only reports false.
                            a.setParam(pn, pv);
                        }
                    }
                }
                return a;
            }
        }
        return null;
    }

    /**
     * Blocks the calling thread until a stop is requested, and may run only once, starting from
     * state 0. Each accepted socket goes to a new ServerConnection that is started at once, and
     * the loop returns straight to accept.
     */
    public void runListeningLoop(int port) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("run listening loop on port " + port);
        }

        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        state = 1;
        // try-with-resources closes the listening socket when the loop ends, freeing the port.
        // Accepted sockets are left to their connections.
        try (ServerSocket srv = new ServerSocket(port)) {
            // accept() wakes up now and then, so a stop request ends the loop without a further request
            srv.setSoTimeout(500);
            while (state == 1) {
                try {
                    Socket s = srv.accept();
                    new ServerConnection(this, s).start();
                } catch (SocketTimeoutException e) {
                    // no request yet: look at the state again
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("listening loop finished");
        }
    }

    /**
     * A per-server parameter holder that takes part in link building but is never dispatched,
     * since its initClone and execute throw. Its descriptors are not bound to an action, so their
     * links must name the page action explicitly.
     */
    public static class Session extends Action {

        Action.IParamDescriptor bodyFontSize;

        public Session(Server server) {
            super();
            this.registerServer(server);
            // postProcessNewPD resets the descriptor at once, so bodyFontSize starts at 10 rather
            // than 0.
            bodyFontSize = addIParamDescriptor("bodyFontSize", 10);
        }

        @Override
        public Action initClone() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void execute(ServerConnection conn) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Returning null leaves session descriptors unbound. ParamDescriptorBase.getChangedLink
         * then needs an action passed in and throws NullPointerException without one.
         */
        @Override
        Action getActionForNewPD() {
            return null;
        }

        @Override
        void postProcessNewPD(ParamDescriptorBase d) {
            super.postProcessNewPD(d);
            d.reset();
        }

        /**
         * Builds decrease and increase links for the given page action, clamped to 1..1000. At
         * size 10 they carry 9 and 11; at size 1 the decrease link keeps 1. For an action with
         * prefix view and parameter k=3, the decrease link is "/view?k=3&bodyFontSize=9".
         */
        public String fontSizeChangeLinks(Action a) {
            int cv = bodyFontSize.getCurrentValue();
            int lv = cv - 1;
            int hv = cv + 1;
            if (lv < 1) {
                lv = 1;
            }
            if (hv > 1000) {
                hv = 1000;
            }

            return "<a href=\"" + bodyFontSize.getChangedLink(a, "" + lv) + "\"><img src=\"" + server.getTlink().encode("/static/icons/decfs16.png") + "\" border=\"0\" style=\"vertical-align:middle;\" alt=\"Decrease font size\"/></a>&nbsp;" + "<a href=\"" + bodyFontSize.getChangedLink(a, "" + hv) + "\"><img src=\"" + server.getTlink().encode("/static/icons/incfs16.png") + "\" border=\"0\" style=\"vertical-align:middle;\" alt=\"Increase font size\"/></a>";
        }
    }

    /**
     * Base for request handlers and for Session. A registered instance is a prototype: each
     * request works on a clone from getClone, whose descriptors build links that reproduce the
     * action's current state with one or more values changed.
     */
    public abstract static class Action<S extends Session> {

        String name = null;
        String prefix = null;
        S session = null;
        Server server = null;

        final void registerServer(Server server) {
            this.server = server;
        }

        public Server getServer() {
            return server;
        }
        /**
         * Created by the first add*ParamDescriptor call. Null means the action has no parameters,
         * which setParam, reset and link building all tolerate.
         */
        Vector<ParamDescriptor> pds = null;

        public IParamDescriptor addIParamDescriptor(String name, int defv) {
            if (pds == null) {
                pds = new Vector<>();
            }
            // getActionForNewPD decides which action the descriptor links through.
            // postProcessNewPD runs after the descriptor is stored, and Session uses it to reset
            // the descriptor to its default.
            IParamDescriptor ret = new IParamDescriptor(name, defv, getActionForNewPD());
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public DParamDescriptor addDParamDescriptor(String name, double defv) {
            if (pds == null) {
                pds = new Vector<>();
            }
            DParamDescriptor ret = new DParamDescriptor(name, defv, getActionForNewPD());
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        /**
         * strict becomes fixedSize: the parsed array keeps its length instead of following the
         * number of comma-separated values.
         */
        public IAParamDescriptor addIAParamDescriptor(String name, int[] defv, boolean strict) {
            if (pds == null) {
                pds = new Vector<>();
            }
            IAParamDescriptor ret = new IAParamDescriptor(name, defv, getActionForNewPD(), strict);
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public abstract Action initClone();

        void postProcessNewPD(ParamDescriptorBase d) {
        }

        Action getActionForNewPD() {
            return this;
        }

        /**
         * initClone supplies the fresh instance. Only prefix, session and server are copied here,
         * not name or parameter values; getStaticAction resets those afterwards.
         */
        public final Action getClone(S session) {
            Action ret = initClone();
            ret.prefix = prefix;
            ret.session = session;
            ret.server = this.server;
            return ret;
        }

        public boolean isSingle() {
            return false;
        }

        /**
         * Clears the name and returns every descriptor to its default value.
         */
        public void reset() {
            name = null;
            if (pds != null) {
                for (int i = 0; i < pds.size(); i++) {
                    pds.get(i).reset();
                }
            }
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Link to this action with every parameter at its current value, passed through the
         * server's tpagelink.
         */
        public String getLink() {
            return getLink((ParamDescriptor) null, null);
        }

        /**
         * Writes the path part "/" + prefix; parameters are appended after it.
         */
        void appendActionLink(StringBuffer b) {
            b.append('/');
            b.append(prefix);
        }

        public S getSession() {
            return session;
        }

        /**
         * Chooses '?' or '&' by whether the buffer already holds a '?', so it can be called
         * repeatedly. A null newValue writes the descriptor's current value.
         */
        void appendSingleParameter(StringBuffer b, ParamDescriptor param, String newValue) {
            if (b.indexOf("?") < 0) {
                b.append('?');
            } else {
                b.append('&');
            }
            b.append(param.getName());
            b.append('=');
            if (newValue == null) {
                b.append(param.getValueString());
            } else {
                b.append(newValue);
            }
        }

        /**
         * Writes every own parameter except the changed one, then writes the changed one last with
         * newValue. With a=1 and b=2 and b changed to 5, the result is "?a=1&b=5". A changed
         * descriptor from another object, such as the session's bodyFontSize, is appended after
         * all own parameters.
         */
        void appendActionParameters(StringBuffer b, ParamDescriptor changed, String newValue) {

            boolean paramAppended = false;
            if (pds != null && pds.size() > 0) {
                for (int i = 0; i < pds.size(); i++) {
                    ParamDescriptor pd = pds.get(i);
                    // Identity comparison: only the very same descriptor object is skipped.
                    if (changed == null || changed != pd) {
                        if (paramAppended) {
                            b.append('&');
                        } else {
                            paramAppended = true;
                            b.append('?');
                        }
                        b.append(pd.getName());
                        b.append('=');
                        b.append(pd.getValueString());
                    }
                }
            }
            if (changed != null) {
                if (paramAppended) {
                    b.append('&');
                } else {
                    paramAppended = true;
                    b.append('?');
                }
                b.append(changed.getName());
                b.append('=');
                b.append(newValue);
            }
        }

        /**
         * Same scheme for several changes at once. newValue[i] belongs to changed[i], so the
         * arrays need matching lengths, and the changed parameters follow in array order.
         */
        void appendActionParameters(StringBuffer b, ParamDescriptor[] changed, String[] newValue) {

            boolean paramAppended = false;
            if (pds != null && pds.size() > 0) {
                for (int i = 0; i < pds.size(); i++) {
                    ParamDescriptor pd = pds.get(i);
                    if (changed != null) {
                        boolean c = false;
                        for (int j = 0; j < changed.length; j++) {
                            if (changed[j] == pd) {
                                c = true;
                                break;
                            }
                        }
                        if (c) {
                            continue;
                        }
                    }
                    if (paramAppended) {
                        b.append('&');
                    } else {
                        paramAppended = true;
                        b.append('?');
                    }
                    b.append(pd.getName());
                    b.append('=');
                    b.append(pd.getValueString());
                }
            }
            if (changed != null) {
                for (int i = 0; i < changed.length; i++) {
                    if (paramAppended) {
                        b.append('&');
                    } else {
                        paramAppended = true;
                        b.append('?');
                    }
                    b.append(changed[i].getName());
                    b.append('=');
                    b.append(newValue[i]);
                }
            }
        }

        /**
         * Values are appended without URL encoding, and the whole path and query then go through
         * tpagelink. With the identity transformer, "/view?k=4" comes back unchanged.
         */
        public String getLink(ParamDescriptor changed, String newValue) {
            StringBuffer b = new StringBuffer();
            appendActionLink(b);
            appendActionParameters(b, changed, newValue);
            return server.tpagelink.encode(b.toString());
        }

        public String getLink(ParamDescriptor[] changed, String[] newValue) {
            StringBuffer b = new StringBuffer();
            appendActionLink(b);
            appendActionParameters(b, changed, newValue);
            return server.tpagelink.encode(b.toString());
        }

        /**
         * Offers a query parameter to the descriptors by exact name. The first match parses the
         * value and returns true, even if parsing fell back to the default. Returns false when
         * there are no parameters or the name is null.
         */
        public boolean setParam(String name, String value) {
            if (pds == null || name == null) {
                return false;
            }
            for (int i = 0; i < pds.size(); i++) {
                ParamDescriptor pd = pds.get(i);
                if (name.equals(pd.getName())) {
                    pd.parse(value);
                    return true;
                }
            }
            return false;
        }

        public abstract void execute(ServerConnection conn);

        public void executeHead(ServerConnection conn) {
            conn.respondHTMLFull(null);
        }

        /**
         * Contract between a typed parameter and its action: a name, a text form used in links,
         * parsing from query text, a default to reset to, and links with a changed value.
         */
        public interface ParamDescriptor {

            String getName();

            String getValueString();

            void parse(String value);

            void reset();

            ParamDescriptor getClone(Action clonedAction);

            String getChangedLink(String changedValue);

            String getChangedLink(Action a, String changedValue);
        }

        public static abstract class ParamDescriptorBase implements ParamDescriptor {

            /**
             * The owning action. It may be null for session descriptors.
             */
            final Action action;
            final String name;

            protected ParamDescriptorBase(Action action, String name) {
                this.action = action;
                this.name = name;
            }

            @Override
            public String getChangedLink(String changedValue) {
                return getChangedLink(null, changedValue);
            }

            /**
             * Exactly one of the passed action and the bound action must be present. Both null
             * throws NullPointerException, and both set throws UnsupportedOperationException, so a
             * bound descriptor links through its own action and an unbound one through the
             * caller's page action.
             */
            @Override
            public String getChangedLink(Action a, String changedValue) {
                if (a == null && action == null) {
                    throw new NullPointerException();
                }
                if (a != null && action != null) {
                    throw new UnsupportedOperationException();
                }
                Action aa = a == null ? action : a;
                return aa.getLink(this, changedValue);
            }

            @Override
            public String getName() {
                return name;
            }
        }

        /**
         * Comma-separated integer array parameter. values holds zeros of the default's length
         * until reset copies the defaults in.
         */
        public static class IAParamDescriptor extends ParamDescriptorBase {

            int[] defaults;
            int[] values;
            boolean fixedSize;

            public IAParamDescriptor(String name, int[] defaultValues, Action a, boolean fixedSize) {
                super(a, name);
                this.defaults = defaultValues;
                this.values = new int[defaults.length];
                this.fixedSize = fixedSize;

            }

            /**
             * Returns the array the descriptor holds, so writes through it change the value used
             * in links.
             */
            public int[] getCurrentValue() {
                return values;
            }

            public int[] getCurrentValueClone() {
                return ArrayUtils.clone(getCurrentValue());
            }

            /**
             * Joins a with commas, replacing position pos by posv, or appending posv when pos
             * equals a.length. With a = {1,2,3}, pos 1 and posv 9 give "1,9,3", pos 3 gives
             * "1,2,3,9", and pos -1 gives "1,2,3". For an empty array, pos 0 gives just "9".
             */
            public static String getValueString(int[] a, int pos, int posv) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < a.length; i++) {
                    if (i != 0) {
                        b.append(',');
                    }
                    if (i == pos) {
                        b.append(posv);
                    } else {
                        b.append(a[i]);
                    }
                }
                if (pos == a.length) {
                    if (a.length > 0) {
                        b.append(',');
                    }
                    b.append(posv);
                }
                return b.toString();
            }

            @Override
            public String getValueString() {
                return getValueString(values, -1, -1);
            }

            public String getValueString(int pos, int newV) {
                return getValueString(values, pos, newV);
            }

            public String getValueString(int append) {
                return getValueString(values, values.length, append);
            }

            /**
             * Uses pos -1, so newValues is written exactly as given.
             */
            public String getChangedLink(int[] newValues) {
                return getChangedLink(getValueString(newValues, -1, 0));
            }

            /**
             * With fixedSize the result keeps values.length entries: missing tokens become 0 and
             * extra ones are ignored, so "4,5" into three slots gives {4,5,0}. Otherwise the
             * length follows the input, and an empty string gives an empty array. Any failure,
             * including a non-number or a null string, resets to the defaults.
             */
            @Override
            public void parse(String s) {
                try {
                    StringTokenizer tok = new StringTokenizer(s, ",");
                    if (fixedSize) {
                        for (int i = 0; i < values.length; i++) {
                            if (tok.hasMoreTokens()) {
                                values[i] = Integer.parseInt(tok.nextToken());
                            } else {
                                values[i] = 0;
                            }
                        }
                    } else {
                        IntVector v = new IntVector();
                        while (tok.hasMoreTokens()) {
                            v.add(Integer.parseInt(tok.nextToken()));
                        }
                        values = v.toArray();
                    }
                } catch (Exception e) {
                    reset();
                }
            }

            @Override
            public void reset() {
                // After a variable-length parse, the length may differ from the defaults, so the
                // array is replaced. Otherwise the defaults are copied into the existing array, so
                // an array obtained from getCurrentValue keeps tracking the parameter.
                if (defaults.length != values.length) {
                    values = ArrayUtils.clone(defaults);
                } else {
                    System.arraycopy(defaults, 0, values, 0, defaults.length);
                }
            }

            @Override
            public ParamDescriptor getClone(Action clonedA) {
                return new IAParamDescriptor(name, defaults, clonedA, fixedSize);
            }
        }

        /**
         * Integer parameter. currentValue is 0 until reset sets the default.
         */
        public static class IParamDescriptor extends ParamDescriptorBase {

            final int defaultValue;
            int currentValue = 0;

            public String getChangedLink(int newValue) {
                return getChangedLink("" + newValue);
            }

            public String getChangedLink(Action a, int newValue) {
                return getChangedLink(a, "" + newValue);
            }

            @Override
            public String getValueString() {
                return "" + currentValue;
            }

            @Override
            public ParamDescriptor getClone(Action clonedA) {
                return new IParamDescriptor(name, defaultValue, clonedA);
            }

            public IParamDescriptor(String name, int defaultValue, Action a) {
                super(a, name);
                this.defaultValue = defaultValue;
            }

            public int getCurrentValue() {
                return currentValue;
            }

            public void setCurrentValue(int v) {
                currentValue = v;
            }

            @Override
            public void reset() {
                currentValue = defaultValue;
            }

            /**
             * A null or non-numeric value, such as "abc" or a bare parameter name, falls back to
             * the default instead of raising.
             */
            @Override
            public void parse(String s) {
                try {
                    currentValue = Integer.parseInt(s);
                } catch (Exception e) {
                    reset();
                }
            }
        }

        /**
         * Double parameter written in Java's default double text, for example 0.5 as "0.5" and 10
         * as "10.0", which parse reads back.
         */
        public static class DParamDescriptor extends ParamDescriptorBase {

            final double defaultValue;
            double currentValue = 0;

            public String getChangedLink(double newValue) {
                return getChangedLink("" + newValue);
            }

            @Override
            public String getValueString() {
                return "" + currentValue;
            }

            public DParamDescriptor(String name, double defaultValue, Action a) {
                super(a, name);
                this.defaultValue = defaultValue;
            }

            public double getCurrentValue() {
                return currentValue;
            }

            public void setCurrentValue(double v) {
                currentValue = v;
            }

            @Override
            public void reset() {
                currentValue = defaultValue;
            }

            @Override
            public void parse(String s) {
                // Text such as "1e-3" is accepted as Double.parseDouble reads it; anything
                // unreadable restores the default.
                try {
                    currentValue = Double.parseDouble(s);
                } catch (Exception e) {
                    reset();
                }
            }

            @Override
            public ParamDescriptor getClone(Action clonedA) {
                return new DParamDescriptor(name, defaultValue, clonedA);
            }
        }
    }

    /**
     * Non-static inner class, so execute can read and set the enclosing server's state. A first
     * request without confirm=true shows a confirmation page. A confirmed request, or any request
     * once stopping, sets state 2, and the accept loop then ends within its timeout.
     */
    public class ActionExit extends Action {

        /**
         * Starts false on each clone from initClone, and reset leaves it alone, so it stays false
         * unless the clone's own query sets it.
         */
        boolean confirmed = false;

        @Override
        public void reset() {
            super.reset();
        }

        @Override
        public boolean setParam(String name, String value) {
            // Handles only confirm=true itself and returns false for everything else, since this
            // action has no descriptors to consult.
            if (name.equals("confirm") && "true".equals(value)) {
                confirmed = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void execute(ServerConnection conn) {
            if (state != 2 && !confirmed) {
                HTMLCreator resp = conn.respondHTMLCreator("Stop server");
                resp.h1("Stop server");
                resp.p("Stop server?");
                // The stop link points back to /exit with confirm=true, which getStaticAction
                // routes to setParam on a fresh clone.
                resp.text("<center><a href=\"" + conn.getTPLink().encode("/exit?confirm=true") + "\">Stop</A> | <a href=\"" + conn.getTPLink().encode("/") + "\">No, take me to the start page</a></center>");
                resp.close();
            } else {
                state = 2;
                HTMLCreator resp = conn.respondHTMLCreator("Stop server");
                resp.h1("Stop server");
                resp.text("Server stop requested");
                resp.p("Please refresh data");
                resp.close();
            }
        }

        @Override
        public Action initClone() {
            // new ActionExit() here is bound to the same enclosing server as this instance.
            return new ActionExit();
        }
    }

    public interface Request {

        boolean isEmbedRequired();

        String getRequestURI();

        String getMethod();

        boolean isHead();

        boolean isGet();
    }

    /**
     * Either sendRedirect or sendError on its own, or setContentType followed by one of getWriter
     * or getOutputStream and then close.
     */
    public interface Response {

        void sendRedirect(String target);

        void setCSS(String css);

        void setTitle(String title);

        void sendError(int code, String msg);

        void setContentType(String contentType);

        PrintWriter getWriter();

        OutputStream getOutputStream();

        void close();
    }

    /**
     * Writes an HTTP/1.0 response straight to the socket. The states run constructed, then
     * ctypeset after setContentType, then streamRequested once headers are written, then closed. A
     * call made in the wrong state throws IllegalStateException.
     */
    public static class ResponseFromSocket implements Response {

        enum States {

            constructed, ctypeset, closed, streamRequested
        }
        Log log = LogFactory.getLog(ResponseFromSocket.class);

        OutputStream out;
        String contentType = null;
        States state;
        PrintWriter w = null;

        public static final String ctypeTextHtml = "text/html";

        public ResponseFromSocket(Socket s) throws Exception {
            this.out = s.getOutputStream();
            state = States.constructed;
        }

        @Override
        public void sendRedirect(String target) {
            // Valid only before anything has been set or written. It sets text/html itself and
            // answers with a 200 page whose meta refresh sends the browser to target at once.
            if (state != States.constructed) {
                throw new IllegalStateException("State is " + state);
            }

            setContentType(ctypeTextHtml);

            PrintWriter pw = getWriter();
            pw.print("<HTML>\n"
                    + "<HEAD>\n"
                    + "<TITLE>Redirect to start page</TITLE>\n"
                    + "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=" + target + "\""
                    + "></HEAD>\n"
                    + "<BODY>You are being redirected to "
                    + "<A HREF=\"" + target + "\">" + target + "</A></BODY></HTML>"
            );
            close();
        }

        @Override
        public void setCSS(String url) {
            // nincs implementalva, ures
        }

        @Override
        public void setTitle(String title) {
            // nincs implementalva, ures
        }

        /**
         * Writes its own status line with the given code and a text/plain header, bypassing
         * setContentType. The body is the code followed by msg, for example "404 Not found".
         */
        @Override
        public void sendError(int code, String msg) {
            if (state != States.constructed) {
                throw new IllegalStateException("State is " + state);
            }

            try {
                // This local writer is not the field w that close flushes, so its autoflush on
                // println is what pushes the text out.
                PrintWriter w = constructPW();
                w.print("HTTP/1.0 " + code + " Error\r\nContent-type: text/plain\r\n\r\n");
                w.print(code);
                w.print(' ');
                w.println(msg);
                close();
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
            }
        }

        @Override
        public void setContentType(String contentType) {
            this.contentType = contentType;
            // Can be called again before a stream is requested; the last type wins.
            state = States.ctypeset;
        }

        /**
         * ISO-8859-1 text with autoflush on println.
         */
        PrintWriter constructPW() throws UnsupportedEncodingException {
            return new PrintWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1), true);
        }

        @Override
        public PrintWriter getWriter() {
            if (state != States.ctypeset) {
                throw new IllegalStateException("State is " + state);
            }
            try {
                // The state changes before the headers are written, so a second getWriter or
                // getOutputStream call throws.
                state = States.streamRequested;
                w = constructPW();
                w.print("HTTP/1.0 200 OK\r\n");
                w.print("Content-type: ");
                w.print(contentType);
                w.print("\r\n\r\n");
                return w;
            } catch (UnsupportedEncodingException ex) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", ex);
                }
                return null;
            }
        }

        @Override
        public OutputStream getOutputStream() {
            if (state != States.ctypeset) {
                throw new IllegalStateException("State is " + state);
            }
            // Set before writing, so the close() in the error path does not call back into
            // getOutputStream.
            state = States.streamRequested;
            try {
                out.write("HTTP/1.0 200 OK\r\n".getBytes());
                out.write("Content-type: ".getBytes());
                out.write(contentType.getBytes());
                out.write("\r\n\r\n".getBytes());
                return out;
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
                close();
                return null;
            }
        }

        @Override
        public void close() {
            try {
                // A response with no body (a HEAD request) still gets its status line and headers.
                if (state == States.ctypeset) {
                    getOutputStream();
                }
                // Any text still buffered in the writer is flushed before the underlying stream is
                // closed.
                if (w != null) {
                    w.flush();
                    w.close();
                }
                out.flush();
                out.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
            }
            state = States.closed;
        }
    }

    /**
     * Answers every request with a redirect page to a fixed target, ignoring parameters and
     * session. Clones keep the target.
     */
    public static class ActionExternalRedirect extends Action {

        String target;

        public ActionExternalRedirect(String target) {
            this.target = target;
        }

        @Override
        public Action initClone() {
            return new ActionExternalRedirect(target);
        }

        @Override
        public void execute(ServerConnection conn) {
            // Needs a response still in its constructed state, since sendRedirect throws
            // otherwise.
            conn.response.sendRedirect(target);
        }

    }

    /**
     * Parses only the request line; headers and any body are left unread on the socket.
     */
    public static class RequestFromSocket implements Request {

        Log log = LogFactory.getLog(RequestFromSocket.class);

        String method;
        boolean head;
        boolean get;
        String req;

        public RequestFromSocket(Socket sock) throws Exception {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                if (log.isDebugEnabled()) {
                    log.debug("Request received: " + request);
                }

                // Splits on whitespace, so "GET /static/style.css HTTP/1.1" gives method GET, get
                // true, and req "static/style.css" once leading slashes are removed. A line
                // without two tokens throws NoSuchElementException, and a closed stream gives a
                // null line and NullPointerException; both are logged and rethrown.
                StringTokenizer tok = new StringTokenizer(request);
                method = tok.nextToken();
                // Methods other than GET and HEAD leave both flags false, and the method string is
                // still kept for getMethod.
                get = method.equals("GET");
                head = method.equals("HEAD");
                req = tok.nextToken();
                while (req.startsWith("/")) {
                    req = req.substring(1);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Error processing request", e);
                }
                throw e;
            }
        }

        @Override
        public boolean isEmbedRequired() {
            return false;
        }

        @Override
        public String getRequestURI() {
            return req;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public boolean isGet() {
            return get;
        }

        @Override
        public boolean isHead() {
            return head;
        }
    }

    /**
     * Streams a resource line by line into the response printer, with the shared session
     * available.
     */
    public interface TextProcessor {

        public void process(BufferedReader rd, Printer wr, Session s);
    }

    /**
     * Copies lines through printLine, the hook subclasses override to rewrite single lines, as the
     * stylesheet mapping does.
     */
    public static class SimpleProcessor implements TextProcessor {

        public void printLine(Printer wr, String line) {
            wr.println(line);
        }

        @Override
        public void process(BufferedReader rd, Printer wr, Session s) {
            try {
                String l;
                // readLine strips line endings, and println writes them back in the Printer's own
                // form.
                while ((l = rd.readLine()) != null) {
                    printLine(wr, l);
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }
}

/*
 * Drives a page in a local web browser over a WebSocket. start() resolves the port and HTML file,
 * writes the subclass's HTML to that file and opens it, then starts a loopback WebSocket server
 * and requires the first queued event to be OPEN within MAX_START_TIME ms. Server callbacks run on
 * the server's threads and turn events of the one held socket into WebSocketMessage entries in a
 * blocking queue. readMessage() drains that queue for the caller, hands back MESSAGE entries and
 * treats OPEN and CLOSE as reconnect bookkeeping. Commands go the other way as JSON objects with a
 * "type" field, written to the same socket by sendMessage().
 */
package org.vellario.ext.org.magicwerk.brownies.html.webui;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.vellario.ext.org.apache.commons.text.StringEscapeUtils;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileTools;
import org.vellario.ext.org.magicwerk.brownies.core.json.JsonObject;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.net.NetTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTruncater;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlElement;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTools;
import org.vellario.ext.org.magicwerk.brownies.html.ReportTools;
import org.vellario.ext.org.slf4j.Logger;

/** Implements a websocket based web UI.
 * This class runs a medium complex process in a web browser
 * and allows to send messages in both directions.
 */
public abstract class WebUi {

    static final Logger LOG = LogbackTools.getConsoleLogger();

    /** Web socket message */
    public static class WebSocketMessage {
        /**
         * Only MESSAGE entries carry text; the other three kinds are queued with a null message.
         */
        enum Type {
            OPEN,
            CLOSE,
            ERROR,
            MESSAGE
        }

        Type type;
        String message;

        public WebSocketMessage(Type type, String message) {
            this.type = type;
            this.message = message;
        }

        /** Returns raw message as string */
        public String getMessage() {
            return message;
        }

        /** Parse message as JSON object and returned it as result */
        public JsonObject getJson() {
            // Only MESSAGE entries have text to parse; the other kinds hold a null message.
            return JsonObject.parse(message);
        }

    }

    /**
     * WebSocket server bound to the loopback address, so only local clients reach it; it holds at
     * most one socket at a time and forwards that socket's events into the enclosing WebUi's
     * queue.
     */
    class WebSocketConnection extends WebSocketServer {

        /**
         * The accepted socket, or null before the first open and after its close; onOpen sets it
         * and onClose clears it.
         */
        WebSocket webSocket;

        public WebSocketConnection(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            // A fixed port may still be in TIME-WAIT from the connection the last stop closed
            setReuseAddr(true);
        }

        public boolean isOpen() {
            return (webSocket != null);
        }

        @Override
        public void onStart() {
            LOG.info("onStart");
        }

        @Override
        public void onOpen(WebSocket ws, ClientHandshake handshake) {
            // While a socket is held, further connections are ignored, and their later events fail
            // the identity checks below and are dropped.
            if (webSocket != null) {
                LOG.info("onOpen {}: ignored", getInfo(ws));
                return;
            }
            LOG.info("onOpen {}", getInfo(ws));
            webSocket = ws;
            notify(WebSocketMessage.Type.OPEN, null);
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            // Only the held socket's close clears it and queues CLOSE, which readMessage() turns
            // into a reconnect deadline.
            if (ws != webSocket) {
                LOG.info("onClose {}: ignored {}", getInfo(ws), reason);
                return;
            }
            LOG.info("onClose {}", getInfo(ws));
            webSocket = null;
            notify(WebSocketMessage.Type.CLOSE, null);
        }

        @Override
        public void onMessage(WebSocket ws, String message) {
            if (ws != webSocket) {
                LOG.info("onMessage {}: ignored {}", getInfo(ws), logMessage(message));
                return;
            }
            LOG.info("onMessage {}: {}", getInfo(ws), logMessage(message));
            notify(WebSocketMessage.Type.MESSAGE, message);
        }

        @Override
        public void onError(WebSocket ws, Exception ex) {
            if (ws != webSocket) {
                LOG.info("onError {}: ignored", getInfo(ws));
                return;
            }
            // Errors of the held socket are queued as ERROR, which readMessage() passes to
            // CheckTools.error.
            LOG.info("onError {}", getInfo(ws));
            notify(WebSocketMessage.Type.ERROR, null);
        }

        String getInfo(WebSocket ws) {
            // Remote host address for log lines, or "unknown" for a null socket.
            if (ws != null)
                return ws.getRemoteSocketAddress().getAddress().getHostAddress().toString();
            else
                return "unknown";
        }

        void notify(WebSocketMessage.Type type, String msg) {
            // Runs on the server's threads; the blocking deque lets the reader wait in poll()
            // while events arrive.
            addWebSocketMessage(new WebSocketMessage(type, msg));
        }

        public void send(String msg) {
            // Writes to the held socket, so it needs a connection that is currently open.
            webSocket.send(msg);
        }
    }

    /** Specifies how HTML is added */
    public enum AddMode {
        /**
         * The lowercased constant name is sent as the "mode" field, so PREPEND becomes "prepend".
         */
        APPEND,
        PREPEND,
        HTML,
        TEXT
    }

    /** Specifies how long to wait for start (in ms) */
    static int MAX_START_TIME = 5000;

    /**
     * Configured port; the default -1 makes initPort() pick a free one, and the port actually used
     * is stored in webPort.
     */
    int port = -1;
    /**
     * Time in ms to wait after a CLOSE for a new OPEN, 60000 by default; a value of 0 or less
     * makes a CLOSE fall into the error branch of readMessage().
     */
    int maxReconnectTime = 60000;
    /**
     * Timeout in ms of each wait in readMessage(); the default Integer.MAX_VALUE is about 24.8
     * days.
     */
    int maxWaitMessages = Integer.MAX_VALUE;
    /**
     * Configured HTML path; null makes initHtmlFile() create a temp file, and the path actually
     * used is stored in webFile.
     */
    String htmlFile;

    int webPort;
    String webFile;
    /**
     * Non-null while started; stopWebSocket() resets it to null.
     */
    WebSocketConnection webConn;
    /**
     * Incoming events, filled by the server threads and drained by readMessage().
     */
    BlockingDeque<WebSocketMessage> queue = new LinkedBlockingDeque<>();
    /**
     * Every object passed to sendMessage() is also appended here.
     */
    IList<JsonObject> sendQueue = GapList.create();
    /**
     * Deadline for a reconnect after a CLOSE, or null when none is pending.
     */
    Instant latestReconnectTime;

    public WebUi() {
    }

    public void start() {
        // Order matters: port and file must be set before startWebBrowser() calls getHtmlSource(),
        // which may embed webPort through getJsSource(), and startWebSocket() then waits for the
        // OPEN event.
        try {
            initPort();
            initHtmlFile();
            startWebBrowser();
            startWebSocket();
            initWebClient();
        } catch (Exception e) {
            // Failures are logged, not rethrown; stopping resets webConn, so isStarted() tells the
            // caller whether start succeeded.
            LOG.warn("Error on start", e);
            stopWebSocket();
        }
    }

    /**
     * Hook run once the socket is open; the default does nothing.
     */
    protected void initWebClient() {
    }

    public void stop() {
        stopWebSocket();
    }

    public boolean isStarted() {
        return (webConn != null);
    }

    //
    // Properties
    //

    void initPort() {
        // With setPort(8080) webPort becomes 8080; with the default -1 NetTools.findFreePort()
        // chooses it.
        if (port == -1)
            webPort = producePort();
        else
            webPort = port;
    }

    int producePort() {
        return NetTools.findFreePort();
    }

    public int getPortConfig() {
        return port;
    }

    public int getPort() {
        return webPort;
    }

    public WebUi setPort(int port) {
        this.port = port;
        return this;
    }

    public WebUi setMaxWaitMessages(int maxWaitMessages) {
        this.maxWaitMessages = maxWaitMessages;
        return this;
    }

    void initHtmlFile() {
        if (htmlFile == null)
            webFile = produceHtmlFile();
        else
            webFile = htmlFile;
    }

    public String produceHtmlFile() {
        // Create temporary HTML file named after the class
        String name = ReflectTools.getSimpleName(getClass());
        // For a class named MyUi this yields a temp file with prefix "MyUi" and suffix ".html".
        return FileTools.createTemp().setPrefix(name).setSuffix(".html").create();
    }

    public String getHtmlFile() {
        return htmlFile;
    }

    public String getWebFile() {
        return webFile;
    }

    public WebUi setHtmlFile(String htmlFile) {
        this.htmlFile = htmlFile;
        return this;
    }

    protected void startWebSocket() {
        // Checked only when assertions are enabled; initPort() must have run first.
        assert webPort > 0;

        LOG.info("Running WebConsole with port {}", webPort);
        webConn = new WebSocketConnection(webPort);
        // The server runs on its own thread, so the caller then blocks in waitForOpenMessage().
        webConn.start();
        waitForOpenMessage();
    }

    protected void stopWebSocket() {
        if (webConn != null) {
            // If stop fails, the exception is rethrown wrapped and webConn, the queue and the
            // deadline are left as they are.
            try {
                webConn.stop();
            } catch (Exception e) {
                throw new WrapperException(e);
            }
            webConn = null;
            // Events of the stopped connection, such as its CLOSE, must not reach the next start
            queue.clear();
            // Clearing the deadline keeps an old reconnect timeout from cutting short the reads of
            // the next start.
            latestReconnectTime = null;
        }
    }

    public String getJsSource() {
        // The port becomes the script's first line, e.g. "let WS_PORT = 8080", followed by
        // WebUi.js read as a resource relative to WebUi.
        String jsSource = "let WS_PORT = " + webPort + "\n";
        String webUiJs = FileTools.readFile().setResource(WebUi.class, "WebUi.js").readText();
        jsSource += webUiJs;
        return jsSource;
    }

    public abstract String getHtmlSource();

    protected void startWebBrowser() {
        assert webFile != null;

        LOG.info("Running browser with HTML file {}", webFile);
        String htmlSource = getHtmlSource();
        htmlSource = HtmlTools.commentCdata(htmlSource);
        FileTools.writeFile().setFile(webFile).setText(htmlSource).write();

        // The file is written in full before the browser is asked to show it.
        ReportTools.showHtmlFile(webFile);
    }

    /** Configuration methods **/

    /** Add CSS file */
    public void addCssFile(String file) {
        JsonObject obj = new JsonObject();
        obj.add("type", "addCss");
        obj.add("file", file);
        sendMessage(obj);
    }

    /** Add CSS text */
    public void addCssText(String text) {
        JsonObject obj = new JsonObject();
        obj.add("type", "addCss");
        obj.add("text", text);
        sendMessage(obj);
    }

    /** Add HTML to current page */
    public void addHtml(String html, String target, AddMode mode) {
        JsonObject obj = new JsonObject();
        obj.add("type", "addHtml");
        obj.add("html", html);
        obj.add("target", target);
        obj.add("mode", mode.toString().toLowerCase());
        sendMessage(obj);
    }

    /** Add HTML to current page */
    public void addHtml(HtmlElement elem, String target, AddMode mode) {
        // Serializes the element to HTML text and reuses the string overload.
        String html = HtmlTools.createHtmlContent(elem.getElement());
        addHtml(html, target, mode);
    }

    public void executeJs(String jsCode) {
        JsonObject obj = new JsonObject();
        obj.add("type", "executeJs");
        obj.add("src", jsCode);
        sendMessage(obj);
    }

    /** TextTruncater for messages */
    static final TextTruncater MsgTruncater = new TextTruncater().setMaxChars(1024 * 1024).setMarker("...");

    /** Can be overridden in subclasses if additional characters need to be escaped */
    protected String escapeText(String text) {
        return StringEscapeUtils.escapeXml11(text);
    }

    /**
     * Synchronized so that concurrent callers log, record and write to the socket one at a time.
     */
    public synchronized void sendMessage(JsonObject obj) {
        // Only the log line is cut at 1048576 characters; the message sent is the full JSON text.
        LOG.info("sendMessage {}", MsgTruncater.truncate(obj.toString()));
        sendQueue.add(obj);
        doSend(obj);
    }

    void doSend(JsonObject obj) {
        webConn.send(obj.toString());
    }

    /**
     * Called by readMessage() when an OPEN ends a reconnect wait; subclasses can override it,
     * while the default only logs.
     */
    protected void reconnect() {
        LOG.info("reconnect not implemented");
    }

    void waitForOpenMessage() {
        // Reads the queue directly rather than through readMessage(), so the first event must be
        // OPEN: a timeout gives null, and any other type fails the second check.
        WebSocketMessage msg = readMessage(MAX_START_TIME);
        CheckTools.check(msg != null, "WebSocket connection could not be established");
        CheckTools.check(msg.type == WebSocketMessage.Type.OPEN, "WebSocket connection could not be opened");
    }

    // Handle messages

    public WebSocketMessage requireMessage() {
        // Turns a timeout, returned as null, into an error through CheckTools.check.
        WebSocketMessage msg = readMessage();
        CheckTools.check(msg != null, "No message receveived");
        return msg;
    }

    public WebSocketMessage readMessage() {
        while (true) {
            // A pending reconnect deadline ends the wait, if it comes first
            long millis = maxWaitMessages;
            // E.g. with the default maxWaitMessages and a deadline 20000 ms away, millis is
            // min(2147483647, 20001); the +1 covers the truncation by toMillis(), so the wait ends
            // just after the deadline and the isAfter check below holds. A passed deadline gives 0
            // or less, and poll() then returns at once.
            if (latestReconnectTime != null)
                millis = Math.min(millis, Duration.between(Instant.now(), latestReconnectTime).toMillis() + 1);
            WebSocketMessage msg = readMessage((int) millis);
            if (msg == null) {
                // A timeout past the deadline means no reconnect came; a timeout with no pending
                // deadline just returns null.
                if (latestReconnectTime != null && Instant.now().isAfter(latestReconnectTime))
                    CheckTools.error("No reconnect in {} ms - exiting", maxReconnectTime);
                return null;
            }

            // Only MESSAGE entries are returned; OPEN and CLOSE update the deadline and the loop
            // waits again.
            if (msg.type == WebSocketMessage.Type.MESSAGE)
                return msg;
            else if (msg.type == WebSocketMessage.Type.OPEN) {
                LOG.info("Reconected");
                latestReconnectTime = null;
                reconnect();
            } else if (msg.type == WebSocketMessage.Type.CLOSE && maxReconnectTime > 0) {
                // With the default 60000 ms, a CLOSE at time t lets reads go on until t plus 60000
                // ms for a new OPEN.
                latestReconnectTime = Instant.now().plusMillis(maxReconnectTime);
                LOG.info("WebSocket connection closed - waiting for reconnect (max {} ms)", maxReconnectTime);
            } else
                CheckTools.error("Error on WebSocket");
        }
    }

    /** Reads next message or null if timeout is reached */
    WebSocketMessage readMessage(int millis) {
        try {
            // poll() returns null when millis pass with no event; an interrupt is rethrown
            // wrapped.
            return queue.poll(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new WrapperException(e);
        }
    }

    void addWebSocketMessage(WebSocketMessage msg) {
        // Called from the server threads through notify().
        queue.add(msg);
    }

    // Log

    static final TextTruncater LogTruncater = new TextTruncater().setMaxChars(64 * 1024).setMarker("...");

    String logMessage(String msg) {
        // Incoming text is logged up to 64*1024 = 65536 characters, with "..." marking the cut.
        return LogTruncater.truncate(msg);
    }

}

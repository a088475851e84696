/*
 * Stand-in for the central diagnostics server (its registrar and its mediator), which is not part of
 * this tree: a plain HTTP server on 127.0.0.1 that answers the requests the probe and the probe
 * aggregator make of it, from what they sent, keeping every registration in memory.
 *
 * Registrar (any base path, e.g. registration.url=http://127.0.0.1:8099/commander/registrar/):
 *   POST .../probe_registration  form probe_oid, probe_name, host_name, tenant_id, app_name, ...
 *        (RemoteRegistrar.getMediatorURL / getMediatorURLByProbeAggregator) -> this server's mediator URL;
 *        the assignment is kept under probe_oid, or under probe_name when no OID is sent
 *   POST .../register            binary RegistrationInfo (RemoteRegistrar.register)      -> "success"
 *   POST .../keepalive           binary KeepAliveInfo (RemoteRegistrar.keepAlive)        -> "success",
 *        or "register" for an id that is not registered
 *   POST .../unregister          form ID, Type (RemoteRegistrar.unregister; a probe aggregator
 *        forwards it as an octet stream)                                                   -> "success"
 *   GET  .../health              the registrations and mediator assignments, one per line
 * Mediator (under the URL handed out by probe_registration):
 *   GET  .../datapull/register?registered_oid=...  (ServerUpdate)  -> 200, or 313 for an unassigned oid
 *   GET  .../supermediator/TimeQuery?ts=...        (TargetTimeDeltaUpdate) -> "0=<this clock - ts>"
 *   POST .../registrarCommunication/keepalive      (ProbeAggregator keep-alive) -> as the registrar's;
 *        the probes it lists are printed and shown by health as "serves <probe oid> name=... host=... through <its OID>"
 *   GET  /query/?action=probe_config&response_format=writable&path=.../probe[...equals(name,'<probe>')...]
 *        (ServerCommunication.ConfigurationUpdate) -> for a probe assigned here, its configuration as a
 *        writable ProbeConfigQueryResult: no fragment thresholds or call profile rules (this server
 *        keeps none), this mediator's URL as the server OID; 404 for a probe not assigned here
 * Enterprise client (EnterpriseApp <this server's URL>):
 *   GET  /profiler/getProperties  -> this server's system properties (serialized Properties)
 *   GET  /profiler/sessiondata    -> the session of the user named in the request's Basic
 *        authorization (customer, permissions, locale and time zone are this server's settings),
 *        in the query-string form the client parses; 401 without an authorization
 *   POST /customscreens/ action=get -> the user's saved screens: an empty set, since this server
 *        keeps none; the other actions (list, upload, delete, rename) -> 501
 *   /query/ ...                   -> passed on, with its authorization, to the server named by
 *        centralserver.query.url (e.g. a probe aggregator, http://127.0.0.1:8080), whose reply is
 *        sent back as it came; 503 when no such server is set
 *
 * Settings (system properties): centralserver.query.url, centralserver.customer (default
 * "Default Client"), centralserver.permissions (default 1, view).
 *
 * Start: java -Dcentralserver.query.url=http://127.0.0.1:8080 \
 *        -cp stubs/target/stubs-1.0-SNAPSHOT.jar centralserver.CentralServerStandIn 8099
 */
package centralserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CentralServerStandIn {

    /** Status the mediator sends when a probe must register again (ServerUpdate handles 313). */
    private static final int REGISTRATION_NEEDED = 313;

    /** Path under this server that the handed-out mediator URL names. */
    private static final String MEDIATOR_PATH = "/mediator";

    /** Class id of ProbeConfigQueryResult in a writable reply, and the release the reply is written for. */
    private static final short PROBE_CONFIG_RESULT_ID = 91;
    private static final byte WRITABLE_RELEASE = 16;

    /** The probe name in the path of a probe_config query. */
    private static final Pattern PROBE_NAME = Pattern.compile("/probe\\[[^\\]]*equals\\(name,'([^']*)'\\)");

    /** Registrations keyed by "componentID::type", as the keep-alive OIDs and unregister name them. */
    private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();

    /** Mediator assignments keyed by the probe OID (or name) sent to probe_registration. */
    private final Map<String, Map<String, String>> assignments = new LinkedHashMap<String, Map<String, String>>();

    /** The probes each probe aggregator listed in its last keep-alive at the mediator, keyed by its OID. */
    private final Map<String, List<String>> servedProbes = new LinkedHashMap<String, List<String>>();

    /** Content type of a Java-serialized reply, as the client's HttpClientHelper matches it. */
    private static final String SERIALIZED_OBJECT = "application/x-java-serialized-object";

    private final ServerSocket server;

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Central server stand-in request");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Base URL of the server that answers /query/, or null. */
    private final String queryUrl;

    public CentralServerStandIn(int port) throws IOException {
        this(port, System.getProperty("centralserver.query.url"));
    }

    public CentralServerStandIn(int port, String queryUrl) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.queryUrl = queryUrl;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java centralserver.CentralServerStandIn <port>");
            System.exit(1);
        }
        CentralServerStandIn standIn = new CentralServerStandIn(Integer.parseInt(args[0]));
        standIn.start();
        System.out.println("Central server stand-in listening on " + standIn.getBaseUrl()
                + " (registrar under any path, mediator at " + standIn.getMediatorUrl() + ")");
    }

    public void start() {
        new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        return; // stopped
                    }
                    executor.execute(new Runnable() {
                        public void run() {
                            serve(socket);
                        }
                    });
                }
            }
        }, "Central server stand-in").start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        executor.shutdownNow();
    }

    private void serve(Socket socket) {
        try {
            Exchange exchange = Exchange.read(socket);
            if (null != exchange) {
                handle(exchange);
            }
        } catch (IOException e) {
            System.out.println("Cannot read request: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public String getBaseUrl() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    public String getMediatorUrl() {
        return getBaseUrl() + MEDIATOR_PATH;
    }

    private void handle(Exchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }
            String action = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = readAll(exchange.getRequestBody());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

            if ("/query".equals(path) && "probe_config".equals(form(exchange, body, false).get("action"))) {
                probeConfig(exchange, form(exchange, body, false));
            } else if ("/query".equals(path) || path.startsWith("/query/")) {
                forwardQuery(exchange, body);
            } else if ("/profiler/getProperties".equals(path)) {
                Properties properties = new Properties();
                properties.putAll(System.getProperties());
                replyObject(exchange, properties);
            } else if ("/profiler/sessiondata".equals(path)) {
                sessionData(exchange);
            } else if ("/customscreens".equals(path)) {
                customScreens(exchange, form(exchange, body, true));
            } else if ("probe_registration".equals(action)) {
                probeRegistration(exchange, form(exchange, body, false));
            } else if ("register".equals(action) && path.endsWith("/datapull/register")) {
                dataPullRegister(exchange, form(exchange, body, false));
            } else if ("register".equals(action)) {
                register(exchange, body);
            } else if ("keepalive".equals(action)) {
                keepAlive(exchange, body, path.endsWith("/registrarCommunication/keepalive"));
            } else if ("unregister".equals(action)) {
                // a probe aggregator forwards the form as an octet stream
                unregister(exchange, form(exchange, body, true));
            } else if ("TimeQuery".equals(action)) {
                timeQuery(exchange, form(exchange, body, false));
            } else if ("health".equals(action)) {
                health(exchange);
            } else {
                reply(exchange, 404, "No central server service at " + path);
            }
        } catch (IOException e) {
            reply(exchange, 400, "Cannot read request: " + e);
        } catch (RuntimeException e) {
            reply(exchange, 500, "Cannot handle request: " + e);
        } finally {
            exchange.close();
        }
    }

    /** Registrar: hands out the mediator (this server) for the probe named in the request. */
    private void probeRegistration(Exchange exchange, Map<String, String> params) throws IOException {
        String probeOid = params.get("probe_oid");
        if (isEmpty(params.get("probe_name"))) {
            // RemoteRegistrar treats exactly this body as a refusal.
            reply(exchange, 200, "<failed>");
            return;
        }
        synchronized (this) {
            // a probe aggregator that has no OID yet is known by its name
            assignments.put(isEmpty(probeOid) ? params.get("probe_name") : probeOid, params);
        }
        reply(exchange, 200, getMediatorUrl());
    }

    /** Registrar: keeps the posted RegistrationInfo. */
    private void register(Exchange exchange, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        short infoType = in.readShort();
        if (infoType != 0 && infoType != 1) {
            reply(exchange, 200, "unknown registration message type " + infoType);
            return;
        }
        Registration registration = new Registration();
        registration.attributes = readBaseBlock(in);
        in.readShort(); // version of the registration block
        registration.componentId = in.readUTF();
        registration.name = in.readUTF();
        registration.host = in.readUTF();
        registration.port = in.readInt();
        registration.protocol = in.readUTF();
        registration.type = in.readUTF();
        registration.registeredAt = System.currentTimeMillis();
        synchronized (this) {
            registrations.put(registration.getKey(), registration);
        }
        reply(exchange, 200, "success");
    }

    /** Registrar (or mediator): acknowledges a keep-alive of a known id, asks an unknown one to register. */
    private void keepAlive(Exchange exchange, byte[] body, boolean atMediator) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        short infoType = in.readShort();
        if (infoType < 2 || infoType > 5) {
            reply(exchange, 200, "unknown keep-alive message type " + infoType);
            return;
        }
        readBaseBlock(in);
        in.readShort(); // version of the keep-alive block
        String oid = in.readUTF();
        if (atMediator && infoType == 5) {
            // a probe aggregator's: health, load, total load, timestamp, runs, errors and warnings,
            // then its own version and the OID, name and host of each probe it serves
            in.readInt();
            in.readInt();
            in.readLong();
            in.readLong();
            for (int i = in.readInt(); i > 0; i--) {
                in.readUTF();
            }
            for (int list = 0; list < 2; list++) {
                for (int i = in.readInt(); i > 0; i--) {
                    in.readLong();
                    in.readUTF();
                }
            }
            in.readShort();
            List<String> probes = new ArrayList<String>();
            for (int i = in.readInt(); i > 0; i--) {
                probes.add(in.readUTF() + " name=" + in.readUTF() + " host=" + in.readUTF());
            }
            System.out.println("Probes served by " + oid + ": " + probes);
            synchronized (this) {
                servedProbes.put(oid, probes);
            }
        }
        boolean known;
        synchronized (this) {
            if (atMediator) {
                int sep = oid.indexOf("::");
                known = assignments.containsKey(sep < 0 ? oid : oid.substring(0, sep));
            } else {
                Registration registration = registrations.get(oid);
                known = registration != null;
                if (known) {
                    registration.keepAlives++;
                    registration.lastKeepAlive = System.currentTimeMillis();
                }
            }
        }
        // RegistrarCommunication re-registers on exactly "register".
        reply(exchange, 200, known ? "success" : "register");
    }

    /** Registrar: drops the registration (and the mediator assignment) of ID::Type. */
    private void unregister(Exchange exchange, Map<String, String> params) throws IOException {
        String key = params.get("ID") + "::" + params.get("Type");
        boolean removed;
        synchronized (this) {
            removed = registrations.remove(key) != null;
            assignments.remove(params.get("ID"));
        }
        reply(exchange, 200, removed ? "success" : "not registered: " + key);
    }

    /** Mediator: takes the data-pull registration of a probe the registrar assigned to it. */
    private void dataPullRegister(Exchange exchange, Map<String, String> params) throws IOException {
        String oid = params.get("registered_oid");
        Map<String, String> assignment;
        synchronized (this) {
            assignment = oid == null ? null : assignments.get(oid);
            if (assignment != null) {
                assignment.put("data_pulling_token", params.get("data_pulling_token"));
                assignment.put("disabled", String.valueOf("true".equals(params.get("disable"))));
            }
        }
        if (assignment == null) {
            reply(exchange, REGISTRATION_NEEDED, "probe " + oid + " is not assigned to this mediator");
        } else {
            reply(exchange, 200, "registered " + params.get("probe_id") + " (" + oid + ")");
        }
    }

    /** Mediator: this clock minus the caller's send time, in the "name=value" line the caller parses. */
    private void timeQuery(Exchange exchange, Map<String, String> params) throws IOException {
        long ts;
        try {
            ts = Long.parseLong(params.get("ts"));
        } catch (NumberFormatException e) {
            reply(exchange, 400, "ts must be a time in milliseconds");
            return;
        }
        reply(exchange, 200, "0=" + (System.currentTimeMillis() - ts) + "\n");
    }

    /**
     * Client session: the user the request's Basic authorization names, with this server's
     * customer and permissions, in the form SessionData.getQueryString() gives.
     */
    private void sessionData(Exchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (null == authorization || !authorization.startsWith("Basic ")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Diagnostics\"");
            reply(exchange, 401, "No user in the request");
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
        int colon = credentials.indexOf(':');
        String user = colon < 0 ? credentials : credentials.substring(0, colon);
        String customer = System.getProperty("centralserver.customer", "Default Client");
        String session = "customerName=" + URLEncoder.encode(customer, "UTF-8")
                + "&customerId=" + ("Default Client".equals(customer) ? 1 : -1)
                + "&mmsMode=false"
                + "&permissions=" + Integer.getInteger("centralserver.permissions", 1)
                + "&userName=" + URLEncoder.encode(user, "UTF-8")
                + "&userLocale=" + URLEncoder.encode(Locale.getDefault().toString(), "UTF-8")
                + "&userTimeZone=" + URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8")
                + "&integratingApp=SA"
                + "&userRoles=";
        replyObject(exchange, session);
    }

    /** Saved client screens: this server keeps none, so a get lists none. */
    private void customScreens(Exchange exchange, Map<String, String> params) throws IOException {
        if ("get".equals(params.get("action"))) {
            replyObject(exchange, new HashSet<Object>());
        } else {
            reply(exchange, 501, "This server keeps no saved screens: " + params.get("action"));
        }
    }

    /**
     * Mediator: the configuration of a probe assigned to it, as a writable ProbeConfigQueryResult
     * (class id, release, thresholds count, call profile rules count, server OID as a typed string).
     */
    private void probeConfig(Exchange exchange, Map<String, String> params) throws IOException {
        Matcher m = PROBE_NAME.matcher(String.valueOf(params.get("path")));
        String probeName = m.find() ? m.group(1) : null;
        boolean assigned = false;
        synchronized (this) {
            for (Map<String, String> assignment : assignments.values()) {
                assigned |= null != probeName && probeName.equals(assignment.get("probe_name"));
            }
        }
        if (!assigned) {
            reply(exchange, 404, "probe " + probeName + " is not assigned to this mediator");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(PROBE_CONFIG_RESULT_ID);
        out.writeByte(WRITABLE_RELEASE);
        out.writeInt(0); // fragment thresholds
        out.writeInt(0); // call profile rules
        byte[] serverOid = getMediatorUrl().getBytes("UTF-8");
        out.writeByte(20); // string type, then its length and UTF-8 bytes
        out.writeShort(serverOid.length);
        out.write(serverOid);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream body = exchange.getResponseBody();
        body.write(bytes.toByteArray());
        body.close();
    }

    /** Passes a /query/ request on to the query server and sends its reply back unchanged. */
    private void forwardQuery(Exchange exchange, byte[] body) throws IOException {
        if (isEmpty(queryUrl)) {
            reply(exchange, 503, "No query server is set (centralserver.query.url)");
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        URL url = new URL(queryUrl.replaceAll("/+$", "") + exchange.getRequestURI().getRawPath()
                + (null == query ? "" : "?" + query));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(exchange.getRequestMethod());
        for (String header : new String[] {"Authorization", "Content-Type", "Accept-Encoding", "X-CSRF-HPMEAP"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (null != value) {
                connection.setRequestProperty(header, value);
            }
        }
        int status;
        byte[] reply;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            reply = null == in ? new byte[0] : readAll(in);
        } catch (IOException e) {
            reply(exchange, 502, "Query server " + queryUrl + " does not answer: " + e);
            return;
        }
        for (String header : new String[] {"Content-Type", "Content-Encoding"}) {
            String value = connection.getHeaderField(header);
            if (null != value) {
                exchange.getResponseHeaders().set(header, value);
            }
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        }
    }

    /** Registrar health: what was registered and assigned, one line each. */
    private void health(Exchange exchange) throws IOException {
        StringBuilder sb = new StringBuilder();
        synchronized (this) {
            for (Registration r : registrations.values()) {
                sb.append("registered ").append(r.getKey()).append(" name=").append(r.name)
                        .append(" at=").append(r.protocol).append("://").append(r.host).append(':').append(r.port)
                        .append(" registeredAt=").append(r.registeredAt)
                        .append(" keepalives=").append(r.keepAlives)
                        .append(" lastKeepAlive=").append(r.lastKeepAlive)
                        .append(" attributes=").append(r.attributes).append('\n');
            }
            for (Map.Entry<String, Map<String, String>> e : assignments.entrySet()) {
                sb.append("assigned ").append(e.getKey()).append(" to ").append(getMediatorUrl())
                        .append(' ').append(e.getValue()).append('\n');
            }
            for (Map.Entry<String, List<String>> e : servedProbes.entrySet()) {
                for (String probe : e.getValue()) {
                    sb.append("serves ").append(probe).append(" through ").append(e.getKey()).append('\n');
                }
            }
        }
        reply(exchange, 200, sb.toString());
    }

    /**
     * Reads the common RegistrarInfo block: version, string attributes, flags, numeric attributes.
     * Returns the string attributes.
     */
    private static Map<String, String> readBaseBlock(DataInputStream in) throws IOException {
        in.readShort();
        Map<String, String> strings = new LinkedHashMap<String, String>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            strings.put(key, in.readUTF());
        }
        in.readInt(); // flags
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            in.readUTF();
            in.readLong();
        }
        return strings;
    }

    /** Parameters from the query string and, for a form post (or any post if asked), from the body. */
    private static Map<String, String> form(Exchange exchange, byte[] body, boolean anyType) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (anyType || (type != null && type.trim().startsWith("application/x-www-form-urlencoded"))) {
            parse(new String(body, "UTF-8"), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (isEmpty(query)) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(Exchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static void replyObject(Exchange exchange, Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        exchange.getResponseHeaders().set("Content-Type", SERIALIZED_OBJECT);
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream body = exchange.getResponseBody();
        bytes.writeTo(body);
        body.close();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** One registration as the registrar received it. */
    private static class Registration {
        String componentId;
        String name;
        String host;
        int port;
        String protocol;
        String type;
        Map<String, String> attributes;
        long registeredAt;
        long lastKeepAlive;
        int keepAlives;

        String getKey() {
            return componentId + "::" + type;
        }
    }
}

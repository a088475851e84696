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
 *   POST .../registrarCommunication/keepalive      (ProbeAggregator keep-alive) -> as the registrar's
 *
 * Start: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar centralserver.CentralServerStandIn 8099
 */
package centralserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class CentralServerStandIn implements HttpHandler {

    /** Status the mediator sends when a probe must register again (ServerUpdate handles 313). */
    private static final int REGISTRATION_NEEDED = 313;

    /** Path under this server that the handed-out mediator URL names. */
    private static final String MEDIATOR_PATH = "/mediator";

    /** Registrations keyed by "componentID::type", as the keep-alive OIDs and unregister name them. */
    private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();

    /** Mediator assignments keyed by the probe OID (or name) sent to probe_registration. */
    private final Map<String, Map<String, String>> assignments = new LinkedHashMap<String, Map<String, String>>();

    private final HttpServer server;

    public CentralServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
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
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public String getMediatorUrl() {
        return getBaseUrl() + MEDIATOR_PATH;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }
            String action = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = readAll(exchange.getRequestBody());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

            if ("probe_registration".equals(action)) {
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
    private void probeRegistration(HttpExchange exchange, Map<String, String> params) throws IOException {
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
    private void register(HttpExchange exchange, byte[] body) throws IOException {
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
    private void keepAlive(HttpExchange exchange, byte[] body, boolean atMediator) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        short infoType = in.readShort();
        if (infoType < 2 || infoType > 5) {
            reply(exchange, 200, "unknown keep-alive message type " + infoType);
            return;
        }
        readBaseBlock(in);
        in.readShort(); // version of the keep-alive block
        String oid = in.readUTF();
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
    private void unregister(HttpExchange exchange, Map<String, String> params) throws IOException {
        String key = params.get("ID") + "::" + params.get("Type");
        boolean removed;
        synchronized (this) {
            removed = registrations.remove(key) != null;
            assignments.remove(params.get("ID"));
        }
        reply(exchange, 200, removed ? "success" : "not registered: " + key);
    }

    /** Mediator: takes the data-pull registration of a probe the registrar assigned to it. */
    private void dataPullRegister(HttpExchange exchange, Map<String, String> params) throws IOException {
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
    private void timeQuery(HttpExchange exchange, Map<String, String> params) throws IOException {
        long ts;
        try {
            ts = Long.parseLong(params.get("ts"));
        } catch (NumberFormatException e) {
            reply(exchange, 400, "ts must be a time in milliseconds");
            return;
        }
        reply(exchange, 200, "0=" + (System.currentTimeMillis() - ts) + "\n");
    }

    /** Registrar health: what was registered and assigned, one line each. */
    private void health(HttpExchange exchange) throws IOException {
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
    private static Map<String, String> form(HttpExchange exchange, byte[] body, boolean anyType) throws IOException {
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

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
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

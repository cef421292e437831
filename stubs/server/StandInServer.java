/*
 * A plain stand-in for the app's server, for running and testing the app on this machine only.
 * It is not the real server: it serves the paths of UserInterface (user/...) and AppInterface
 * (app/...) that the app calls, keeps registered accounts and devices in memory, and records every
 * request it gets. JDK only:
 *
 *     java stubs/server/StandInServer.java <port>
 *
 * then point the app at it with the system property mobilocker.base_url=http://127.0.0.1:<port>/
 *
 * For tests:
 *     GET  /stub/requests                      every request received, as a JSON list
 *     POST /stub/device/<device id>/<kind>     holds a JSON body (kind: update, vpn_settings,
 *                                              proxy_exclusion, camera_settings) answered to that device
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    static class Account {
        String email, password, firstname, lastname, username, companyId;
    }

    static final Map<String, Account> accounts = new HashMap<>();        // by e-mail
    static final Map<String, String> deviceOwners = new HashMap<>();     // device id -> e-mail
    static final Map<String, Map<String, String>> deviceData = new HashMap<>(); // device id -> kind -> JSON
    static final List<String> requests = new ArrayList<>();              // JSON objects

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (StandInServer.class) {
                if (path.startsWith("/stub/")) {
                    handleStub(ex, method, path.substring("/stub/".length()), body);
                    return;
                }
                // The base URL may carry a prefix (e.g. /applocker/): the call starts at user/ or app/.
                int i = indexOfCall(path);
                String call = i < 0 ? path : path.substring(i);
                requests.add("{\"method\":" + q(method) + ",\"path\":" + q(call) + ",\"body\":" + q(body) + "}");
                System.out.println(method + " " + call + " " + body);
                if (call.startsWith("user/")) {
                    handleUser(ex, call.substring(5), parseForm(body));
                } else if (call.startsWith("app/")) {
                    handleApp(ex, method, call.substring(4), body);
                } else {
                    send(ex, 404, "{\"success\":false}");
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"success\":false,\"message\":" + q(String.valueOf(e)) + "}");
        }
    }

    static int indexOfCall(String path) {
        int u = path.indexOf("/user/"), a = path.indexOf("/app/");
        int i = u < 0 ? a : (a < 0 ? u : Math.min(u, a));
        return i < 0 ? -1 : i + 1;
    }

    static void handleUser(HttpExchange ex, String call, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("email", "");
        switch (call) {
            case "register": {
                if (!"register".equals(form.get("action")) || email.isEmpty()
                        || form.getOrDefault("password", "").isEmpty() || accounts.containsKey(email)) {
                    send(ex, 200, "{\"success\":false}");
                    return;
                }
                Account a = new Account();
                a.email = email;
                a.password = form.get("password");
                a.firstname = form.get("firstname");
                a.lastname = form.get("lastname");
                a.username = form.get("username");
                a.companyId = form.get("appcompanyid");
                accounts.put(email, a);
                send(ex, 200, "{\"success\":true,\"email\":" + q(a.email) + ",\"password\":" + q(a.password) + "}");
                return;
            }
            case "login": {
                Account a = accounts.get(email);
                if (a == null || !a.password.equals(form.get("password"))) {
                    send(ex, 200, "{\"success\":false}");
                    return;
                }
                String deviceId = UUID.randomUUID().toString();
                deviceOwners.put(deviceId, email);
                deviceData.put(deviceId, new HashMap<>());
                send(ex, 200, "{\"success\":true,\"uuid\":{\"uuid\":" + q(deviceId) + "}}");
                return;
            }
            case "forgot_password": {
                if (!"forpass".equals(form.get("action"))) {
                    send(ex, 200, "{\"success\":0,\"error\":1}");
                } else if (accounts.containsKey(email)) {
                    send(ex, 200, "{\"success\":1,\"error\":0}");
                } else {
                    send(ex, 200, "{\"success\":0,\"error\":2}");
                }
                return;
            }
            default:
                send(ex, 404, "{\"success\":false}");
        }
    }

    static void handleApp(HttpExchange ex, String method, String call, String body) throws IOException {
        String name, deviceId;
        if (call.equals("update")) {
            name = "update";
            Matcher m = Pattern.compile("\"uuid\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            deviceId = m.find() ? m.group(1) : "";
        } else {
            int slash = call.indexOf('/');
            name = slash < 0 ? call : call.substring(0, slash);
            deviceId = slash < 0 ? "" : call.substring(slash + 1);
        }
        Map<String, String> held = deviceData.get(deviceId);
        if (held == null) {
            send(ex, 404, "{\"success\":false}");
            return;
        }
        switch (name) {
            case "update": {
                String reply = held.getOrDefault("update", "{}");
                // The account's e-mail goes with the settings unless the held reply names one.
                if (!reply.contains("\"email\"")) {
                    String rest = reply.trim().substring(1).trim();
                    reply = "{\"email\":" + q(deviceOwners.get(deviceId)) + (rest.equals("}") ? "}" : "," + rest);
                }
                send(ex, 200, reply);
                return;
            }
            case "get_vpn_settings":
                send(ex, 200, held.getOrDefault("vpn_settings", "{}"));
                return;
            case "get_proxy_exclusion":
                send(ex, 200, held.getOrDefault("proxy_exclusion", "{\"exclusions\":[]}"));
                return;
            case "get_camera_settings":
                send(ex, 200, held.getOrDefault("camera_settings", "{\"cameraAllowed\":true,\"whitelistCamera\":[]}"));
                return;
            case "deactivation_enabled":
            case "vpn_restrictions_disabled":
            case "global_proxy_bypass_enabled":
            case "global_proxy_setup_failed":
            case "request_unblock":
            case "update_location":
            case "browser_history_report":
            case "deviceadmingained":
            case "deviceadminlost":
            case "attempt_enable_multiple_users":
            case "tampering_detected":
                // Reports from the device: recorded above, acknowledged here.
                send(ex, 200, "{\"success\":true}");
                return;
            default:
                send(ex, 404, "{\"success\":false}");
        }
    }

    static void handleStub(HttpExchange ex, String method, String call, String body) throws IOException {
        if (call.equals("requests")) {
            send(ex, 200, "[" + String.join(",", requests) + "]");
            return;
        }
        String[] parts = call.split("/");
        if (parts.length == 3 && parts[0].equals("device") && method.equals("POST")) {
            Map<String, String> held = deviceData.get(parts[1]);
            if (held == null) {
                send(ex, 404, "{\"success\":false}");
                return;
            }
            held.put(parts[2], body);
            send(ex, 200, "{\"success\":true}");
            return;
        }
        send(ex, 404, "{\"success\":false}");
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}

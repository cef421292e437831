package net.zalnorio.mobilocker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the stand-in server (stubs/server) on a free loopback port, as the README says, and points
 * the app at it.
 */
public final class StandIn {
    private static int port;

    public static synchronized void start() throws Exception {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/StandInServer.java", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (i > 300) throw e;
                    Thread.sleep(100);
                }
            }
        }
        System.setProperty("mobilocker.base_url", "http://127.0.0.1:" + port + "/");
        // As on a device, Retrofit then hands answers to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    public static String call(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers an account and signs a device in with it; returns the device id. */
    public static String device(String email, String password) throws IOException {
        call("POST", "user/register", "action=register&email=" + email + "&password=" + password + "&firstname=A&lastname=B&username=ab");
        Matcher m = Pattern.compile("\"uuid\":\"([^\"]+)\"")
                .matcher(call("POST", "user/login", "email=" + email + "&password=" + password));
        return m.find() ? m.group(1) : null;
    }
}

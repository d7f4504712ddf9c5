package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the game's login server, which can't be had here; it listens on a free loopback port.
 * POST /Sdk/CQLL/Uczbcq/login with form field sid answers {"code":0,"url":"//HOST:PORT/index.html?sid=SID"},
 * a missing or empty sid a non-zero code. Other paths serve the files of the folder it is given.
 */
public class LoginServer {
    public static final String LOGIN_PATH = "/Sdk/CQLL/Uczbcq/login";
    private final HttpServer server;
    private final File root;

    public LoginServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(LOGIN_PATH, this::login);
        server.createContext("/", this::file);
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String loginUrl() {
        return "http://" + address() + LOGIN_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        String sid = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("sid=")) {
                sid = URLDecoder.decode(field.substring(4), StandardCharsets.UTF_8);
            }
        }
        String reply = sid.isEmpty() ? "{\"code\":1,\"msg\":\"no sid\"}"
                : "{\"code\":0,\"url\":\"//" + address() + "/index.html?sid=" + URLEncoder.encode(sid, StandardCharsets.UTF_8) + "\"}";
        answer(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (file.isFile() && file.toPath().startsWith(root.toPath())) {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

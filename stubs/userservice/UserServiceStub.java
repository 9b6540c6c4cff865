/*
 * Stand-in for the user service (https://app:8443/cms/services/users/), another program that the
 * lock-out service talks to and that can't be had here. It serves, over HTTPS on 127.0.0.1:8443,
 * the users of stubs/users.properties, kept in memory:
 *   GET .../users/<name>[?detail=roles]  200 {"users":[<user>]}, or 404
 *   PUT .../users/<name>                 stores the body as that user
 * Run it from the project folder with: java stubs/userservice/UserServiceStub.java
 */
package userservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UserServiceStub {
    public static final int PORT = 8443;
    private static final String USERS_PATH = "/cms/services/users/";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private UserServiceStub() throws IOException, GeneralSecurityException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/users.properties"))) {
            data.load(in);
        }
        data.forEach((name, user) -> users.put((String) name, (String) user));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/userservice.p12")) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(USERS_PATH, this::handle);
    }

    /**
     * Starts the stand-in; run from the project folder, where it finds stubs/.
     */
    public static UserServiceStub start() throws IOException, GeneralSecurityException {
        UserServiceStub stub = new UserServiceStub();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String name = exchange.getRequestURI().getPath().substring(USERS_PATH.length());
        String user = users.get(name);
        int status = 404;
        byte[] body = new byte[0];
        if ("PUT".equals(exchange.getRequestMethod())) {
            users.put(name, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            status = 200;
        } else if (user != null) {
            status = 200;
            body = ("{\"users\":[" + user + "]}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("user service stand-in: " + exchange.getRequestMethod() + " " + rawPath + " " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("user service stand-in on https://app:" + PORT + USERS_PATH);
    }
}

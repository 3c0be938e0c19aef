// Stand-in for the app's backend (api.widget-backend.example and api.island-service.example), its
// own server, which can't be had here. It computes its answers from its input: the seven-day
// statistics counted from a check-in data file (a session id and a yyyy-MM-dd date a line) for
// the session in x-session-id, and the island image drawn from cols and rows. Without both
// session headers it answers 401. It listens on 127.0.0.1:443 over TLS with the key in the given
// PKCS12 store (the hosts file beside it points both names at this machine) and prints a line for
// each request it takes. It runs in a JVM of its own (a test starts it so too):
//   java stubs/backend/BackendServer.java KEYSTORE PASSWORD CHECKINS
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    /** Pixels of one island grid cell: the widget shows one image pixel as 1 dp. */
    static final int CELL = 16;
    static final int SEA = 0x2f6fb5;
    static final int LAND = 0x7cb342;

    interface Answer {
        byte[] body(HttpExchange exchange, String sessionId) throws IOException;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        Path keystore = Path.of(args[0]);
        char[] password = args[1].toCharArray();
        Path checkins = Path.of(args[2]);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/trpc/habit.getHabitStatisticsForSevenDays",
                handler("application/json", (exchange, sessionId) -> statistics(checkins, sessionId)));
        server.createContext("/island-image", handler("image/png", (exchange, sessionId) -> island(exchange)));
        server.start();
        System.out.println("Backend stand-in listening on 127.0.0.1:443");
    }

    private static HttpHandler handler(String contentType, Answer answer) {
        return exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String sessionId = exchange.getRequestHeaders().getFirst("x-session-id");
            String sessionToken = exchange.getRequestHeaders().getFirst("x-session-token");
            try {
                if (sessionId == null || sessionId.isEmpty() || sessionToken == null || sessionToken.isEmpty()) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                byte[] body;
                try {
                    body = answer.body(exchange, sessionId);
                } catch (RuntimeException e) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } finally {
                exchange.close();
            }
        };
    }

    /** Check-ins of the seven days that end today, oldest first. */
    static byte[] statistics(Path checkins, String sessionId) throws IOException {
        LocalDate today = LocalDate.now();
        int[] counts = new int[7];
        for (String line : Files.readAllLines(checkins)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length != 2 || !fields[0].equals(sessionId)) continue;
            long daysAgo = ChronoUnit.DAYS.between(LocalDate.parse(fields[1]), today);
            if (daysAgo >= 0 && daysAgo < counts.length) counts[counts.length - 1 - (int) daysAgo]++;
        }
        StringBuilder byDate = new StringBuilder();
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            if (i > 0) byDate.append(',');
            byDate.append(String.format("{\"date\":\"%s\",\"count\":%d}", today.minusDays(counts.length - 1 - i), counts[i]));
            total += counts[i];
        }
        return String.format("{\"result\":{\"data\":{\"total\":%d,\"byDate\":[%s]}}}", total, byDate)
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A PNG of cols × rows cells: land inside, a ring of sea cells round it. */
    static byte[] island(HttpExchange exchange) throws IOException {
        Map<String, Integer> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], Integer.parseInt(keyValue[1]));
        }
        int cols = query.get("cols");
        int rows = query.get("rows");
        BufferedImage image = new BufferedImage(cols * CELL, rows * CELL, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean land = x / CELL > 0 && x / CELL < cols - 1 && y / CELL > 0 && y / CELL < rows - 1;
                image.setRGB(x, y, land ? LAND : SEA);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}

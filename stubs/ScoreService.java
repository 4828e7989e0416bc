// Stand-in for the score service the game talks to (not the real service): keeps accounts,
// tokens and reported stats in memory and computes tables and ranks from what was reported.
//
// Run: java stubs/ScoreService.java [port]   (default port 8123, binds 127.0.0.1 only)
// Every request is POST /services/hybrid/<action> with a DataOutputStream body; every response
// is HTTP 200 with a DataOutputStream body starting with an int status (0 = success).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoreService {

    private static final String PREFIX = "/services/hybrid/";
    private static final int MAX_ROWS = 5;
    private static final int COLUMNS = 3;
    /** One table entry of the reported json: {"T-<i>-C-0":[<number>] (only the first number counts). */
    private static final Pattern ENTRY = Pattern.compile("\\{\"T-(\\d{1,9})-C-0\":\\[\\s*(-?\\d{1,18})\\s*[\\],]");

    /** A failure answered as a non-zero status followed by one UTF message. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) { super(message); this.status = status; }
    }

    /** A value with the sequence number of the moment it was reached (earlier wins ties). */
    private record Score(String nickname, long value, long seq) { }

    private static final class Account {
        final String nickname;
        final String phone;
        final String pin;
        long games;
        long points;
        long pointsSeq;
        final Map<Integer, long[]> best = new HashMap<>(); // table -> {value, seq}

        Account(String nickname, String phone, String pin, long seq) {
            this.nickname = nickname; this.phone = phone; this.pin = pin; this.pointsSeq = seq;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // nickname -> account
    private final Map<String, Account> tokens = new HashMap<>();
    private long seq;

    public ScoreService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized String pinOf(String nickname) {
        Account account = accounts.get(nickname);
        return account == null ? null : account.pin;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        ScoreService service = new ScoreService(port);
        System.out.println("score service on http://127.0.0.1:" + service.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try (InputStream body = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String action = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    throw new Failure(5, "Bad request");
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.readAllBytes()));
                in.readUTF(); // appId
                in.readUTF(); // clientId
                in.readUTF(); // midletVersion
                answer(action, in, out);
            } catch (Failure f) {
                bytes.reset();
                out.writeInt(f.status);
                out.writeUTF(f.getMessage());
            } catch (IOException | RuntimeException e) {
                bytes.reset();
                out.writeInt(5);
                out.writeUTF("Bad request");
            }
        }
        out.flush();
        byte[] reply = bytes.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    private synchronized void answer(String action, DataInputStream in, DataOutputStream out)
            throws IOException, Failure {
        switch (action) {
            case "createAccount" -> {
                String nickname = in.readUTF().trim();
                String phone = in.readUTF().trim();
                in.readUTF(); // language
                in.readUTF(); // locale
                in.readUTF(); // playerId
                in.readUTF(); // acceptTerms
                if (nickname.isEmpty() || phone.isEmpty()) {
                    throw new Failure(3, "Nickname and phone number are required");
                }
                if (accounts.containsKey(nickname)) {
                    throw new Failure(1, "Nickname " + nickname + " is taken");
                }
                String pin = String.format("%04d", random.nextInt(10000));
                accounts.put(nickname, new Account(nickname, phone, pin, ++seq));
                System.out.println("PIN " + pin + " for " + nickname + " sent to " + phone);
                out.writeInt(0);
            }
            case "login" -> {
                Account account = accounts.get(in.readUTF().trim());
                String pin = in.readUTF().trim();
                in.readUTF(); // playerId
                if (account == null || !account.pin.equals(pin)) {
                    throw new Failure(2, "Wrong nickname or PIN");
                }
                out.writeInt(0);
                out.writeUTF(newToken(account));
            }
            case "reportStats" -> {
                String token = in.readUTF();
                in.readInt(); // session
                int games = in.readInt();
                int points = in.readInt();
                String json = in.readUTF();
                Account account = accountFor(token);
                account.games += games;
                account.points += points;
                if (points != 0) {
                    account.pointsSeq = ++seq;
                }
                Matcher m = ENTRY.matcher(json);
                while (m.find()) {
                    int table = Integer.parseInt(m.group(1));
                    long value = Long.parseLong(m.group(2));
                    long[] old = account.best.get(table);
                    if (old == null || value > old[0]) {
                        account.best.put(table, new long[] {value, ++seq});
                    }
                }
                out.writeInt(0);
            }
            case "getLeaderBoard" -> {
                String token = in.readUTF();
                int rows = Math.max(0, Math.min(MAX_ROWS, in.readInt()));
                in.readInt(); // unused
                int first = in.readInt();
                int last = in.readInt();
                if (first < 0 || last < first - 1 || last - first >= 100) {
                    throw new Failure(5, "Bad request");
                }
                Account account = accountFor(token);
                List<Score> overall = new ArrayList<>();
                for (Account a : accounts.values()) {
                    overall.add(new Score(a.nickname, a.points, a.pointsSeq));
                }
                sort(overall);
                int n = accounts.size();
                out.writeInt(0);
                out.writeUTF(n + (n == 1 ? " player" : " players"));
                out.writeInt((int) clamp(account.games));
                out.writeInt((int) clamp(account.points));
                out.writeInt(rankOf(overall, account.nickname));
                out.writeInt(n);
                for (int t = first; t <= last; t++) {
                    List<Score> table = new ArrayList<>();
                    for (Account a : accounts.values()) {
                        long[] best = a.best.get(t);
                        if (best != null) {
                            table.add(new Score(a.nickname, best[0], best[1]));
                        }
                    }
                    writeTable(out, sort(table), rows, account.nickname);
                }
                writeTable(out, overall, rows, account.nickname);
                out.writeBoolean(false);
            }
            default -> throw new Failure(4, "Unknown action");
        }
    }

    private String newToken(Account account) {
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), account);
        return token.toString();
    }

    private Account accountFor(String token) throws Failure {
        Account account = tokens.get(token);
        if (account == null) {
            throw new Failure(100, "Please log in again");
        }
        return account;
    }

    /** Highest value first; equal values ordered by who reached them first. */
    private static List<Score> sort(List<Score> scores) {
        scores.sort(Comparator.comparingLong(Score::value).reversed().thenComparingLong(Score::seq));
        return scores;
    }

    private static int rankOf(List<Score> sorted, String nickname) {
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).nickname().equals(nickname)) {
                return i + 1;
            }
        }
        return 0;
    }

    private static void writeTable(DataOutputStream out, List<Score> sorted, int rows, String nickname)
            throws IOException {
        int rowCount = Math.min(rows, sorted.size());
        out.writeBoolean(true);
        out.writeInt(rowCount);
        out.writeInt(COLUMNS);
        out.writeInt(sorted.size());
        out.writeInt(rankOf(sorted, nickname));
        for (int i = 0; i < rowCount; i++) {
            out.writeUTF(Integer.toString(i + 1));
            out.writeUTF(sorted.get(i).nickname());
            out.writeUTF(Long.toString(sorted.get(i).value()));
        }
    }

    private static long clamp(long v) {
        return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
    }
}

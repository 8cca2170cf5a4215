/*
 * Stand-in for the messenger.example server scripts (APP_URL + _get.php, _send.php,
 * _search.php), which can't be had. Written to shared/server-protocol.md: users come from a
 * plain data file (stubs/users.txt), messages wait in memory for their login and are
 * delivered once, and a mail to an E-mail recipient is written to standard output in place
 * of a mail relay.
 *
 * Run: java stubs/MessengerServer.java [port [users file]]
 * and start the phone with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MessengerServer implements HttpHandler {

    static final String DELIM = "||\t\t||";

    /** login -> login, password, activated, gender, age, country, city, about */
    Map<String, String[]> users = new LinkedHashMap<>();

    /** login -> waiting messages: encoded text, sender, send time */
    Map<String, List<Object[]>> queues = new HashMap<>();

    public static HttpServer start(int port, String usersFile) throws IOException {
        MessengerServer handler = new MessengerServer();
        for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] user = line.split("\t", -1);
                handler.users.put(user[0], user);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/users.txt");
        System.out.println("Messenger server stand-in at 127.0.0.1:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        // The phone posts key=value pairs, one byte a char; read as PHP reads a form, %XX and + decoded
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.endsWith("_search.php")) {
            answer = search(fields);
        } else if (path.endsWith("_get.php") || path.endsWith("_send.php")) {
            String login = fields.getOrDefault("l", "");
            String[] user = users.get(login);
            String dateFormat = fields.getOrDefault("d", "Y/m/d H:i:s");
            if (user == null || !user[1].equals(fields.get("p")))
                answer = "-1";
            else if (!user[2].equals("1"))
                answer = "-2";
            else if (path.endsWith("_get.php"))
                answer = receive(login, dateFormat);
            else
                answer = send(login, dateFormat, fields.getOrDefault("data", ""));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = encode(answer).getBytes(StandardCharsets.ISO_8859_1);
        // An empty answer goes chunked: the phone's Gauge takes no zero length
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    String receive(String login, String dateFormat) {
        List<Object[]> queue = queues.remove(login);
        if (queue == null)
            return "-3";
        StringBuilder answer = new StringBuilder();
        for (Object[] message : queue) {
            if (answer.length() > 0)
                answer.append(DELIM);
            answer.append(message[0] + "\tLogin:" + message[1] + "\t" + date(dateFormat, (Date) message[2]));
        }
        return answer.toString();
    }

    String send(String login, String dateFormat, String data) {
        Date now = new Date();
        StringBuilder answer = new StringBuilder(date(dateFormat, now));
        for (String message : data.split(Pattern.quote(DELIM))) {
            if (message.isEmpty())
                continue;
            int tab = message.indexOf('\t');
            String text = message.substring(1, tab);
            List<String> recipients = new ArrayList<>();
            boolean known = true;
            for (String recipient : message.substring(tab + 1).split(";")) {
                if (recipient.isEmpty())
                    continue;
                known &= recipient.startsWith("Email:")
                        || recipient.startsWith("Login:") && users.containsKey(recipient.substring(6));
                recipients.add(recipient);
            }
            if (known && !recipients.isEmpty()) {
                for (String recipient : recipients) {
                    if (recipient.startsWith("Login:"))
                        queues.computeIfAbsent(recipient.substring(6), k -> new ArrayList<>())
                                .add(new Object[] { text, login, now });
                    else
                        System.out.println("Mail from " + login + " to " + recipient.substring(6)
                                + ":\n" + decode(text));
                }
                answer.append("\n0");
            } else {
                answer.append("\n1");
            }
        }
        return answer.toString();
    }

    String search(Map<String, String> fields) {
        String gender = fields.getOrDefault("gender", "0");
        String ageFrom = fields.getOrDefault("ageFrom", "");
        String ageTo = fields.getOrDefault("ageTo", "");
        String country = decode(fields.getOrDefault("country", ""));
        String city = decode(fields.getOrDefault("city", ""));
        String keywords = decode(fields.getOrDefault("keywords", "")).trim().toLowerCase();
        StringBuilder answer = new StringBuilder();
        for (String[] user : users.values()) {
            int age = Integer.parseInt(user[4]);
            boolean matches = (gender.equals("0") || gender.equals(user[3]))
                    && (ageFrom.isEmpty() || age >= Integer.parseInt(ageFrom))
                    && (ageTo.isEmpty() || age <= Integer.parseInt(ageTo))
                    && (country.isEmpty() || country.equalsIgnoreCase(user[5]))
                    && (city.isEmpty() || city.equalsIgnoreCase(user[6]));
            String about = (user[0] + " " + user[7]).toLowerCase();
            for (String keyword : keywords.isEmpty() ? new String[0] : keywords.split("\\s+"))
                matches &= about.contains(keyword);
            if (matches) {
                if (answer.length() > 0)
                    answer.append(DELIM);
                answer.append(String.join("\n", user[0], user[3], user[4], user[5], user[6], user[7]));
            }
        }
        return answer.toString();
    }

    /** PHP date() letters, as the phone's Date Format setting uses them */
    static String date(String format, Date time) {
        String letters = "YymndjHGis";
        String[] patterns = { "yyyy", "yy", "MM", "M", "dd", "d", "HH", "H", "mm", "ss" };
        StringBuilder pattern = new StringBuilder();
        for (char c : format.toCharArray()) {
            int i = letters.indexOf(c);
            pattern.append(i >= 0 ? patterns[i] : c == '\'' ? "''" : "'" + c + "'");
        }
        return new SimpleDateFormat(pattern.toString()).format(time);
    }

    /** Turns the phone's \\uXXXX escapes back into chars */
    static String decode(String text) {
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(text);
        return m.replaceAll(r -> Matcher.quoteReplacement(
                String.valueOf((char) Integer.parseInt(r.group(1), 16))));
    }

    /** The answer in ASCII, other chars as \\uXXXX escapes */
    static String encode(String text) {
        StringBuilder s = new StringBuilder();
        for (char c : text.toCharArray())
            s.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return s.toString();
    }
}

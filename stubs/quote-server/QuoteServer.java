// Stand-in for the app's quote server (not named anywhere, cannot be had). Run with `java` alone:
//   java stubs/quote-server/QuoteServer.java <port> <data.json> <minAppVersion>
// Serves GET /get?symbols=a, b&appVersion=N and GET /gethist?symbols=a, b&lastPeriod=ms&appVersion=N
// from the data file {"quotes": [[symbol, time, last, closePrev, lastSync], ...],
// "hist": [[symbol, period, open, close, high, low], ...]}. Errors: HTTP 4xx with {"error": code}:
// 1 bad or missing parameter, 2 unknown method, 3 app version below minAppVersion (non-retryable).
// Not part of the Maven build.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuoteServer {
    static List<Object> quotes;
    static List<Object> hist;
    static int minAppVersion;

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java QuoteServer.java <port> <data.json> <minAppVersion>");
            System.exit(2);
        }
        Map<?, ?> data = (Map<?, ?>) new Parser(Files.readString(Path.of(args[1]))).value();
        quotes = rows(data.get("quotes"));
        hist = rows(data.get("hist"));
        minAppVersion = Integer.parseInt(args[2]);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", QuoteServer::handle);
        server.start();
        System.out.println("listening on http://localhost:" + server.getAddress().getPort() + "/");
    }

    @SuppressWarnings("unchecked")
    static List<Object> rows(Object list) {
        return list == null ? new ArrayList<>() : (List<Object>) list;
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(exchange.getRequestURI().getPath(), params(exchange.getRequestURI().getRawQuery()));
        } catch (ApiError e) {
            status = e.httpStatus;
            body = "{\"error\": " + e.code + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestURI() + " -> " + status);
    }

    static String answer(String path, Map<String, String> params) throws ApiError {
        if (number(params.get("appVersion")).intValue() < minAppVersion) {
            throw new ApiError(410, 3);
        }
        Set<String> symbols = new HashSet<>();
        for (String symbol : required(params, "symbols").split(",")) {
            symbols.add(symbol.trim());
        }
        StringBuilder out = new StringBuilder();
        switch (path) {
            case "/get":
                for (Object row : quotes) {
                    if (symbols.contains(((List<?>) row).get(0))) {
                        append(out, row);
                    }
                }
                return "{\"quotes\": [" + out + "]}";
            case "/gethist":
                long lastPeriod = number(required(params, "lastPeriod")).longValue();
                for (Object row : hist) {
                    List<?> fields = (List<?>) row;
                    if (symbols.contains(fields.get(0)) && ((BigDecimal) fields.get(1)).longValue() >= lastPeriod) {
                        append(out, row);
                    }
                }
                return "{\"hist\": [" + out + "]}";
            default:
                throw new ApiError(404, 2);
        }
    }

    static String required(Map<String, String> params, String name) throws ApiError {
        String value = params.get(name);
        if (value == null) {
            throw new ApiError(400, 1);
        }
        return value;
    }

    static BigDecimal number(String text) throws ApiError {
        try {
            return new BigDecimal(text);
        } catch (NullPointerException | NumberFormatException e) {
            throw new ApiError(400, 1);
        }
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static void append(StringBuilder out, Object row) {
        if (out.length() > 0) {
            out.append(", ");
        }
        write(out, row);
    }

    static void write(StringBuilder out, Object value) {
        if (value instanceof List) {
            out.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                out.append(sep);
                write(out, item);
                sep = ", ";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        } else {
            out.append(value);
        }
    }

    static class ApiError extends Exception {
        final int httpStatus;
        final int code;

        ApiError(int httpStatus, int code) {
            this.httpStatus = httpStatus;
            this.code = code;
        }
    }

    /** Reads the data file: objects, arrays, strings (simple escapes), numbers, true/false/null. */
    static class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (peek() == '}') {
                    pos++;
                    return map;
                }
                do {
                    next();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next() == ',');
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = pos - 1;
            while (pos < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            switch (word) {
                case "null": return null;
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                default: return new BigDecimal(word);
            }
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            for (char c; (c = text.charAt(pos++)) != '"'; ) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if (c == 'n') {
                        c = '\n';
                    } else if (c == 't') {
                        c = '\t';
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        char next() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.charAt(pos++);
        }

        char peek() {
            char c = next();
            pos--;
            return c;
        }

        void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + (pos - 1));
            }
        }
    }
}

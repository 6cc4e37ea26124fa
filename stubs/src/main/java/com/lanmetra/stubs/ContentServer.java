package com.lanmetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the church's content server: serves the files of a folder on 127.0.0.1 as the real server serves
 * its feeds, and records every request it receives. In a served text file, {{base}} stands for this server's own
 * address, so that feeds can point at it, and {{md5:/path}} the MD5 of the file served at that path, as the server
 * states the hash of its cache manifest and items. A status set for a path answers that path instead of its file.
 * A JSON body asking for page N > 1 of a feed ({"items":{"page":N}}) is answered by the feed's page file, name-N.ext.
 * As the sign-in provider's site it redirects /auth/signin to /auth/done with a sap_token in the query, answers a
 * form POST to /auth/token with a Bearer token made from the sap_token or code it got, and answers a path protected
 * for a provider with 401 and the provider's headers unless the request carries a token it issued (a token it did
 * not issue is an invalid_token).
 */
public class ContentServer {

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    private final File root;
    private final HttpServer server;
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> protectedPaths = new ConcurrentHashMap<>();
    private final Set<String> issued = Collections.synchronizedSet(new HashSet<>());

    public ContentServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setStatus(String path, int status) {
        statuses.put(path, status);
    }

    /** Protects a path for a provider; a 401 names the provider and the providers the user may sign in with. */
    public void protect(String path, String providerId, String loginProviderIds) {
        protectedPaths.put(path, new String[]{providerId, loginProviderIds});
    }

    public void clearStatus(String path) {
        statuses.remove(path);
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] received;
        try (InputStream in = exchange.getRequestBody()) {
            received = in.readAllBytes();
        }
        requests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders(), new String(received, StandardCharsets.UTF_8)));

        Matcher page = Pattern.compile("\"page\":(\\d+)").matcher(new String(received, StandardCharsets.UTF_8));
        File file = new File(root, page.find() && !page.group(1).equals("1") ? path.replaceFirst("(\\.\\w+)$", "-" + page.group(1) + "$1") : path);
        Integer status = statuses.get(path);
        byte[] body = new byte[0];
        String[] provider = protectedPaths.get(path);
        if (path.equals("/auth/signin")) {
            status = 302;
            exchange.getResponseHeaders().set("Location", getBaseUrl() + "/auth/done?sap_token=sap-" + fields(exchange.getRequestURI().getRawQuery()).get("user"));
        } else if (path.equals("/auth/token") && method.equals("POST")) {
            status = 200;
            body = token(new String(received, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (provider != null && !issued.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            exchange.getResponseHeaders().set("sap_auth_provider_id", provider[0]);
            exchange.getResponseHeaders().set("sap_login_provider_ids", provider[1]);
            if (exchange.getRequestHeaders().containsKey("Authorization")) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            }
        }
        if (status == null && file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            status = 200;
            body = served(file);
            String type = contentType(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type);
        } else if (status == null) {
            status = 404;
        }
        boolean empty = method.equals("HEAD") || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The token endpoint's answer to a form with a sap_token or a code: a Bearer token issued for it. */
    private String token(String form) {
        Map<String, String> fields = fields(form);
        String sapToken = fields.containsKey("sap_token") ? fields.get("sap_token") : "sap-" + fields.get("code");
        String accessToken = "access-" + sapToken;
        issued.add("Bearer " + accessToken);
        return "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"sap_token\":\"" + sapToken + "\"}";
    }

    private static Map<String, String> fields(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : String.valueOf(form).split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return fields;
    }

    private byte[] served(File file) throws IOException {
        byte[] body = Files.readAllBytes(file.toPath());
        String type = contentType(file.getName());
        if (!type.startsWith("text") && !type.endsWith("json")) {
            return body;
        }
        String text = new String(body, StandardCharsets.UTF_8).replace("{{base}}", getBaseUrl());
        Matcher md5 = Pattern.compile("\\{\\{md5:([^}]+)}}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (md5.find()) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(served(new File(root, md5.group(1))));
                md5.appendReplacement(out, String.format("%032x", new BigInteger(1, digest)));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        return md5.appendTail(out).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json";
        }
        if (name.endsWith(".xml")) {
            return "text/xml";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return name.contains(".") ? "application/octet-stream" : "text/plain";
    }

    /** Runs the stand-in on its own: ContentServer <folder> [port]. */
    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("content server on " + server.getBaseUrl() + " serving " + args[0]);
    }
}

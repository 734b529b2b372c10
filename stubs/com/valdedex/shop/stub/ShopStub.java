/*
 * Stand-in for the shop's servers, which can't be had here: the distributor login API (api_worker/login.php,
 * accounts from stubs/accounts.csv) and the payment push server (WebSocket). POST /pay with uid and amount
 * records a payment and pushes it to that distributor's connections.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.valdedex.shop.stub.ShopStub -Dexec.classpathScope=test
 */
package com.valdedex.shop.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class ShopStub {
    private final Map<String, String[]> accounts = new HashMap<>(); // mobile -> mobile,password,uid,openid,cityid
    private final Map<WebSocket, Integer> distributors = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrderId = new AtomicInteger(10001);
    private final CountDownLatch pushStarted = new CountDownLatch(1);
    private final HttpServer http;
    private final WebSocketServer push;

    public ShopStub(int httpPort, int pushPort, Path accountsFile) throws IOException {
        List<String> lines = Files.readAllLines(accountsFile, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.trim().split(",");
            if (row.length == 5) accounts.put(row[0], row);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/api_worker/login.php", ex -> answer(ex, login(form(ex))));
        http.createContext("/pay", ex -> {
            Map<String, String> f = form(ex);
            int uid = Integer.parseInt(f.getOrDefault("uid", "0"));
            int orderid = pay(uid, Double.parseDouble(f.getOrDefault("amount", "0")));
            answer(ex, Map.of("code", 0, "orderid", orderid, "sent", online(uid)));
        });
        push = new WebSocketServer(new InetSocketAddress("127.0.0.1", pushPort)) {
            @Override public void onStart() { pushStarted.countDown(); }
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                distributors.remove(conn);
            }
            @Override public void onMessage(WebSocket conn, String message) {
                try {
                    JSONObject m = new JSONObject(message);
                    if ("auth".equals(m.optString("type")) && "distributor".equals(m.optString("role"))) {
                        distributors.put(conn, m.optInt("uid"));
                    }
                } catch (Exception ignored) { }
            }
            @Override public void onError(WebSocket conn, Exception ex) { }
        };
        push.setReuseAddr(true);
    }

    public void start() throws InterruptedException {
        http.start();
        push.start();
        pushStarted.await();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        push.stop();
    }

    public String loginUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api_worker/login.php"; }

    public String pushUrl() { return "ws://127.0.0.1:" + push.getPort(); }

    /** How many connections are authenticated as this distributor. */
    public int online(int uid) {
        return (int) distributors.values().stream().filter(u -> u == uid).count();
    }

    /** Records a payment to a distributor and pushes it to that distributor's connections; returns its order id. */
    public int pay(int uid, double amount) {
        int orderid = nextOrderId.getAndIncrement();
        String msg = new JSONObject(Map.of("type", "pay", "amount", amount, "orderid", orderid)).toString();
        distributors.forEach((conn, u) -> { if (u == uid) conn.send(msg); });
        return orderid;
    }

    private Map<String, Object> login(Map<String, String> f) {
        String mobile = f.getOrDefault("mobile", ""), password = f.getOrDefault("password", "");
        if (mobile.isEmpty() || password.isEmpty()) return failure(1, "手机号和密码不能为空");
        String[] a = accounts.get(mobile);
        if (a == null) return failure(2, "账号不存在");
        if (!a[1].equals(password)) return failure(3, "密码错误");
        return Map.of("code", 0, "sid", UUID.randomUUID().toString().replace("-", ""), "openid", a[3],
                "uid", Integer.parseInt(a[2]), "worker", Map.of("cityid", Integer.parseInt(a[4])));
    }

    private static Map<String, Object> failure(int code, String msg) {
        return Map.of("code", code, "msg", msg);
    }

    /** The query's and the urlencoded body's fields together. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> f = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static void answer(HttpExchange ex, Map<String, Object> json) throws IOException {
        byte[] out = new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : 8282;
        ShopStub stub = new ShopStub(httpPort, pushPort, Paths.get("stubs", "accounts.csv"));
        stub.start();
        System.out.println("login: " + stub.loginUrl());
        System.out.println("push:  " + stub.pushUrl());
        System.out.println("record a payment: curl -d uid=7 -d amount=12.5 http://127.0.0.1:" + httpPort + "/pay");
    }
}

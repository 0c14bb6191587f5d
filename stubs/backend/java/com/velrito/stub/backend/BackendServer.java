/*
 * Backend stand-in: one program on loopback that stands in for the app's backend (the HTTP API of
 * ApiService.kt with its ApiResponse envelope and the SZAPITool request packaging), the app
 * websocket (wss://), the upload router, the upload host and file downloads, and the SMS gateway
 * (codes are printed to this log), and the Janus video-room gateway (JanusServer, ws:// on the HTTP port + 4,
 * --janus-port N) with the teacher's side of a live lesson (TeacherApi). Data is kept in memory, seeded from a
 * small JSON file.
 *
 * Run: java -cp <classes>:gson-2.10.1.jar:Java-WebSocket-1.5.7.jar:slf4j-api.jar
 *        com.velrito.stub.backend.BackendServer [--port 8686] [--ws-port 8687] [--https-port N]
 *        [--ws-host localhost] [--data DIR] [--seed stubs/backend/data/seed.json]
 * In tests: BackendServer.start(options) ... BackendServer.stop().
 * Each area's endpoints are in one class (AccountApi, FamilyApi, CurriculumApi, DisplayApi, OtherApi, UploadApi).
 */
package com.velrito.stub.backend;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final class Options {
        /** HTTP port for the API, upload router, upload host and downloads (0: any free port). */
        public int port = 8686;
        /** wss:// port that /sync hands out (0: any free port). */
        public int wsPort = 8687;
        /** Optional https:// listener with the same routes (-1: none). */
        public int httpsPort = -1;
        /** Host name /sync gives for the socket; the certificate covers localhost and 127.0.0.1. */
        public String wsHost = "localhost";
        /** ws:// port of the Janus gateway stand-in (-1: the HTTP port + 4, where the app's setting points). */
        public int janusPort = -1;
        /** Folder for state.json, uploaded files and the key store (null: memory only, key store in a temp folder). */
        public Path dataDir;
        public Path seed = Path.of("stubs/backend/data/seed.json");
    }

    private static BackendServer current;

    final Options options;
    final Store store;
    final Tls tls;
    final SocketServer socket;
    final JanusServer janus;
    ChildApi child;
    final LoginApi login;
    public HomeApi home;
    public ChatApi chat;
    MomentApi moment;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private BackendServer(Options options) throws Exception {
        this.options = options;
        http = bind(options);
        try {
            store = new Store(options.seed, options.dataDir, baseUrl());
            if (options.dataDir != null) {
                tls = new Tls(options.dataDir);
            } else {
                Path temp = Files.createTempDirectory("witty-backend");
                tls = new Tls(temp);
                try (var files = Files.list(temp)) {
                    for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
                }
                Files.delete(temp);
            }
        } catch (Exception e) {
            http.stop(0);
            throw e;
        }
        socket = new SocketServer(options.wsPort, store, tls);
        janus = new JanusServer(options.janusPort >= 0 ? options.janusPort : port() + 4);
        Router router = new Router(store);
        new AccountApi(this).routes(router);
        new FamilyApi(this).routes(router);
        (login = new LoginApi(this)).routes(router);
        (home = new HomeApi(this)).routes(router);
        new MeApi(this).routes(router);
        (child = new ChildApi(this)).routes(router);
        new TeacherApi(this).routes(router);
        new CurriculumApi(this).routes(router);
        (moment = new MomentApi(this)).routes(router);
        (chat = new ChatApi(this)).routes(router);
        new DisplayApi(this).routes(router);
        new OtherApi(this).routes(router);
        new UploadApi(this).routes(router);
        http.createContext("/", router);
        http.createContext("/push/pull", chat::pull);
        http.setExecutor(executor);
        if (options.httpsPort >= 0) {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", options.httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls.context));
            https.createContext("/", router);
            https.setExecutor(executor);
        } else {
            https = null;
        }
    }

    /** Starts the stand-in (stopping one already running) and returns it. */
    public static synchronized BackendServer start(Options options) throws Exception {
        stop();
        BackendServer server = new BackendServer(options);
        server.socket.startAndWait();
        server.janus.startAndWait();
        server.http.start();
        if (server.https != null) server.https.start();
        current = server;
        System.out.println("[backend] listening on " + server.baseUrl() + ", socket wss://" + options.wsHost + ":"
                + server.wsPort() + ", janus ws://127.0.0.1:" + server.janus.getPort() + (server.https != null ? ", https port " + server.httpsPort() : ""));
        return server;
    }

    /** The HTTP listener; on any free port (0) one whose port + 4 is free too, for the Janus stand-in. */
    private static HttpServer bind(Options options) throws java.io.IOException {
        for (int i = 0; ; i++) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", options.port), 0);
            if (options.port != 0 || options.janusPort >= 0 || i == 20) return server;
            try (var probe = new java.net.ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress("127.0.0.1", server.getAddress().getPort() + 4));
                return server;
            } catch (java.io.IOException busy) {
                server.stop(0);
            }
        }
    }

    public static synchronized void stop() {
        if (current == null) return;
        BackendServer server = current;
        current = null;
        server.http.stop(0);
        if (server.https != null) server.https.stop(0);
        try {
            server.socket.stop(1000);
            server.janus.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.executor.shutdownNow();
        server.store.saveIfDirty();
    }

    public static synchronized BackendServer current() {
        return current;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return socket.getPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /** http://127.0.0.1:port: the value for StubProtocol.BACKEND_PROPERTY. */
    public String baseUrl() {
        return "http://" + address();
    }

    /** 127.0.0.1:port, as the upload router hands out the upload host. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** The last SMS code made for the phone (what the SMS gateway would have sent), or null. */
    public String smsCode(String phone) {
        synchronized (store) {
            Store.SmsCode code = store.smsCodes.get(phone);
            return code == null ? null : code.code();
        }
    }

    /** A one-tap sign-in code for the phone (what the carrier gateway's SDK would give the app). */
    public String quickCode(String phone) {
        return login.jcode(phone);
    }

    /** Queues a socket package (WSBodyContent JSON with its "id") for an account and tells its sockets. */
    public void deliver(String receiver, String packageId, String json) {
        synchronized (store) {
            socket.deliver(receiver, packageId, json);
            store.saveIfDirty();
        }
    }

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port" -> options.port = Integer.parseInt(value);
                case "--ws-port" -> options.wsPort = Integer.parseInt(value);
                case "--https-port" -> options.httpsPort = Integer.parseInt(value);
                case "--ws-host" -> options.wsHost = value;
                case "--janus-port" -> options.janusPort = Integer.parseInt(value);
                case "--data" -> options.dataDir = Path.of(value);
                case "--seed" -> options.seed = Path.of(value);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) throw new IllegalArgumentException("option without value: " + args[args.length - 1]);
        start(options);
        Runtime.getRuntime().addShutdownHook(new Thread(BackendServer::stop));
    }
}

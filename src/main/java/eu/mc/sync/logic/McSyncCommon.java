/*
 * Holds one WebSocket stream to the MC-Sync service and carries traffic both ways. init checks the
 * token and starts connect; a failed connect or a lost stream schedules a new connect after
 * RETRY_SECONDS on the single worker thread until shutdown sets stopped. Text frames from the
 * service are collected in StreamListener and handed to the worker, where handle parses them,
 * answer dispatches on the type, and a reply with the request's id is sent. Game events and
 * replies both go out through send and queue, which chain the sends on lastSend so only one runs
 * at a time and drop them while socket is null.
 */
package eu.mc.sync.logic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The shared core: the stream to the MC-Sync service, with the game's events and the answers to
 * the service's requests.
 */
public class McSyncCommon {

    /**
     * Used unless the platform's dev mode is on; stream() chooses between the two URIs on every
     * call.
     */
    private static final URI STREAM = URI.create("wss://api.mc-sync.eu/stream");
    private static final URI DEV_STREAM = URI.create("ws://localhost:8765/stream");
    private static final int RETRY_SECONDS = 10;
    /**
     * One limit for the stream's connect, every relayed HTTP request and the update download.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final PlatformAdapter platform;
    private final DiscordChatMutes mutes;
    /**
     * Shared by the WebSocket and the http and update requests.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /** Connects, retries and answers requests, one at a time, off the WebSocket's own thread. */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set only by init when a real token is configured; connect reads it for the Authorization
     * header.
     */
    private String token;
    /**
     * Non-null from onOpen until the stream closes, fails or is shut down; isStreamConnected and
     * queue read it without locking, hence volatile.
     */
    private volatile WebSocket socket;
    private volatile boolean stopped;

    /** A WebSocket takes one send at a time: each waits for the last. */
    private CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);

    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;
        this.mutes = new DiscordChatMutes(platform.muteStore());
    }

    public DiscordChatMutes mutes() {
        return mutes;
    }

    public boolean isStreamConnected() {
        return socket != null;
    }

    public void init() {
        String configured = platform.getApiToken();
        // Refuses a null, blank or placeholder token; no connect is started, so the stream stays
        // down and isStreamConnected reports false.
        if (configured == null || configured.trim().isEmpty() || "YOUR_API_TOKEN".equals(configured.trim())) {
            platform.logSevere("[MC-Sync] In der config.yml fehlt der API-Token (api.token). "
                    + "Keine Verbindung zum MC-Sync-Dienst.");
            return;
        }
        token = configured.trim();
        // Returns at once; the result of the connect arrives asynchronously and a failure leads to
        // retry.
        connect();
    }

    public void shutdown() {
        // Set before the worker stops so that a later failed connect or lost stream no longer
        // schedules a retry.
        stopped = true;
        worker.shutdownNow();
        try {
            // The close is queued behind any pending sends; waiting ends after 2 s, and a timeout
            // or failure, or a stream that is already gone, is ignored.
            queue(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown")).get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Closed already.
        }
        // Cleared so isStreamConnected reports false and later events are dropped by queue.
        socket = null;
    }

    public void onChat(ChatEvent event) {
        // For example player Finn writing hallo du gives
        // {"type":"chat","player":"Finn","message":"hallo du"}.
        send(event("chat", "player", event.getPlayer(), "message", event.getMessage()));
    }

    public void onDeath(PlayerDeathEvent event) {
        send(event("death", "player", event.getPlayer(), "message", event.getMessage()));
    }

    public void onJoin(String player) {
        send(event("join", "player", player));
    }

    public void onQuit(String player) {
        send(event("quit", "player", player));
    }

    public void onFlowCommand(String player, String command, String arguments) {
        send(event("flowCommand", "player", player, "command", command, "arguments", arguments));
    }

    /** Called from the log handler: nothing here may log. */
    public void onConsoleLine(String line) {
        // The socket is checked first so no event is built while disconnected; the live console
        // setting is asked for each line.
        if (socket != null && platform.isLiveConsoleEnabled()) {
            send(event("console", "line", line));
        }
    }

    /** {@code all} allows all, {@code whitelist} what the list names, anything else nothing. */
    private static boolean allows(String mode, String allowed, String name) {
        // && binds tighter than ||, so mode all alone suffices; in whitelist mode the list is
        // split on commas and compared trimmed and case-insensitively. For example mode whitelist,
        // allowed "list, op" and name OP give true; mode off gives false for any name, and a null
        // name never matches.
        return "all".equalsIgnoreCase(mode) || "whitelist".equalsIgnoreCase(mode) && allowed != null
                && Arrays.stream(allowed.split(",")).anyMatch(entry -> entry.trim().equalsIgnoreCase(name));
    }

    /** The service's stream, as dev.mode picks it. */
    private URI stream() {
        return platform.getDevMode() ? DEV_STREAM : STREAM;
    }

    private void connect() {
        URI uri = stream();
        // The token goes in a bearer header; a wrong token makes the handshake fail, which
        // whenComplete turns into a retry.
        http.newWebSocketBuilder()
                .header("Authorization", "Bearer " + token)
                .buildAsync(uri, new StreamListener())
                .whenComplete((ws, error) -> {
                    if (error != null) {
                        retry("Keine Verbindung zu " + uri + " (" + error.getCause() + ")");
                    }
                });
    }

    private void retry(String why) {
        if (!stopped) {
            platform.logInfo("[MC-Sync] " + why + ". Neuer Versuch in " + RETRY_SECONDS + " s.");
            // Scheduled on the worker so connects never run alongside request handling; after
            // shutdownNow the worker takes no new tasks.
            worker.schedule(this::connect, RETRY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private final class StreamListener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            // Sends are possible only from here on; events before the stream opens are dropped,
            // not buffered.
            socket = ws;
            platform.logInfo("[MC-Sync] Mit dem MC-Sync-Dienst verbunden.");
            // The listener receives nothing until it requests; each onText requests the next
            // message in turn.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // A message may arrive in several parts; they are collected until the last part.
            text.append(data);
            if (last) {
                String frame = text.toString();
                text.setLength(0);
                // The buffer is reset before the next message starts, and the answering runs on
                // the worker so the listener thread is never blocked by platform calls or HTTP
                // requests.
                worker.execute(() -> handle(frame));
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            lost(ws, "Verbindung getrennt (" + statusCode + ")");
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            lost(ws, "Verbindungsfehler: " + error);
        }

        private void lost(WebSocket ws, String why) {
            // Only clears the socket if the lost stream is still the current one, so a stale
            // listener cannot drop a newer connection.
            if (socket == ws) {
                socket = null;
            }
            retry(why);
        }
    }

    private void handle(String frame) {
        // Starts as an empty object so a frame that cannot be parsed still gets a failed reply,
        // whose id is then no value taken from the request.
        JsonObject request = new JsonObject();
        CommandOutcome outcome;
        try {
            request = JsonParser.parseString(frame).getAsJsonObject();
            outcome = answer(request);
        } catch (Exception e) {
            // Any exception thrown while parsing or answering becomes a failed outcome carrying
            // the exception's text.
            outcome = CommandOutcome.failed(e.toString());
        }
        JsonObject reply = event("reply");
        reply.add("id", request.get("id"));
        reply.addProperty("success", outcome.isSuccess());
        reply.addProperty("output", outcome.getOutput());
        send(reply);
    }

    private CommandOutcome answer(JsonObject request) throws Exception {
        String type = text(request, "type");
        // String.valueOf turns a missing type into the text null, which lands in default instead
        // of throwing in the switch.
        switch (String.valueOf(type)) {
            case "chat":
                platform.broadcast("\u00a79[Discord] \u00a7f" + text(request, "author") + "\u00a77: "
                        + text(request, "message"));
                return CommandOutcome.of(true);
            case "command":
                // For example "/op Gus" becomes "op Gus" with base op, which runs only when
                // commands.mode allows op; a missing command field throws here and handle turns
                // that into a failed reply.
                String command = text(request, "command").trim().replaceFirst("^/", "");
                String base = command.split(" ")[0];
                return allows(platform.getCommandMode(), platform.getAllowedCommands(), base)
                        ? platform.executeConsoleCommand(command)
                        : CommandOutcome.failed("commands.mode does not allow " + base + ".");
            case "catalogue":
                return orFailed(platform.commandCatalogue(text(request, "only")), "No command catalogue.");
            case "continuations":
                return orFailed(platform.commandContinuations(text(request, "typed")), "No command catalogue.");
            case "status":
                return CommandOutcome.of(true, platform.serverStatus());
            case "icon":
                return orFailed(platform.serverIcon(), "The server has no icon.");
            case "statistics":
                return CommandOutcome.of(true, platform.playerStatistics());
            case "player":
                List<String> lines = new ArrayList<>();
                // An empty map counts as the player not being online.
                platform.playerContext(text(request, "name")).forEach((key, value) -> lines.add(key + "=" + value));
                return lines.isEmpty() ? CommandOutcome.failed("The player is not online.")
                        : CommandOutcome.of(true, String.join("\n", lines));
            case "players":
                return CommandOutcome.of(true, String.join(",", platform.onlinePlayers()));
            case "whitelist":
                return CommandOutcome.of(true, String.join(",", platform.whitelistedPlayers()));
            case "flowCommands":
                List<String> names = new ArrayList<>();
                // A missing names array throws here, which handle reports as a failed reply.
                request.getAsJsonArray("names").forEach(name -> names.add(name.getAsString()));
                return CommandOutcome.of(platform.registerFlowCommands(names));
            case "http":
                return http(request);
            case "update":
                return update(text(request, "version"), text(request, "url"));
            default:
                return CommandOutcome.failed("Unknown request: " + type);
        }
    }

    private CommandOutcome http(JsonObject request) throws Exception {
        URI uri = URI.create(text(request, "url"));
        if (!allows(platform.getHttpMode(), platform.getAllowedHttpHosts(), uri.getHost())) {
            return CommandOutcome.failed("http.mode does not allow " + uri.getHost() + ".");
        }
        String method = text(request, "method");
        String body = text(request, "body");
        // The method defaults to GET and is upper-cased, so post becomes POST; without a body
        // field the request has no body.
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri).timeout(TIMEOUT)
                .method(method == null ? "GET" : method.toUpperCase(Locale.ROOT),
                        body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
        // Status codes below 400 count as success; the body is returned either way.
        return CommandOutcome.of(response.statusCode() < 400, response.body());
    }

    /** Into Bukkit's update folder beside this jar, applied at the next start. */
    private CommandOutcome update(String version, String url) throws Exception {
        // Objects.equals also matches when both versions are null, a missing version field with an
        // unknown build version, and then nothing is downloaded.
        if (Objects.equals(version, BuildInfo.get().getPluginVersion())) {
            return CommandOutcome.of(true, "Version " + version + " is already running.");
        }
        String mode = platform.getUpdateMode();
        if (!"install".equalsIgnoreCase(mode)) {
            platform.logInfo("[MC-Sync] Version " + version + " ist verfuegbar, wird aber nicht installiert "
                    + "(update.mode: " + mode + ").");
            return CommandOutcome.of(true, "Version " + version + " is available; update.mode does not install it.");
        }
        URI uri = URI.create(url);
        // The service's own stream host is always allowed; any other host needs http.mode to allow
        // it.
        if (!stream().getHost().equalsIgnoreCase(uri.getHost())
                && !allows(platform.getHttpMode(), platform.getAllowedHttpHosts(), uri.getHost())) {
            return CommandOutcome.failed("http.mode does not allow " + uri.getHost() + ".");
        }
        // The location of the jar holding this class; when classes run from a directory, isFile is
        // false.
        File jar = new File(McSyncCommon.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (!jar.isFile()) {
            return CommandOutcome.failed("Not running from a jar; nothing to update.");
        }
        HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(uri).timeout(TIMEOUT).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() >= 400) {
            return CommandOutcome.failed("Download failed: HTTP " + response.statusCode());
        }
        // For example a jar at plugins/MC-Sync.jar is written to plugins/update/MC-Sync.jar,
        // replacing any earlier download.
        File target = new File(jar.getParentFile(), "update/" + jar.getName());
        // The result of mkdirs is not checked; if the folder cannot be made, Files.write throws
        // and handle sends a failed reply.
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), response.body());
        return CommandOutcome.of(true, "Version " + version + " installed; it applies at the next start.");
    }

    private static CommandOutcome orFailed(String output, String reason) {
        // Only null counts as missing; an empty output is still a success.
        return output == null ? CommandOutcome.failed(reason) : CommandOutcome.of(true, output);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key or JSON null gives null; arrays or objects make getAsString throw.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject event(String type, String... fields) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        // The fields are name and value pairs, so event("join", "player", "Finn") adds one
        // property; an odd count throws.
        for (int i = 0; i < fields.length; i += 2) {
            event.addProperty(fields[i], fields[i + 1]);
        }
        return event;
    }

    private void send(JsonObject message) {
        // Serialised on the caller's thread before queueing, so the message may be changed
        // afterwards without effect.
        String json = message.toString();
        queue(ws -> ws.sendText(json, true));
    }

    /** While not connected, nothing is sent. */
    private synchronized CompletableFuture<?> queue(Function<WebSocket, CompletableFuture<WebSocket>> sending) {
        WebSocket ws = socket;
        if (ws != null) {
            // handle swallows the previous send's failure so one failed send cannot block every
            // later one; each send starts only after the one before finished, on the socket seen
            // at queue time, and synchronized keeps calls from the game thread, log handler and
            // worker in order.
            lastSend = lastSend.handle((done, error) -> null).thenCompose(ignored -> sending.apply(ws));
        }
        // While disconnected this is the previous tail of the chain, so callers waiting on it see
        // no new send.
        return lastSend;
    }
}

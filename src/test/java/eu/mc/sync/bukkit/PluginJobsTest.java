/*
 * Runs one server and one service for the whole class, started once in start, so tests share state
 * and each test that edits config.yml puts its values back at the end. Every log record's message
 * goes into log, and await consumes that queue or the service's frames until a line with all given
 * fragments turns up. Tests drive the server through console lines and the service through expect,
 * which broadcasts a JSON request with a new id and waits for the reply with that id. The last two
 * tests call CommandCatalogue and MainThread directly, without server or service.
 */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.logic.services.command.CommandCatalogue;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.stubs.StubServer;
import eu.mc.sync.stubs.StubService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job through the stand-ins' consoles, then the rules the jobs rest on.
 */
class PluginJobsTest {

    /**
     * Filled by the root-logger handler from start; console and restart clear it, and await
     * removes the lines it reads.
     */
    static final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    /**
     * Lines that the last await passed over; the live console test checks it for console frames.
     */
    static final List<String> skipped = new ArrayList<>();
    static File folder;
    static File config;
    static StubService service;
    static StubServer server;
    static Thread mainThread;
    static HttpServer http;
    /**
     * Raised for each request, so a reply is matched by "\"id\":N," where the trailing comma keeps
     * id 1 from matching id 12.
     */
    static int ids;

    @BeforeAll
    static void start() throws Exception {
        // Records the raw message without formatting, so fragments are matched against the
        // unformatted text.
        Logger.getLogger("").addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }
        });
        folder = Files.createTempDirectory("mcsync").toFile();
        config = new File(folder, "plugins/MC-Sync/config.yml");
        // Started before any server, expecting the token test-token.
        service("test-token");
        // Port 0 picks a free port; each request is answered with its method and body as
        // METHOD:body, for example POST with x=1 gives POST:x=1, and the update test saves that
        // text as the downloaded jar.
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            byte[] answer = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        // The first start finds no config and writes the default one, whose placeholder token
        // leaves the stream unconnected.
        restart();
        // Sets the test token and turns every "mode: false" line to true; the connection that
        // follows is expected to reach the service on port 8765, the port of the core's dev
        // stream.
        edit("YOUR_API_TOKEN", "test-token", "mode: false", "mode: true");
        restart();
        // Blocks until the core logs that it connected.
        await(log, "verbunden");
    }

    static void service(String token) throws Exception {
        if (service != null) {
            // The old service is stopped first so its port is free for the new one.
            service.stop(1000);
        }
        service = new StubService(8765, token);
        service.start();
    }

    /** What the new server's start logged. */
    static List<String> restart() throws Exception {
        if (server != null) {
            // Stops the running server through its console, and join waits until its run method
            // has returned.
            server.console("stop");
            mainThread.join();
        }
        // Cleared before the new server starts, so the returned copy holds only this start's
        // lines; lines logged after the copy stay in log for await.
        log.clear();
        server = new StubServer(folder);
        server.enable(PluginJobsTest.class.getClassLoader());
        mainThread = new Thread(server::run);
        mainThread.start();
        return new ArrayList<>(log);
    }

    static void console(String line) {
        // Both queues are cleared so a following await sees only what this line caused.
        log.clear();
        service.frames.clear();
        server.console(line);
    }

    /** Replaces each pair in config.yml, then {@code /mcsync reload}. */
    static void edit(String... pairs) throws Exception {
        String text = Files.readString(config.toPath());
        for (int i = 0; i < pairs.length; i += 2) {
            // String.replace changes every occurrence, so a pair must be specific enough; the HTTP
            // test adds the comment line that follows to change just one mode line.
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(config.toPath(), text);
        console("mcsync reload");
        // Waits for the reload confirmation so the next request sees the new settings.
        await(log, "neu gelesen");
    }

    /** The first line with all fragments; those passed over go to {@link #skipped}. */
    static String await(BlockingQueue<String> queue, String... fragments) throws InterruptedException {
        skipped.clear();
        // Waits up to 25 s for each line; a timeout ends the loop and fails with the lines passed
        // over, which are gone from the queue.
        for (String line = queue.poll(25, TimeUnit.SECONDS); line != null; line = queue.poll(25, TimeUnit.SECONDS)) {
            if (Arrays.stream(fragments).allMatch(line::contains)) {
                return line;
            }
            skipped.add(line);
        }
        throw new AssertionError("Nothing with " + Arrays.asList(fragments) + " after " + skipped);
    }

    /** Sends a request from the service; the reply's output. */
    static String expect(boolean success, String output, String type, Object... fields) throws InterruptedException {
        JsonObject request = new JsonObject();
        request.addProperty("type", type);
        request.addProperty("id", ++ids);
        for (int i = 0; i < fields.length; i += 2) {
            // Gson turns each value into JSON, so a List becomes an array, as flowCommands needs.
            request.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        service.broadcast(request.toString());
        JsonObject reply = JsonParser.parseString(await(service.frames, "\"reply\"", "\"id\":" + ids + ",")).getAsJsonObject();
        String answer = reply.get("output").getAsString();
        // The output need only contain the expected text, so an empty expected text accepts any
        // output.
        assertTrue(reply.get("success").getAsBoolean() == success && answer.contains(output), reply.toString());
        return answer;
    }

    static void awaitNoConnection() throws InterruptedException {
        // Up to 50 checks 100 ms apart, about 5 s, for the service to see the stream closed.
        for (int i = 0; i < 50 && !service.getConnections().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(service.getConnections().isEmpty());
    }

    @Test
    void firstStartWritesTheConfigAndStopClosesTheStream() throws Exception {
        String mine = Files.readString(config.toPath());
        config.delete();
        // The build is for 1.20.1, so 1.20.4 shares major.minor 1.20 and gives no version warning,
        // while 1.19.4 below does.
        System.setProperty("bukkit.version", "1.20.4-R0.1-SNAPSHOT");
        String started = restart().toString();
        assertTrue(Files.readString(config.toPath()).contains("token: YOUR_API_TOKEN"));
        assertTrue(started.contains("fehlt der API-Token") && started.contains("MC-Sync enabled")
                && !started.contains("gemacht"), started);
        // With the placeholder token the core never connects.
        awaitNoConnection();

        // Puts back the config saved at the start of the test.
        Files.writeString(config.toPath(), mine);
        System.setProperty("bukkit.version", "1.19.4-R0.1-SNAPSHOT");
        started = restart().toString();
        System.clearProperty("bukkit.version");
        assertTrue(started.contains("1.20.1 gemacht, der Server laeuft mit 1.19.4"), started);
        await(log, "verbunden");
        console("stop");
        await(log, "MC-Sync disabled");
        awaitNoConnection();
        // Restarts so the tests that follow find a connected server.
        restart();
        await(log, "verbunden");
    }

    @Test
    void mcsyncCommand() throws Exception {
        console("join Kim");
        server.console("as Kim mcsync status");
        // Before being made op, Kim's status request is refused with a message naming the
        // mcsync.admin permission.
        await(log, "[Kim]", "mcsync.admin");
        console("op Kim");
        server.console("as Kim mcsync status");
        await(log, "[Kim] Verbindung: verbunden");
        await(log, "update.mode: install");
        console("mcsync toggle");
        await(log, "nur im Spiel");
        console("mcsync foo");
        await(log, "/mcsync status | reload | toggle");
        console("tab Kim mcsync s");
        await(log, "Tab: [status]");
    }

    @Test
    void wrongTokenIsRefusedAndTheStreamComesBack() throws Exception {
        // A service expecting another token refuses the handshake; the core logs the failure and
        // retries every 10 s, within await's 25 s, until the right token is back.
        service("other");
        await(log, "Keine Verbindung", "WebSocketHandshakeException");
        console("mcsync status");
        await(log, "Verbindung: getrennt");
        service("test-token");
        await(log, "verbunden");
    }

    @Test
    void gameEventsReachTheService() throws Exception {
        console("join Finn");
        await(service.frames, "{\"type\":\"join\",\"player\":\"Finn\"}");
        console("chat Finn hallo du");
        await(service.frames, "\"chat\",\"player\":\"Finn\",\"message\":\"hallo du\"}");
        console("die Finn");
        await(service.frames, "\"death\",\"player\":\"Finn\",\"message\":\"Finn died\"}");
        console("quit Finn");
        await(service.frames, "\"quit\",\"player\":\"Finn\"}");
    }

    @Test
    void discordChatSkipsWhoToggledItOffAcrossRestarts() throws Exception {
        console("join Dora");
        server.console("as Dora mcsync toggle");
        await(log, "[Dora]", "Discord-Chat ist fuer dich aus");
        // The toggle writes mutes.txt in the plugin folder beside config.yml, and the restart
        // reads it back.
        assertEquals(List.of("Dora"), Files.readAllLines(new File(config.getParentFile(), "mutes.txt").toPath()));
        restart();
        await(log, "verbunden");
        console("join Dora");
        server.console("join Carla");
        // A Discord chat request is broadcast to Carla but not to Dora, who muted it before the
        // restart.
        expect(true, "", "chat", "author", "Eve", "message", "hi");
        assertTrue(log.contains("[Carla] [Discord] Eve: hi") && log.stream().noneMatch(line -> line.startsWith("[Dora]")), log.toString());
        server.console("as Dora mcsync toggle");
        await(log, "[Dora]", "Discord-Chat ist fuer dich an");
    }

    @Test
    void consoleCommandsFollowCommandsMode() throws Exception {
        // The configured whitelist allows list but not op, until commands.mode is switched to all.
        expect(true, "players online", "command", "command", "/list");
        expect(false, "does not allow op", "command", "command", "op Gus");
        edit("mode: whitelist", "mode: all");
        expect(true, "Made Gus a server operator", "command", "command", "op Gus");
        expect(false, "does not know", "command", "command", "nosuch");
        int[] runs = {0};
        // A command that throws on every run; the failed reply carries its message, and run 1
        // shows it ran once.
        server.getCommandMap().register("other", new Command("fail") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                throw new IllegalStateException("run " + ++runs[0]);
            }
        });
        expect(false, "run 1", "command", "command", "fail");
        edit("mode: all", "mode: whitelist");
    }

    @Test
    void catalogueAndContinuations() throws Exception {
        String mcsync = "cmd=mcsync [status|reload|toggle]";
        // The full catalogue is sorted; only and typed narrow it to the mcsync entry.
        expect(true, "cmd=list\n" + mcsync + "\ncmd=op <name>", "catalogue");
        assertEquals(mcsync, expect(true, "", "catalogue", "only", "mcsync"));
        assertEquals(mcsync, expect(true, "", "continuations", "typed", "mc"));
        expect(true, mcsync, "continuations", "typed", "/mcsync ");
    }

    @Test
    void serverAndPlayerInformation() throws Exception {
        console("join Hank");
        server.console("whitelist add Ivy");
        expect(true, "motd=A Minecraft Server\nversion=1.20.1\nplayers=", "status");
        expect(false, "no icon", "icon");
        Files.write(new File(folder, "server-icon.png").toPath(), new byte[] {1, 2, 3});
        // The bytes 1, 2 and 3 encode in base64 as AQID.
        expect(true, "data:image/png;base64,AQID", "icon");
        // A new player has played fewer than 1200 ticks, which divides down to 0 minutes.
        expect(true, "Hank=0", "statistics");
        expect(true, "world=world\ndimension=normal\nx=0\ny=64", "player", "name", "Hank");
        expect(false, "not online", "player", "name", "Nobody");
        expect(true, "Hank", "players");
        expect(true, "Ivy", "whitelist");
    }

    @Test
    void flowCommandsComeAndGo() throws Exception {
        // Registers vote and list; vote then reaches the service as a flowCommand, and the empty
        // list removes it while the server's own list keeps working.
        expect(true, "", "flowCommands", "names", List.of("vote", "list"));
        console("join Jack");
        server.console("as Jack vote a b");
        await(service.frames, "{\"type\":\"flowCommand\",\"player\":\"Jack\",\"command\":\"vote\",\"arguments\":\"a b\"}");
        await(log, "[Jack]", "Weitergegeben.");
        expect(true, "", "flowCommands", "names", List.of());
        console("as Jack vote");
        await(log, "[Jack] Unknown command");
        console("list");
        await(log, "players online");
        edit("enabled: true", "enabled: false");
        // With the setting switched to false, registering flow commands fails.
        expect(false, "", "flowCommands", "names", List.of("vote"));
        edit("enabled: false", "enabled: true");
    }

    @Test
    void liveConsoleFollowsConsoleLive() throws Exception {
        console("list");
        // With the live console on, the output of list reaches the service as a console frame.
        await(service.frames, "\"console\"", "players online");
        edit("live: true", "live: false");
        console("list");
        // The catalogue reply marks a point: awaiting it skips every frame before it, and none of
        // those may be a console frame.
        expect(true, "", "catalogue");
        assertFalse(skipped.toString().contains("\"console\""), skipped.toString());
        edit("live: false", "live: true");
    }

    @Test
    void httpRequestsFollowHttpMode() throws Exception {
        String path = ":" + http.getAddress().getPort() + "/flow";
        // Switches http.mode from off to whitelist and allows only localhost.
        edit("mode: \"off\"", "mode: whitelist", "allow: []", "allow: [localhost]");
        expect(true, "GET:", "http", "url", "http://localhost" + path);
        expect(true, "POST:x=1", "http", "method", "post", "url", "http://localhost" + path, "body", "x=1");
        expect(false, "does not allow 127.0.0.1", "http", "url", "http://127.0.0.1" + path);
        edit("mode: whitelist\n  # Hosts", "mode: \"off\"\n  # Hosts", "allow: [localhost]", "allow: []");
    }

    @Test
    void updatesAreInstalledOrOnlyLogged() throws Exception {
        // The test expects the running jar to sit in target, so the download goes to
        // target/update.
        File installed = new File("target/update/MC-Sync.jar");
        installed.delete();
        String url = "http://localhost:" + http.getAddress().getPort() + "/MC-Sync.jar";
        // 1.0.0 is the build's own version, so nothing is downloaded.
        expect(true, "already running", "update", "version", "1.0.0", "url", url);
        expect(false, "127.0.0.1", "update", "version", "9.9.9", "url", url.replace("localhost", "127.0.0.1"));
        assertFalse(installed.exists());
        expect(true, "installed", "update", "version", "9.9.9", "url", url);
        // The echo server answers a GET without body with GET:, which becomes the jar's content.
        assertEquals("GET:", Files.readString(installed.toPath()));
        edit("mode: install", "mode: notify");
        // With update.mode notify the new version is only logged, not downloaded.
        expect(true, "does not install", "update", "version", "9.9.10", "url", url);
        await(log, "9.9.10 ist verfuegbar");
        edit("mode: notify", "mode: install");
    }

    @Test
    void catalogueFormat() {
        // From c, /b and a with limit 2, the slash is dropped, a and b are kept and one entry is
        // counted as more.
        assertEquals("cmd=a\ncmd=b\nmore=1", CommandCatalogue.format(List.of("c", "/b", "a"), 2));
    }

    @Test
    void mainThreadFailures() {
        // Runnable::run runs the work at once on this thread, so its exception becomes a failed
        // outcome at once.
        CommandOutcome thrown = MainThread.call(Runnable::run, () -> {
            throw new IllegalStateException("boom");
        }, 1);
        // The scheduler itself throws, which the general catch turns into a failed outcome
        // carrying its message.
        CommandOutcome unscheduled = MainThread.call(task -> {
            throw new IllegalStateException("stopped");
        }, () -> CommandOutcome.of(true), 1);
        // The scheduler never runs the task, so the 1 s wait times out.
        CommandOutcome late = MainThread.call(task -> { }, () -> CommandOutcome.of(true), 1);
        assertFalse(thrown.isSuccess() || unscheduled.isSuccess() || late.isSuccess());
        assertTrue(thrown.getOutput().contains("boom") && unscheduled.getOutput().contains("stopped")
                && late.getOutput().contains("1 s"));
    }
}

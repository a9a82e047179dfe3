package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Hands what the server logs to the common core as live console lines, {@code [LEVEL] message}.
 *
 * <p>Nothing on this path may log, or it would feed itself.
 */
final class ConsoleForwarder extends StreamHandler {

    private final McSyncCommon common;

    private ConsoleForwarder(McSyncCommon common) {
        this.common = common;
        // Used only for formatMessage, which fills a record's parameters into its text; nothing is
        // written to a stream.
        setFormatter(new SimpleFormatter());
    }

    static ConsoleForwarder attach(McSyncCommon common) {
        ConsoleForwarder forwarder = new ConsoleForwarder(common);
        // On the root logger, so records from every logger passing to its parents arrive here.
        Logger.getLogger("").addHandler(forwarder);
        return forwarder;
    }

    /**
     * Until this runs, every record keeps reaching the core.
     */
    void detach() {
        Logger.getLogger("").removeHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        common.onConsoleLine("[" + record.getLevel().getName() + "] " + getFormatter().formatMessage(record));
    }
}

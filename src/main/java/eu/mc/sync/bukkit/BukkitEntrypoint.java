package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.VersionCheck;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitEntrypoint extends JavaPlugin
{
    private McSyncCommon common;
    private ConsoleForwarder consoleForwarder;

    @Override
    public void onEnable()
    {
        // Write the bundled config.yml on first start.
        saveDefaultConfig();

        warnIfBuiltForAnotherVersion();

        BukkitPlatformAdapter adapter = new BukkitPlatformAdapter(this);
        common = new McSyncCommon(adapter);
        // Both are attached before init(), because the adapter exists before the core that owns
        // the mutes and needs them in place once the core starts.
        adapter.setMutes(common.mutes());
        adapter.setFlowCommands(new BukkitFlowCommands(this, common));
        common.init();

        getServer().getPluginManager().registerEvents(new CoreListener(common), this);
        getServer().getPluginManager().registerEvents(BukkitCompat.createListener(common), this);

        registerCommand();
        consoleForwarder = ConsoleForwarder.attach(common);
        getLogger().info("MC-Sync enabled");
    }

    /**
     * Registers {@code /mcsync} with its executor and tab completer.
     *
     * <p>{@link #getCommand(String)} answers {@code null} when the plugin.yml does not declare the
     * command. The rest of the plugin works without it, so that is only logged as a warning.
     */
    private void registerCommand()
    {
        PluginCommand command = getCommand("mcsync");
        if (command == null)
        {
            getLogger().warning("MC-Sync: /mcsync steht nicht in der plugin.yml und wurde nicht "
                    + "registriert. Alles Uebrige laeuft.");
            return;
        }
        McSyncCommand executor = new McSyncCommand(this, common);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Logs a warning when this build does not match the server's Minecraft version, without
     * refusing to start.
     */
    private void warnIfBuiltForAnotherVersion()
    {
        String problem = VersionCheck.problem(BuildInfo.get(), serverMinecraftVersion());
        if (problem != null)
        {
            getLogger().warning(problem);
        }
    }

    /** {@code 1.20.1-R0.1-SNAPSHOT} becomes {@code 1.20.1}. {@code null} if the server says nothing. */
    private String serverMinecraftVersion()
    {
        String bukkitVersion = getServer().getBukkitVersion();
        if (bukkitVersion == null)
        {
            return null;
        }
        // Without a dash the version stays as it is: "1.20" remains "1.20".
        int dash = bukkitVersion.indexOf('-');
        return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    }

    @Override
    public void onDisable()
    {
        // Either field may still be null if onEnable stopped early. The forwarder is cleared so it
        // is detached only once.
        if (consoleForwarder != null)
        {
            consoleForwarder.detach();
            consoleForwarder = null;
        }
        if (common != null)
        {
            common.shutdown();
        }
        getLogger().info("MC-Sync disabled");
    }
}

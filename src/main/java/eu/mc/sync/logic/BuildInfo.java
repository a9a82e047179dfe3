package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This build's plugin version and the Minecraft version it was built against, from
 * {@code mcsync-build.properties}, which Maven fills in. Either is {@code null} when unknown.
 */
public final class BuildInfo {

    private final String pluginVersion;
    private final String minecraftVersion;

    private BuildInfo(String pluginVersion, String minecraftVersion) {
        this.pluginVersion = pluginVersion;
        this.minecraftVersion = minecraftVersion;
    }

    /**
     * Reads the resource on every call; with no resource, both versions are null.
     */
    public static BuildInfo get() {
        Properties properties = new Properties();
        // An absolute name, looked up at the classpath root rather than beside this class.
        try (InputStream in = BuildInfo.class.getResourceAsStream("/mcsync-build.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Unknown versions: nothing is compared.
        }
        // A key missing from the file gives null for that version alone.
        return new BuildInfo(properties.getProperty("plugin.version"), properties.getProperty("minecraft.version"));
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }
}

package eu.mc.sync.logic;

/**
 * Compares the Minecraft version of this build with the server's.
 */
public final class VersionCheck {

    private VersionCheck() {
    }

    /**
     * {@code null} when either version is unknown or both share major.minor (1.20.1 and 1.20.4
     * match); otherwise a warning naming both.
     */
    public static String problem(BuildInfo build, String serverVersion) {
        String built = build == null ? null : build.getMinecraftVersion();
        // Only major.minor counts: 1.19.4 against a 1.20.1 build warns.
        if (built == null || serverVersion == null || majorMinor(built).equals(majorMinor(serverVersion))) {
            return null;
        }
        return "[MC-Sync] Dieses Build ist fuer Minecraft " + built + " gemacht, der Server laeuft mit "
                + serverVersion + ". Es kann zu Fehlern kommen.";
    }

    private static String majorMinor(String version) {
        String[] parts = version.trim().split("\\.");
        // "1.20.4" gives "1.20"; a version with no dot stays whole.
        return parts.length < 2 ? parts[0] : parts[0] + "." + parts[1];
    }
}

// Bukkit API stand-in (stubs/).
package org.bukkit.scheduler;

/**
 * Bukkit's task has an id and cancel; this has no methods.
 */
public interface BukkitTask {
}

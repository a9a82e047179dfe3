// Bukkit API stand-in (stubs/).
package org.bukkit.event;

/**
 * Unlike Bukkit, no handler list or async flag.
 */
public abstract class Event {
}

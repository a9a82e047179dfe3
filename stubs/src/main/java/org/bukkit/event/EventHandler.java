// Bukkit API stand-in (stubs/).
package org.bukkit.event;

import java.lang.annotation.*;

/**
 * Unlike Bukkit, no priority or ignoreCancelled elements.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
}

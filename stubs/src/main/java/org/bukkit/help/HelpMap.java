// Bukkit API stand-in (stubs/).
package org.bukkit.help;

import java.util.*;

public interface HelpMap {
    Collection<HelpTopic> getHelpTopics();
}

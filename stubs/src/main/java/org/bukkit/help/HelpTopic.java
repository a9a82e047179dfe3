// Bukkit API stand-in (stubs/).
package org.bukkit.help;

import org.bukkit.command.*;

public abstract class HelpTopic {
    protected String name;
    protected String shortText;
    protected String fullText;

    public abstract boolean canSee(CommandSender player);

    public String getName() {
        return name;
    }

    public String getShortText() {
        return shortText;
    }

    public String getFullText(CommandSender forWho) {
        return shortText + "\n" + fullText;
    }
}

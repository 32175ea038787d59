/* Stand-in for the Bukkit server API: offers completions of a command's arguments; null offers the online players' names. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}

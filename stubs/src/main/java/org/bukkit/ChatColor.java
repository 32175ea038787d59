/* Stand-in for the Bukkit server API: the one colour the plug-ins name, and colour codes handed on to bungeecord-chat. */
package org.bukkit;

public enum ChatColor {
    RED;

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
    }

    @Override
    public String toString() {
        return net.md_5.bungee.api.ChatColor.valueOf(name()).toString();
    }
}

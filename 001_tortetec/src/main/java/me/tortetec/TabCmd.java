/*
 * Offers tab completions for the lightmeup command, suggesting the light types only for players
 * typing the first argument.
 */
package me.tortetec;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TabCmd implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if(cmd.getName().equalsIgnoreCase("lightmeup") && (sender instanceof Player)){
            // off, list, help and reload are handled by the command but not suggested here.
            if(args.length == 1){
                List<String> list = new ArrayList<String>();
                list.add("glowstone");
                list.add("vision");
                list.add("beacon");
                list.add("lantern");
                list.add("pumpkin");
                if(args.length == 2){
                    return null;
                }
                return list;
            }
        }
        // Returning null lets Bukkit fall back to its default completion of player names.
        return null;
    }
}

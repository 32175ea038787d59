/* Stand-in for the Bukkit server API: the server, and the console host around it. Run with
 * java -jar <this jar> <plug-in jar>...: it loads each plug-in as a server does, then reads console
 * lines from standard input until "stop" (README.md lists them). No network, no physics. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;

/**
 * Bukkit's Server is an interface that server software implements; this stub is a concrete class
 * that also loads plug-ins, reads console lines and keeps its own tick count.
 */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Long, List<Runnable>> tasks = new HashMap<>();
    private long currentTick;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        // Bukkit.setServer refuses a second server; here each new Server replaces the last one in
        // Bukkit.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        for (String plugin : args) {
            server.load(new File(plugin));
        }
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public void load(File plugin) throws Exception {
        pluginManager.loadPlugin(plugin, new File(folder, "plugins")).onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** Runs the task on the server tick that is delay ticks (at least one) from now. */
    public void schedule(Runnable task, long delay) {
        // Bukkit schedules through BukkitScheduler, not Server; here any delay below one still
        // waits one tick.
        tasks.computeIfAbsent(currentTick + Math.max(1, delay), tick -> new ArrayList<>()).add(task);
    }

    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                handle(line.trim());
            } catch (Exception e) {
                out.println("error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" +");
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(words[1], spawn(words.length > 2 ? words[2] : "world"), out);
                players.put(words[1], player);
                player.sendMessage("joined " + player.getLocation());
            }
            case "perm" -> player(words[1]).addPermission(words[2]);
            case "op" -> player(words[1]).setOp(true);
            case "move" -> {
                Player player = player(words[1]);
                Location to = new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                // A Bukkit server moves the player back when a listener cancels PlayerMoveEvent;
                // this stub moves the player whatever the listeners do.
                pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
                player.setLocation(to);
            }
            case "world" -> {
                Player player = player(words[1]);
                player.setLocation(spawn(words[2]));
                pluginManager.callEvent(new PlayerChangedWorldEvent(player));
            }
            case "setblock" -> world(words[1]).getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])).setType(Material.valueOf(words[5]));
            case "tick" -> {
                for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--) {
                    tasks.getOrDefault(++currentTick, List.of()).forEach(Runnable::run);
                    tasks.remove(currentTick);
                }
            }
            case "tab" -> {
                Player player = player(words[1]);
                PluginCommand found = command(words[2]);
                List<String> offered = found == null ? List.of() : found.tabComplete(player, words[2].substring(1), Arrays.copyOfRange(words, 3, words.length));
                if (offered == null) {
                    offered = players.values().stream().map(Player::getName).toList();
                }
                player.sendMessage("tab " + String.join(", ", offered));
            }
            default -> {
                CommandSender sender = line.startsWith("/") ? console : player(words[0]);
                String[] command = line.startsWith("/") ? words : Arrays.copyOfRange(words, 1, words.length);
                PluginCommand found = command.length > 0 ? command(command[0]) : null;
                if (found == null) {
                    sender.sendMessage("Unknown command.");
                } else {
                    found.execute(sender, command[0].substring(1), Arrays.copyOfRange(command, 1, command.length));
                }
            }
        }
    }

    private PluginCommand command(String word) {
        return word.startsWith("/") ? pluginManager.getCommand(word.substring(1)) : null;
    }

    private Player player(String name) {
        if (!players.containsKey(name)) {
            throw new IllegalArgumentException("no player " + name);
        }
        return players.get(name);
    }

    private World world(String name) {
        if (!worlds.containsKey(name)) {
            throw new IllegalArgumentException("no world " + name);
        }
        return worlds.get(name);
    }

    private Location spawn(String world) {
        Location spawn = new Location(world(world), 0.5, 0, 0.5);
        spawn.setY(world(world).getHighestBlockYAt(spawn) + 1);
        return spawn;
    }
}

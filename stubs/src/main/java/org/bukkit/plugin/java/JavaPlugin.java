/* Stand-in for the Bukkit server API: a plug-in, loaded from a jar or folder with a plugin.yml. It is set up
 * (name, data folder plugins/<name>/, commands) before the plug-in's own constructor runs. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements CommandExecutor {
    private static Map<String, Object> loadingDescription;
    private static URLClassLoader loadingClassLoader;
    private static File loadingFolder;

    private final Map<String, Object> description = loadingDescription;
    private final URLClassLoader classLoader = loadingClassLoader;
    private final File dataFolder = new File(loadingFolder, getName());
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    @SuppressWarnings("unchecked")
    public JavaPlugin() {
        dataFolder.mkdirs();
        // Here plugin.yml must have a commands section; Bukkit loads plug-ins without one.
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((name, values) -> {
            Map<String, Object> command = values == null ? Map.of() : values;
            PluginCommand pluginCommand = new PluginCommand(name, (String) command.get("usage"), this);
            commands.put(name.toLowerCase(), pluginCommand);
            // Aliases must be a list here; Bukkit's plugin.yml also takes a single string.
            for (Object alias : (List<Object>) command.getOrDefault("aliases", List.of())) {
                commands.put(String.valueOf(alias).toLowerCase(), pluginCommand);
            }
        });
    }

    /** Reads the plugin.yml of a jar or folder and creates its main class. */
    public static JavaPlugin load(File file, File pluginsFolder) throws Exception {
        loadingClassLoader = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        try (InputStream in = loadingClassLoader.findResource("plugin.yml").openStream()) {
            loadingDescription = new Yaml().load(in);
        }
        loadingFolder = pluginsFolder;
        return (JavaPlugin) loadingClassLoader.loadClass((String) loadingDescription.get("main")).getDeclaredConstructor().newInstance();
    }

    public void onEnable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public String getName() {
        return (String) description.get("name");
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try {
            config = new FileConfiguration(new File(dataFolder, "config.yml"), classLoader.findResource("config.yml"));
        } catch (IOException e) {
            // Read failures throw here; Bukkit's reloadConfig logs them instead.
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            // Save failures throw here; Bukkit's saveConfig logs them instead.
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the plug-in's own config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            try (InputStream in = classLoader.findResource("config.yml").openStream()) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

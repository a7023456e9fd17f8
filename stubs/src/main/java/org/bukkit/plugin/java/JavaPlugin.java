// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /** Called once by the stand-in server before onEnable; a real server does this in its loader. */
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** The command that plugin.yml declares under this name, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Only the data folder's file is read here. Bukkit's reloadConfig also sets the jar's
        // config.yml as defaults, so in this stub a missing key gives the caller's default.
        config = new FileConfiguration();
        try {
            config.load(configFile());
        } catch (IOException | RuntimeException exception) {
            logger.log(Level.SEVERE, "Cannot load " + configFile(), exception);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Cannot save " + configFile(), exception);
        }
    }

    /** Copies the jar's config.yml into the data folder unless a config.yml is there already. */
    public void saveDefaultConfig() {
        if (Files.exists(configFile())) {
            return;
        }
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // A jar without config.yml is only logged here, while Bukkit's saveResource throws
            // IllegalArgumentException.
            if (input == null) {
                throw new IOException("the jar holds no config.yml");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, configFile());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Cannot save the default config.yml", exception);
        }
    }

    private Path configFile() {
        return dataFolder.toPath().resolve("config.yml");
    }
}

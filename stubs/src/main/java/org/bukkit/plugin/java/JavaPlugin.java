// Stand-in for the Bukkit API: the base of a plug-in. Its data folder is plugins/NAME under the
// working directory, and its default config.yml is the one that lies beside its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private URL defaultConfig;
    private FileConfiguration config;

    /** Called by the server when it loads the plug-in from its plugin.yml. */
    public final void init(Server _server, PluginDescriptionFile _description, URL _pluginyml) throws IOException {
        server = _server;
        description = _description;
        defaultConfig = new URL(_pluginyml, "config.yml");
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public String getName() {
        return description.getName();
    }

    public File getDataFolder() {
        return new File("plugins", getName());
    }

    /** Copies the plug-in's own config.yml into its data folder, unless one is there. */
    public void saveDefaultConfig() {
        File f = new File(getDataFolder(), "config.yml");
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            try (InputStream in = defaultConfig.openStream()) {
                Files.copy(in, f.toPath());
            } catch (IOException e) {
                // A missing default config.yml gives UncheckedIOException in this stub. Bukkit
                // throws IllegalArgumentException.
                throw new UncheckedIOException("no default config.yml for " + getName(), e);
            }
        }
    }

    /** The settings of the data folder's config.yml, read once; empty when there is none. */
    public FileConfiguration getConfig() {
        if (config == null) {
            File f = new File(getDataFolder(), "config.yml");
            try (InputStream in = f.exists() ? new FileInputStream(f) : InputStream.nullInputStream()) {
                // Bukkit also sets the plug-in's own config.yml as defaults. This stub does not,
                // so keys missing from the data folder's file stay unset.
                config = new FileConfiguration(new Yaml().load(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Returning false makes the server send the command's usage. */
    public boolean onCommand(CommandSender _sender, Command _cmd, String _label, String[] _args) {
        return false;
    }
}

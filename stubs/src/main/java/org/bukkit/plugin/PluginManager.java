// Stand-in for the Bukkit API: finds the loaded plug-ins and hands events to their listeners.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    /** The loaded plug-in of that plugin.yml name, or null. */
    JavaPlugin getPlugin(String _name);

    void registerEvents(Listener _listener, JavaPlugin _plugin);

    void callEvent(Event _event);
}

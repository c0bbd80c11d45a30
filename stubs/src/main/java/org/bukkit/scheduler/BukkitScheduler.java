// Stand-in for the Bukkit API: runs a plug-in's tasks; times are in ticks of 50 ms.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs the task off the main thread after the delay, then every period; returns the task's id. */
    int scheduleAsyncRepeatingTask(JavaPlugin _plugin, Runnable _task, long _delay, long _period);
}

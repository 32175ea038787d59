/* Stand-in for the Bukkit server API: a task the server's scheduler runs once after a delay, or every period ticks until cancelled. */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    public void runTaskLater(JavaPlugin plugin, long delay) {
        runTaskTimer(plugin, delay, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(() -> {
            if (!cancelled) {
                run();
                if (!cancelled && period > 0) {
                    runTaskTimer(plugin, period, period);
                }
            }
        }, delay);
    }

    public void cancel() {
        cancelled = true;
    }
}

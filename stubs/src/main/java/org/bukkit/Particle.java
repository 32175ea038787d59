/* Stand-in for the Bukkit server API: the particles the plug-ins and their config.yml files name. */
package org.bukkit;

public enum Particle {
    END_ROD, PORTAL
}

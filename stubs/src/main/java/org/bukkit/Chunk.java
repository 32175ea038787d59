/* Stand-in for the Bukkit server API: a chunk of a world. The stand-in's worlds are whole everywhere, so loading always succeeds. */
package org.bukkit;

public class Chunk {
    public boolean load(boolean generate) {
        return true;
    }
}

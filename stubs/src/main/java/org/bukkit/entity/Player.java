// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    Location getLocation();

    /** Fires PlayerTeleportEvent; false, and no move, when a listener cancels it. */
    boolean teleport(Location location);

    void closeInventory();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}

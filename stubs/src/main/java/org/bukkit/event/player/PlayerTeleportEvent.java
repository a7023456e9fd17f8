// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Handlers of PlayerMoveEvent do not get it: each event class has its own handlers. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    public PlayerTeleportEvent(Player player, Location to) {
        super(player, to);
    }
}

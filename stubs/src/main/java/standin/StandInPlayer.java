// Stand-in for a game server's player (not a real one), made by StandInServer.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Represents a joined player as its name, UUID, place and online flag. Messages and titles are
 * printed through the server, and title timings are ignored. Moves and teleports pass through the
 * server's events before the new place is stored.
 */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private Location location;
    private boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /** An op has every permission, any other player none. */
    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + "] title: " + title + " | " + subtitle);
    }

    @Override
    public void closeInventory() {
        // The stand-in has no inventories.
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, to);
        server.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        moveTo(event.getTo());
        return true;
    }

    /** The player tries to walk or turn to the place. */
    void move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, to);
        server.callEvent(event);
        if (!event.isCancelled()) {
            moveTo(event.getTo());
        }
    }

    void quit() {
        online = false;
        server.print(name + " left");
    }

    private void moveTo(Location to) {
        location = to;
        server.print(name + " -> " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ()
                + " " + to.getYaw() + " " + to.getPitch());
    }
}

/*
 * Keeps checked players in place and hands each join to CheckManager. On a move, whatever
 * freezeCorrection returns replaces the destination. A teleport of a checked player is cancelled
 * unless the manager has marked it as bypassed. After either correction the player is queued with
 * the manager for a further correction.
 */
package ru.elmemex;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Удерживает проверяемых в точке проверки и восстанавливает проверку при входе. */
final class CheckListener implements Listener {
    private final CheckManager manager;

    CheckListener(ElmeMexPlugin plugin, CheckManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        manager.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location lock = manager.freezeCorrection(event.getPlayer(), event.getTo());
        // A null lock means the move goes ahead unchanged.
        if (lock != null) {
            event.setTo(lock);
            manager.queueFreezeCorrection(event.getPlayer());
        }
    }

    // Телепорты самого плагина проходят: их отмечает isTeleportBypassed.
    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (manager.isChecked(player.getUniqueId()) && !manager.isTeleportBypassed(player.getUniqueId())) {
            event.setCancelled(true);
            manager.queueFreezeCorrection(player);
        }
    }
}

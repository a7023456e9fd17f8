/*
 * Handles /ss. The setpoint and reload keywords each need their own extra permission. Any other
 * use starts a check: one argument gives Discord mode, and "an <name>" gives AnyDesk mode. Each
 * StartResult is reported to the sender through configured admin messages. Tab completion offers
 * the keywords the sender may use plus the names of online players.
 */
package ru.elmemex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Основная команда проверки. */
final class SSCommand implements CommandExecutor, TabCompleter {
    private final ElmeMexPlugin plugin;
    private final CheckManager manager;

    SSCommand(ElmeMexPlugin plugin, CheckManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The base permission is needed for every form, including setpoint and reload.
        if (!sender.hasPermission("elmemex.ss")) {
            manager.sendAdminMessage(sender, "no-permission", "", sender.getName());
            return true;
        }

        // Keywords are checked before names, so a player literally named setpoint or reload cannot
        // be checked with the one-argument form.
        if (args.length == 1 && args[0].equalsIgnoreCase("setpoint")) {
            if (!sender.hasPermission("elmemex.setpoint")) {
                manager.sendAdminMessage(sender, "no-permission", "", sender.getName());
                return true;
            }
            // The point is taken from the sender's own position, so console cannot use setpoint.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Text.color("&cЭту команду можно выполнить только от имени игрока."));
                return true;
            }
            manager.setCheckLocation(player.getLocation());
            manager.sendAdminMessage(sender, "setpoint", player.getName(), sender.getName());
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("elmemex.reload")) {
                manager.sendAdminMessage(sender, "no-permission", "", sender.getName());
                return true;
            }
            // Since CheckManager reads config on each call, reloaded settings and the check point
            // apply immediately. Stored sessions are not affected.
            plugin.reloadConfig();
            manager.sendAdminMessage(sender, "reloaded", "", sender.getName());
            return true;
        }

        CheckMode mode;
        String targetName;
        // Examples: "/ss Steve" gives DISCORD and Steve. "/ss an Steve" gives ANYDESK and Steve.
        // "/ss an" alone has one argument, so it gives DISCORD with the target name "an".
        if (args.length == 1) {
            mode = CheckMode.DISCORD;
            targetName = args[0];
        } else if (args.length == 2 && args[0].equalsIgnoreCase("an")) {
            mode = CheckMode.ANYDESK;
            targetName = args[1];
        } else {
            manager.sendAdminMessage(sender, "usage-ss", "", sender.getName());
            return true;
        }

        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            manager.sendAdminMessage(sender, "player-not-found", targetName, sender.getName());
            return true;
        }
        // Only player senders are compared with the target. Console skips this check.
        if (sender instanceof Player staffPlayer && staffPlayer.getUniqueId().equals(target.getUniqueId())) {
            manager.sendAdminMessage(sender, "cannot-check-yourself", target.getName(), sender.getName());
            return true;
        }

        // The sender's name becomes the staff placeholder in the messages shown to the target.
        CheckManager.StartResult result = manager.start(target, mode, sender.getName());
        switch (result) {
            case STARTED -> manager.sendAdminMessage(sender,
                    mode == CheckMode.ANYDESK ? "started-anydesk" : "started-discord",
                    target.getName(), sender.getName());
            case MODE_CHANGED -> manager.sendAdminMessage(sender, "mode-changed", target.getName(), sender.getName());
            case INVALID_LOCATION -> manager.sendAdminMessage(sender, "invalid-check-location", target.getName(), sender.getName());
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> suggestions = new ArrayList<>();
        // "an" is offered to anyone. setpoint and reload are offered only to senders who hold
        // their permissions.
        if (args.length == 1) {
            addIfStarts(suggestions, "an", args[0]);
            if (sender.hasPermission("elmemex.setpoint")) {
                addIfStarts(suggestions, "setpoint", args[0]);
            }
            if (sender.hasPermission("elmemex.reload")) {
                addIfStarts(suggestions, "reload", args[0]);
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                addIfStarts(suggestions, player.getName(), args[0]);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("an")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                addIfStarts(suggestions, player.getName(), args[1]);
            }
        }
        return suggestions;
    }

    /**
     * The prefix match ignores case, and an empty prefix matches every value.
     */
    static void addIfStarts(List<String> target, String value, String prefix) {
        if (value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
            target.add(value);
        }
    }
}

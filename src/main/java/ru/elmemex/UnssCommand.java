/*
 * Handles /unss and its tab completion. After the permission check and a check for exactly one
 * argument, it asks CheckManager.release to free the named player. Each release outcome maps to an
 * admin message key, which is sent back with the name as typed. Completion offers names from the
 * manager's active list that start with the typed prefix.
 */
package ru.elmemex;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** Снимает игрока с проверки, в том числе оффлайн. */
final class UnssCommand implements CommandExecutor, TabCompleter {
    private final CheckManager manager;

    UnssCommand(ElmeMexPlugin plugin, CheckManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("elmemex.unss")) {
            manager.sendAdminMessage(sender, "no-permission", "", sender.getName());
            return true;
        }
        // Both no arguments and two or more arguments give the usage text.
        if (args.length != 1) {
            manager.sendAdminMessage(sender, "usage-unss", "", sender.getName());
            return true;
        }
        String key = switch (manager.release(args[0], sender.getName())) {
            case RELEASED_ONLINE -> "released-online";
            case RELEASED_OFFLINE -> "released-offline";
            case NOT_CHECKED -> "not-checked";
            case INVALID_ORIGINAL_LOCATION -> "invalid-original-location";
        };
        // The name is echoed as typed, so /unss alex reports "alex" even when the player is Alex.
        manager.sendAdminMessage(sender, key, args[0], sender.getName());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> suggestions = new ArrayList<>();
        if (args.length == 1) {
            for (String name : manager.activeNames()) {
                SSCommand.addIfStarts(suggestions, name, args[0]);
            }
        }
        return suggestions;
    }
}

/*
 * Static helpers that turn '&' colour codes into server codes and fill {player} and {staff} into
 * config texts.
 */
package ru.elmemex;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** Цвета и подстановка имён в тексты из конфига. */
final class Text {
    private Text() {
    }

    static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    static String replace(String text, String playerName, String staffName) {
        // Names are inserted before colouring, so an '&' code inside a name is translated as well.
        return color(text.replace("{player}", playerName).replace("{staff}", staffName));
    }

    static void sendLines(Player player, List<String> lines, String playerName, String staffName) {
        for (String line : lines) {
            player.sendMessage(replace(line, playerName, staffName));
        }
    }
}

package ru.elmemex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import standin.StandInServer;

/** Кормит строки серверу-заглушке, который включил плагин по plugin.yml, как его консольная программа. */
final class Console {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;
    private final Path config;

    Console(Path folder) throws IOException {
        server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(Console.class.getClassLoader());
        config = folder.resolve("plugins/ElmeMex/config.yml");
    }

    /** Вывод только этих строк. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Текст из config.yml плагина, как его видит игрок, без цветов; ключ обязан быть. */
    String text(String path, String player) throws IOException {
        return plain(read().getString(path, null), player);
    }

    private static String plain(String configured, String player) {
        return ChatColor.stripColor(Text.replace(configured, player, "CONSOLE"));
    }

    /** Заголовок и строки чата раздела messages.SECTION, как их печатает сервер для игрока. */
    String screen(String section, String player) throws IOException {
        StringBuilder expected = new StringBuilder("[" + player + "] title: " + text("messages." + section + ".title", player)
                + " | " + text("messages." + section + ".subtitle", player));
        for (String line : read().getStringList("messages." + section + ".chat")) {
            expected.append("\n[" + player + "] ").append(plain(line, player));
        }
        return expected.toString();
    }

    String admin(String key, String player) throws IOException {
        return text("messages.admin." + key, player);
    }

    FileConfiguration read() throws IOException {
        FileConfiguration loaded = new FileConfiguration();
        loaded.load(config);
        return loaded;
    }

    /** Меняет config.yml на диске и перечитывает его через /ss reload; возвращает ответ команды. */
    String set(String path, Object value) throws IOException {
        FileConfiguration changed = read();
        changed.set(path, value);
        changed.save(config);
        return run("/ss reload");
    }
}

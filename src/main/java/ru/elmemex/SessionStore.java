/*
 * Stores active sessions and pending returns in a flat Properties file. Comma-separated UUID lists
 * sit under active.ids and pending.ids, followed by per-UUID keys for the name, the mode and the
 * location fields. save rewrites the whole file through a temporary file and a move, and load
 * rebuilds both maps from it. I/O failures are logged, not thrown to callers.
 */
package ru.elmemex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Хранит состояния проверок в файле properties. Ключи строятся из UUID игроков.
 */
final class SessionStore {
    private final Path file;
    private final Logger logger;

    SessionStore(Path file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    LoadedState load() {
        Map<UUID, CheckSession> active = new HashMap<>();
        Map<UUID, PendingReturn> pending = new HashMap<>();
        // With no file yet, both maps start empty.
        if (!Files.exists(file)) {
            return new LoadedState(active, pending);
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
            for (UUID id : parseIds(properties.getProperty("active.ids", ""))) {
                // Keys look like active.<uuid>.name and active.<uuid>.original.x. Pending entries
                // use pending.<uuid>.location. instead.
                String base = "active." + id + ".";
                // A missing name falls back to the UUID string, and a missing mode falls back to
                // DISCORD. An unknown mode name makes valueOf throw.
                String name = properties.getProperty(base + "name", id.toString());
                CheckMode mode = CheckMode.valueOf(properties.getProperty(base + "mode", CheckMode.DISCORD.name()));
                StoredLocation original = readLocation(properties, base + "original.");
                active.put(id, new CheckSession(id, name, mode, original));
            }
            for (UUID id : parseIds(properties.getProperty("pending.ids", ""))) {
                String base = "pending." + id + ".";
                String name = properties.getProperty(base + "name", id.toString());
                StoredLocation stored = readLocation(properties, base + "location.");
                pending.put(id, new PendingReturn(name, stored));
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Не удалось загрузить sessions.properties", exception);
        }
        return new LoadedState(active, pending);
    }

    void save(Map<UUID, CheckSession> active, Map<UUID, PendingReturn> pending) {
        try {
            // Creates the data folder if it does not exist yet, so the first save can succeed.
            Files.createDirectories(file.getParent());
            Properties properties = new Properties();
            // IDs are written in the map's iteration order. The order carries no meaning on load.
            properties.setProperty("active.ids", joinIds(active.keySet()));
            for (CheckSession session : active.values()) {
                String base = "active." + session.playerId() + ".";
                properties.setProperty(base + "name", session.lastName());
                properties.setProperty(base + "mode", session.mode().name());
                writeLocation(properties, base + "original.", session.originalLocation());
            }
            properties.setProperty("pending.ids", joinIds(pending.keySet()));
            for (Map.Entry<UUID, PendingReturn> entry : pending.entrySet()) {
                String base = "pending." + entry.getKey() + ".";
                properties.setProperty(base + "name", entry.getValue().lastName());
                writeLocation(properties, base + "location.", entry.getValue().location());
            }

            // The temporary file is written next to the target, so the move stays on the same file
            // system.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "ElmeMex persistent sessions");
            }
            try {
                // Readers see either the old file or the new one. If the atomic move throws an
                // IOException, a plain replacing move is used instead.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Не удалось сохранить sessions.properties", exception);
        }
    }

    /**
     * A missing coordinate key reaches the parser as null and throws, which load catches. A
     * missing world key gives a null world name.
     */
    private static StoredLocation readLocation(Properties properties, String base) {
        return new StoredLocation(
                properties.getProperty(base + "world"),
                Double.parseDouble(properties.getProperty(base + "x")),
                Double.parseDouble(properties.getProperty(base + "y")),
                Double.parseDouble(properties.getProperty(base + "z")),
                Float.parseFloat(properties.getProperty(base + "yaw")),
                Float.parseFloat(properties.getProperty(base + "pitch"))
        );
    }

    private static void writeLocation(Properties properties, String base, StoredLocation location) {
        properties.setProperty(base + "world", location.world());
        // Double.toString and Float.toString values read back to the same numbers through
        // parseDouble and parseFloat.
        properties.setProperty(base + "x", Double.toString(location.x()));
        properties.setProperty(base + "y", Double.toString(location.y()));
        properties.setProperty(base + "z", Double.toString(location.z()));
        properties.setProperty(base + "yaw", Float.toString(location.yaw()));
        properties.setProperty(base + "pitch", Float.toString(location.pitch()));
    }

    /**
     * Parts are trimmed and blank parts are skipped. Example: "a, ,b" yields two IDs. A malformed
     * part makes UUID.fromString throw.
     */
    private static List<UUID> parseIds(String value) {
        List<UUID> ids = new ArrayList<>();
        if (value.isBlank()) {
            return ids;
        }
        for (String part : value.split(",")) {
            if (!part.isBlank()) {
                ids.add(UUID.fromString(part.trim()));
            }
        }
        return ids;
    }

    /**
     * An empty set gives a blank value, which parseIds reads back as no IDs.
     */
    private static String joinIds(Iterable<UUID> ids) {
        StringBuilder builder = new StringBuilder();
        for (UUID id : ids) {
            if (!builder.isEmpty()) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * Holds the two maps built by load. CheckManager copies them into its own maps.
     */
    record LoadedState(Map<UUID, CheckSession> active, Map<UUID, PendingReturn> pending) {
    }

    /**
     * Holds what an offline release needs: the player's last name and the location to return them
     * to on their next join.
     */
    record PendingReturn(String lastName, StoredLocation location) {
    }
}

/*
 * Tracks players under check and players waiting to be returned after release. Both maps live in
 * memory and are written to sessions.properties through SessionStore after each change. start
 * moves a target to the configured check point and remembers where they stood. release either
 * sends an online player back or queues a pending return, which handleJoin applies on the next
 * login. tick runs every server tick to pull checked players back to the lock point and repeat the
 * title. Plugin-made teleports put the player in teleportBypass only while player.teleport runs,
 * so isTeleportBypassed reports true for the plugin's own moves.
 */
package ru.elmemex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Хранит и изменяет состояние проверок.
 *
 * <p>Записи active нельзя удалять после выхода игрока: именно они позволяют заморозить его при входе.
 * pendingReturns появляется только после /unss, когда проверяемый был оффлайн, и исчезает после успешного
 * возврата.
 */
final class CheckManager {
    private final ElmeMexPlugin plugin;
    private final SessionStore store;
    /**
     * Keyed by player UUID, so a repeated /ss on the same player replaces the entry instead of
     * adding a second one.
     */
    private final Map<UUID, CheckSession> active = new HashMap<>();
    /**
     * start and release each remove a UUID from one map when they put it into the other, so a
     * player is not both checked and waiting for a return.
     */
    private final Map<UUID, SessionStore.PendingReturn> pendingReturns = new HashMap<>();

    // Телепорты, вызванные плагином, не должны вновь запускать немедленное "восстановление".
    private final Set<UUID> teleportBypass = ConcurrentHashMap.newKeySet();
    // Игроки, для которых отложенное исправление позиции уже запланировано.
    private final Set<UUID> queuedFreezeCorrections = ConcurrentHashMap.newKeySet();

    /**
     * State is loaded once here, so sessions survive a restart. The store file sits in the plugin
     * data folder.
     */
    CheckManager(ElmeMexPlugin plugin) {
        this.plugin = plugin;
        this.store = new SessionStore(plugin.getDataFolder().toPath().resolve("sessions.properties"), plugin.getLogger());
        // If loading fails partway, the maps start with whatever entries were parsed before the
        // failure.
        SessionStore.LoadedState loaded = store.load();
        active.putAll(loaded.active());
        pendingReturns.putAll(loaded.pending());
    }

    boolean isChecked(UUID uuid) {
        return active.containsKey(uuid);
    }

    boolean isTeleportBypassed(UUID uuid) {
        return teleportBypass.contains(uuid);
    }

    CheckSession getSession(UUID uuid) {
        return active.get(uuid);
    }

    /**
     * Includes offline sessions too, since entries stay in active until /unss. Names are sorted
     * case-insensitively for display.
     */
    List<String> activeNames() {
        List<String> names = new ArrayList<>();
        for (CheckSession session : active.values()) {
            names.add(session.lastName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Returns INVALID_LOCATION without changing any state when the configured world is not loaded.
     * Example: a player already checked in DISCORD mode gets /ss an, so modeChanged is true and
     * MODE_CHANGED is returned, while the original return point is kept.
     */
    StartResult start(Player target, CheckMode mode, String staffName) {
        Location point = configuredCheckLocation();
        if (point == null) {
            return StartResult.INVALID_LOCATION;
        }

        UUID id = target.getUniqueId();
        CheckSession existing = active.get(id);
        boolean modeChanged = existing != null && existing.mode() != mode;
        CheckSession session;
        if (existing == null) {
            // Оригинальная точка сохраняется только при первом запуске проверки.
            // Повторная команда не подменяет точку возврата.
            session = new CheckSession(id, target.getName(), mode, StoredLocation.from(target.getLocation()));
        } else {
            // withMode keeps the first stored original location and only refreshes the mode and
            // name.
            session = existing.withMode(mode, target.getName());
        }
        active.put(id, session);
        // Starting a check cancels any pending return, so a later join does not teleport the
        // player out of the check.
        pendingReturns.remove(id);
        // State is saved before any teleport or message reaches the player.
        save();

        teleport(target, point);
        target.closeInventory();
        showCheckScreen(target, session, staffName, true);
        return modeChanged ? StartResult.MODE_CHANGED : StartResult.STARTED;
    }

    /**
     * Finds the session by its stored last name, so it also works for players who are offline. The
     * session is removed from active first, and there are three outcomes: online return, queued
     * offline return, or a restored session when the return world is missing.
     */
    ReleaseResult release(String typedName, String staffName) {
        CheckSession session = findSessionByName(typedName);
        if (session == null) {
            return ReleaseResult.NOT_CHECKED;
        }

        // Removing the session before teleporting means freezeCorrection no longer treats the
        // player as checked while they are moved back.
        active.remove(session.playerId());
        Player online = Bukkit.getPlayer(session.playerId());
        if (online != null && online.isOnline()) {
            Location original = session.originalLocation().resolve();
            if (original == null) {
                // Проверка остаётся активной, пока точка возврата недоступна.
                active.put(session.playerId(), session);
                save();
                return ReleaseResult.INVALID_ORIGINAL_LOCATION;
            }
            teleport(online, original);
            showReleased(online, staffName);
            save();
            return ReleaseResult.RELEASED_ONLINE;
        }

        // Оффлайн-игрок вернётся на исходную точку при следующем входе.
        pendingReturns.put(session.playerId(), new SessionStore.PendingReturn(session.lastName(), session.originalLocation()));
        // This save writes the session as gone from active and present in pending.
        save();
        return ReleaseResult.RELEASED_OFFLINE;
    }

    /** Восстанавливает состояние игрока при входе: возврат после /unss или продолжение проверки. */
    void handleJoin(Player player) {
        UUID id = player.getUniqueId();
        // A pending return takes priority. When one exists, the method returns without looking at
        // active.
        SessionStore.PendingReturn pending = pendingReturns.remove(id);
        if (pending != null) {
            // The removal is saved right away. The scheduled task puts the entry back and saves
            // again if the return cannot happen.
            save();
            // Runs on a later server tick and checks isOnline again, because the player may leave
            // before the task runs.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Location original = pending.location().resolve();
                if (original != null && player.isOnline()) {
                    teleport(player, original);
                    // There is no command issuer at join, so the staff name placeholder is empty.
                    showReleased(player, "");
                } else {
                    // Мир мог временно не загрузиться. Оставляем запись и пробуем при следующем входе.
                    pendingReturns.put(id, pending);
                    save();
                }
            });
            return;
        }

        CheckSession session = active.get(id);
        if (session != null) {
            // The stored name is refreshed because findSessionByName matches on lastName, so /unss
            // keeps working after a rename.
            CheckSession updated = new CheckSession(id, player.getName(), session.mode(), session.originalLocation());
            active.put(id, updated);
            save();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Location point = configuredCheckLocation();
                // If the check world is not loaded, the player stays where they joined.
                // lockedLocation also returns null in that case, so tick does not move them
                // either.
                if (point != null && player.isOnline()) {
                    teleport(player, point);
                    player.closeInventory();
                    showCheckScreen(player, updated, "", true);
                }
            });
        }
    }

    /** При /reload игроки уже онлайн, поэтому join-событие для них не повторяется. */
    void restoreLoadedOnlinePlayers() {
        // Each online player goes through the same path as a real join, including pending returns.
        for (Player player : Bukkit.getOnlinePlayers()) {
            handleJoin(player);
        }
    }

    /** Вызывается каждый тик: удерживает проверяемых игроков и периодически повторяет заголовок. */
    void tick() {
        long tick = plugin.getCurrentTickCounter();
        // The interval has a floor of 10 ticks. With the default 40, the title is resent on every
        // tick whose counter is divisible by 40.
        int interval = Math.max(10, plugin.getConfig().getInt("settings.title-repeat-ticks", 40));
        boolean hardFreeze = plugin.getConfig().getBoolean("settings.hard-freeze", true);

        // Iterates over a snapshot, so changes to active made while handling a player do not
        // affect this loop.
        for (CheckSession session : List.copyOf(active.values())) {
            Player player = Bukkit.getPlayer(session.playerId());
            if (player == null || !player.isOnline()) {
                continue; // Запись хранится до /unss или входа игрока.
            }

            if (hardFreeze) {
                forceFreeze(player);
            }
            if (tick % interval == 0) {
                // sendChat is false here, so only the title repeats and the chat instructions are
                // sent just once per start or join.
                showCheckScreen(player, session, "", false);
            }
        }
    }

    /**
     * Возвращает точку с настроенной позицией и/или направлением.
     * Если мир точки не загружен, возвращает null.
     */
    Location lockedLocation(Player player, boolean lockPosition, boolean lockRotation) {
        Location configured = configuredCheckLocation();
        if (configured == null) {
            return null;
        }
        Location current = player.getLocation();
        World world = lockPosition ? configured.getWorld() : current.getWorld();
        double x = lockPosition ? configured.getX() : current.getX();
        double y = lockPosition ? configured.getY() : current.getY();
        double z = lockPosition ? configured.getZ() : current.getZ();
        float yaw = lockRotation ? configured.getYaw() : current.getYaw();
        float pitch = lockRotation ? configured.getPitch() : current.getPitch();
        return new Location(world, x, y, z, yaw, pitch);
    }

    boolean needsCorrection(Location expected, Location actual, boolean lockPosition, boolean lockRotation) {
        if (lockPosition) {
            // World objects are compared by reference, which also catches a move to another world.
            if (expected.getWorld() != actual.getWorld()) {
                return true;
            }
            // The epsilon is clamped to at least 0 and applied to each axis separately. The
            // default of 1.0E-6 treats any visible movement as a change.
            double epsilon = Math.max(0D, plugin.getConfig().getDouble("settings.freeze-position-epsilon", 1.0E-6D));
            if (Math.abs(expected.getX() - actual.getX()) > epsilon
                    || Math.abs(expected.getY() - actual.getY()) > epsilon
                    || Math.abs(expected.getZ() - actual.getZ()) > epsilon) {
                return true;
            }
        }
        if (lockRotation) {
            double epsilon = Math.max(0D, plugin.getConfig().getDouble("settings.freeze-angle-epsilon", 0.01D));
            // Yaw wraps around, so it is compared through angleDistance, while pitch is compared
            // directly. Example: an expected yaw of 10 and an actual yaw of 370 give a distance of
            // 0, so no correction is made.
            return angleDistance(expected.getYaw(), actual.getYaw()) > epsilon
                    || Math.abs(expected.getPitch() - actual.getPitch()) > epsilon;
        }
        return false;
    }

    /** Откладывает исправление позиции до следующего тика; повторные запросы до него объединяются. */
    void queueFreezeCorrection(Player player) {
        UUID id = player.getUniqueId();
        // add returns false when a correction is already queued, so repeated requests before the
        // next run collapse into one.
        if (!queuedFreezeCorrections.add(id)) {
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Cleared before the check, so a request made later can queue a new correction.
            queuedFreezeCorrections.remove(id);
            // Checked again because the player may have left or been released since the task was
            // queued.
            if (player.isOnline() && isChecked(id)) {
                forceFreeze(player);
            }
        });
    }

    /** Возвращает проверяемого игрока в точку проверки, если он сдвинулся или повернул камеру. */
    void forceFreeze(Player player) {
        Location lock = freezeCorrection(player, player.getLocation());
        if (lock != null) {
            teleport(player, lock);
        }
    }

    /** Точка, куда вернуть проверяемого игрока из actual; null, если исправлять не нужно. */
    Location freezeCorrection(Player player, Location actual) {
        // Players who are not checked never get a correction.
        if (!isChecked(player.getUniqueId())) {
            return null;
        }
        boolean lockPosition = plugin.getConfig().getBoolean("settings.freeze-movement", true);
        boolean lockRotation = plugin.getConfig().getBoolean("settings.lock-camera", true);
        if (!lockPosition && !lockRotation) {
            return null; // Полностью разрешённые движение и угол означают, что замораживать в точку не нужно.
        }
        Location lock = lockedLocation(player, lockPosition, lockRotation);
        // The check world is not loaded, so there is no point to lock to and nothing is corrected.
        if (lock == null) {
            return null;
        }
        return needsCorrection(lock, actual, lockPosition, lockRotation) ? lock : null;
    }

    /**
     * Gives the shortest distance between two yaw angles, in the range 0 to 180. Example: for 350
     * and 10, the difference is 340, which is over 180, so the result is 20.
     */
    private static double angleDistance(float first, float second) {
        double difference = Math.abs(first - second) % 360.0D;
        return difference > 180.0D ? 360.0D - difference : difference;
    }

    /** Показывает заголовок проверки; при sendChat также отправляет инструкции в чат. */
    void showCheckScreen(Player player, CheckSession session, String staffName, boolean sendChat) {
        // Any mode other than ANYDESK uses the discord message section.
        String section = session.mode() == CheckMode.ANYDESK ? "messages.anydesk" : "messages.discord";
        var config = plugin.getConfig();
        // Fade-in is kept at 0 or more, stay at 1 or more, and fade-out at 0 or more. The default
        // stay of 55 ticks is longer than the default repeat interval of 40 ticks, so repeated
        // titles overlap.
        player.sendTitle(
                Text.replace(config.getString(section + ".title", ""), player.getName(), staffName),
                Text.replace(config.getString(section + ".subtitle", ""), player.getName(), staffName),
                Math.max(0, config.getInt("settings.title-fade-in-ticks", 0)),
                Math.max(1, config.getInt("settings.title-stay-ticks", 55)),
                Math.max(0, config.getInt("settings.title-fade-out-ticks", 5))
        );
        if (sendChat) {
            Text.sendLines(player, config.getStringList(section + ".chat"), player.getName(), staffName);
        }
    }

    void showReleased(Player player, String staffName) {
        var config = plugin.getConfig();
        player.sendTitle(
                Text.replace(config.getString("messages.released.title", ""), player.getName(), staffName),
                Text.replace(config.getString("messages.released.subtitle", ""), player.getName(), staffName),
                0, 50, 10
        );
        // Unlike showCheckScreen, chat lines are always sent here, and the title timings are fixed
        // rather than configured.
        Text.sendLines(player, config.getStringList("messages.released.chat"), player.getName(), staffName);
    }

    Location configuredCheckLocation() {
        var config = plugin.getConfig();
        // Read from config on every call, so a new setpoint or a config reload takes effect
        // immediately. Returns null when no loaded world matches the configured name.
        World world = Bukkit.getWorld(config.getString("check-location.world", ""));
        if (world == null) {
            return null;
        }
        return new Location(
                world,
                config.getDouble("check-location.x", 0.5D),
                config.getDouble("check-location.y", 100.0D),
                config.getDouble("check-location.z", 0.5D),
                (float) config.getDouble("check-location.yaw", 0.0D),
                (float) config.getDouble("check-location.pitch", 0.0D)
        );
    }

    void setCheckLocation(Location point) {
        var config = plugin.getConfig();
        config.set("check-location.world", point.getWorld().getName());
        config.set("check-location.x", point.getX());
        config.set("check-location.y", point.getY());
        config.set("check-location.z", point.getZ());
        config.set("check-location.yaw", point.getYaw());
        config.set("check-location.pitch", point.getPitch());
        // Saved to disk at once, so the point survives a restart without waiting for shutdown.
        plugin.saveConfig();
    }

    void teleport(Player player, Location target) {
        UUID id = player.getUniqueId();
        teleportBypass.add(id);
        try {
            // Listeners called from inside player.teleport see the bypass flag. The finally block
            // removes it even if the teleport throws.
            player.teleport(target);
        } finally {
            teleportBypass.remove(id);
        }
    }

    private CheckSession findSessionByName(String typedName) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String lower = typedName.toLowerCase(Locale.ROOT);
        return active.values().stream()
                .filter(session -> session.lastName().toLowerCase(Locale.ROOT).equals(lower))
                // Если несколько записей отличаются регистром, результат остаётся детерминированным.
                .min(Comparator.comparing(CheckSession::lastName, String.CASE_INSENSITIVE_ORDER))
                .orElse(null);
    }

    void sendAdminMessage(CommandSender sender, String key, String playerName, String staffName) {
        // Only cannot-check-yourself has a built-in fallback text. Any other key missing from
        // config produces an empty message.
        String def = key.equals("cannot-check-yourself") ? "&cНельзя вызвать самого себя на проверку." : "";
        sender.sendMessage(Text.replace(plugin.getConfig().getString("messages.admin." + key, def), playerName, staffName));
    }

    void save() {
        // Writes the whole state each time rather than only the change.
        store.save(active, pendingReturns);
    }

    /**
     * MODE_CHANGED is returned only when a session already existed with a different mode.
     */
    enum StartResult {
        STARTED, MODE_CHANGED, INVALID_LOCATION
    }

    /**
     * INVALID_ORIGINAL_LOCATION leaves the session active and the player where they are.
     */
    enum ReleaseResult {
        RELEASED_ONLINE, RELEASED_OFFLINE, NOT_CHECKED, INVALID_ORIGINAL_LOCATION
    }
}

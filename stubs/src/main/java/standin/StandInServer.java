// Stand-in for a game server (not a real one): it loads one plug-in jar, enables it, and lets a
// person at the console join players and type commands. See the README for its words.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays the server, plug-in manager and scheduler for one plug-in. load reads plugin.yml through
 * the given class loader, then enable creates the main class, hands it the declared commands and
 * calls onEnable. Console lines go through handle, which joins, moves and teleports players,
 * dispatches or tab-completes commands, and advances ticks. Players are kept by lower-cased name,
 * so rejoining reuses the last place. Disabling drops the plug-in's tasks and event handlers, and
 * reload enables it again from the same description.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final Path root;
    private final PrintStream out;
    private final Map<String, World> worlds = new HashMap<>();
    // The last player object of each name, lower-cased; it keeps the place where they left.
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private ClassLoader loader;
    private Map<String, Object> description;
    private Map<String, PluginCommand> commands = Map.of();
    private JavaPlugin plugin;
    private boolean enabled;
    private long currentTick;

    /** A server whose folder is root, with the world "world" loaded, at tick 0. */
    public StandInServer(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        worlds.put("world", new StandInWorld("world"));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -jar server-standin.jar <plug-in jar>");
            System.exit(2);
        }
        // The plug-in's log goes to standard output too, in order with the rest.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        System.setErr(System.out);
        StandInServer server = new StandInServer(Path.of(""), System.out);
        server.load(new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()}));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            server.handle(line);
        }
        server.handle("stop");
    }

    /** Reads plugin.yml through the loader, creates the plug-in's main class and enables it. */
    public void load(ClassLoader loader) throws IOException {
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IOException("no plugin.yml");
            }
            description = new Yaml().load(input);
        }
        this.loader = loader;
        enable();
    }

    private void enable() {
        String name = (String) description.get("name");
        commands = new HashMap<>();
        // Only the command names are read from plugin.yml, and aliases declared there are not
        // registered, unlike Bukkit, which registers them too; an alias typed at the console is
        // therefore an unknown command.
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put(command.toString(), new PluginCommand(command.toString())));
        }
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("cannot create the plug-in's main class", exception);
        }
        plugin.init(this, name, root.resolve("plugins").resolve(name).toFile(), commands);
        enabled = true;
        plugin.onEnable();
    }

    /** Does what one console line says (see the README); a line that cannot be done is answered. */
    public void handle(String line) {
        String[] words = line.strip().split("\\s+");
        String command = line.substring(line.indexOf('/') + 1);
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> online(words[1]).quit();
                case "op" -> ops.add(words[1].toLowerCase(Locale.ROOT));
                case "as" -> dispatch(online(words[1]), command);
                case "tab" -> tab(words[1].equalsIgnoreCase("console") ? console : online(words[1]), command);
                case "move" -> {
                    StandInPlayer player = online(words[1]);
                    Location at = player.getLocation();
                    player.move(new Location(at.getWorld(), number(words, 2, 0), number(words, 3, 0), number(words, 4, 0),
                            (float) number(words, 5, at.getYaw()), (float) number(words, 6, at.getPitch())));
                }
                case "tp" -> {
                    StandInPlayer player = online(words[1]);
                    World world = worlds.get(words[2]);
                    if (world == null) {
                        throw new IllegalArgumentException("no world loaded named " + words[2]);
                    }
                    player.teleport(new Location(world, number(words, 3, 0), number(words, 4, 0), number(words, 5, 0),
                            player.getLocation().getYaw(), player.getLocation().getPitch()));
                }
                case "tick" -> tick((int) number(words, 1, 1));
                case "load" -> worlds.putIfAbsent(words[1], new StandInWorld(words[1]));
                case "unload" -> worlds.remove(words[1]);
                case "stop" -> disablePlugin(plugin);
                case "reload" -> {
                    disablePlugin(plugin);
                    enable();
                }
                default -> {
                    if (!words[0].startsWith("/")) {
                        throw new IllegalArgumentException("unknown line");
                    }
                    dispatch(console, command);
                }
            }
        } catch (RuntimeException exception) {
            out.println("Cannot do '" + line + "': " + exception);
        }
    }

    private static double number(String[] words, int index, double absent) {
        return index < words.length ? Double.parseDouble(words[index]) : absent;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    private void join(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        if (known != null && known.isOnline()) {
            throw new IllegalArgumentException(name + " is online already");
        }
        // Offline-mode identity: the same name gets the same UUID after a restart.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Location start = known != null ? known.getLocation() : new Location(worlds.get("world"), 0.5, 64, 0.5, 0, 0);
        StandInPlayer player = new StandInPlayer(this, name, id, start);
        players.put(name.toLowerCase(Locale.ROOT), player);
        out.println(name + " joined");
        callEvent(new PlayerJoinEvent(player));
    }

    private PluginCommand command(String[] parts) {
        PluginCommand command = enabled ? commands.get(parts[0].toLowerCase(Locale.ROOT)) : null;
        if (command == null) {
            throw new IllegalArgumentException("unknown command /" + parts[0]);
        }
        return command;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.strip().split(" +");
        command(parts).execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Prints the suggestions for the last word; a trailing space starts an empty word. */
    private void tab(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        out.println(command(parts).tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
    }

    /** N ticks pass; each runs the due tasks in the order they were scheduled. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.next == currentTick && tasks.contains(task)) {
                    if (task.period > 0) {
                        task.next += task.period;
                    } else {
                        tasks.remove(task);
                    }
                    task.run.run();
                }
            }
        }
    }

    /** Hands the event to each handler of exactly its class, as the real server does. */
    void callEvent(Event event) {
        // Handlers run in the order they were registered, and EventHandler priority and
        // ignoreCancelled are not read, unlike Bukkit, which orders handlers by priority and skips
        // cancelled events for handlers marked ignoreCancelled.
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method.getParameterTypes()[0] == event.getClass()) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException exception) {
                    out.println("Could not pass " + event.getClass().getSimpleName() + ": " + exception.getCause());
                }
            }
        }
    }

    void print(String text) {
        out.println(ChatColor.stripColor(text));
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only methods declared on the listener's own class are found here, unlike Bukkit, which
        // also picks up public inherited handler methods.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(owner, listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin owner) {
        // Only the one loaded plug-in can be disabled, and any other Plugin passed in is ignored.
        if (owner != plugin || !enabled) {
            return;
        }
        enabled = false;
        plugin.onDisable();
        tasks.removeIf(task -> task.owner == owner);
        handlers.removeIf(handler -> handler.owner == owner);
        out.println("Disabled " + owner.getName());
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable run) {
        return runTaskTimer(owner, run, 1, 0);
    }

    /** A period of 0 runs the task once. */
    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable run, long delay, long period) {
        Task task = new Task(owner, run, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    private record StandInWorld(String getName) implements World {
    }

    private record Handler(Plugin owner, Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable run;
        private final long period;
        private long next;

        private Task(Plugin owner, Runnable run, long next, long period) {
            this.owner = owner;
            this.run = run;
            this.next = next;
            this.period = period;
        }
    }
}

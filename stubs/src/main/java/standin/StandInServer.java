// Stands in for the Minecraft server (see README, "Start"): it loads the plug-ins of the plugin.yml
// files on its class path, enables them, hands them events, runs their tasks and their commands,
// all driven by console lines. Players, worlds and mobs are only what those lines make them.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The server, its plug-in manager, its scheduler and its console, in one. */
public class StandInServer implements Server, PluginManager, BukkitScheduler, CommandSender {
    static final Logger LOG = Logger.getLogger("Minecraft");

    /** Where the messages to the console and to players are printed. */
    public PrintStream out = System.out;
    /** The loaded plug-ins by their plugin.yml name. */
    public final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    /** The registered listeners. */
    public final List<Listener> listeners = new ArrayList<>();
    private final Set<JavaPlugin> enabled = new LinkedHashSet<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private int tasks;

    /** Loads the plug-in of each plugin.yml in _pluginymls. */
    public StandInServer(List<URL> _pluginymls) throws IOException, ReflectiveOperationException {
        for (URL u : _pluginymls) {
            PluginDescriptionFile pdf;
            try (InputStream in = u.openStream()) {
                pdf = new PluginDescriptionFile(in);
            }
            JavaPlugin p = (JavaPlugin) Class.forName(pdf.getMain()).getDeclaredConstructor().newInstance();
            p.init(this, pdf, u);
            plugins.put(pdf.getName(), p);
        }
    }

    /** The plugin.yml files on the class path. */
    public static List<URL> pluginFiles() throws IOException {
        return Collections.list(StandInServer.class.getClassLoader().getResources("plugin.yml"));
    }

    /** Enables every plug-in, each after those it names in softdepend. */
    public void start() {
        for (JavaPlugin p : plugins.values()) {
            enable(p);
        }
    }

    private void enable(JavaPlugin _plugin) {
        if (!enabled.contains(_plugin)) {
            for (String name : _plugin.getDescription().getSoftDepend()) {
                if (plugins.containsKey(name)) {
                    enable(plugins.get(name));
                }
            }
            enabled.add(_plugin);
            LOG.info("Enabling " + _plugin.getName() + " v" + _plugin.getDescription().getVersion());
            _plugin.onEnable();
        }
    }

    /** Stops the tasks, then disables the plug-ins, the last enabled first. */
    public void stop() throws InterruptedException {
        scheduler.shutdown();
        scheduler.awaitTermination(1, TimeUnit.MINUTES);
        List<JavaPlugin> l = new ArrayList<>(enabled);
        Collections.reverse(l);
        for (JavaPlugin p : l) {
            LOG.info("Disabling " + p.getName());
            p.onDisable();
        }
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public JavaPlugin getPlugin(String _name) {
        return plugins.get(_name);
    }

    /**
     * The plug-in argument is ignored, so listeners are not tied to their plug-in. In Bukkit,
     * disabling a plug-in also unregisters its listeners.
     */
    public void registerEvents(Listener _listener, JavaPlugin _plugin) {
        listeners.add(_listener);
    }

    /** Hands the event to each @EventHandler method whose parameter type accepts it. */
    public void callEvent(Event _event) {
        // Handlers run in the order they were registered. Event priorities and ignoreCancelled are
        // not honoured here, whereas Bukkit orders handlers by priority and skips cancelled events
        // for handlers that ask to.
        for (Listener l : listeners) {
            for (Method m : l.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(_event)) {
                    try {
                        m.invoke(l, _event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        LOG.log(Level.SEVERE, "Could not pass event " + _event.getClass().getSimpleName() + " to " + m, e.getCause());
                    }
                }
            }
        }
    }

    public int scheduleAsyncRepeatingTask(JavaPlugin _plugin, Runnable _task, long _delay, long _period) {
        // Every task shares one thread here, so a slow task delays the others. Bukkit runs
        // asynchronous tasks on a pool of threads. A period of zero or less makes
        // scheduleAtFixedRate throw.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                _task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "A task of " + _plugin.getName() + " failed", e);
            }
        }, _delay * 50, _period * 50, TimeUnit.MILLISECONDS);
        return ++tasks;
    }

    // The console, which may do everything.
    public void sendMessage(String _message) {
        out.println(_message);
    }

    public String getName() {
        return "CONSOLE";
    }

    public boolean hasPermission(String _permission) {
        return true;
    }

    public boolean isOp() {
        return true;
    }

    /** Runs one console line (see README, "Start"). */
    public void run(String _line) {
        String[] w = _line.trim().split("\\s+");
        try {
            switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 ? w[2] : "world");
            case "quit", "kick" -> {
                StandInPlayer p = player(w[1]);
                if (w[0].equals("kick")) {
                    callEvent(new PlayerKickEvent(p));
                }
                callEvent(new PlayerQuitEvent(p));
                players.remove(w[1]);
            }
            case "move" -> {
                StandInPlayer p = player(w[1]);
                Location to = new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                callEvent(new PlayerMoveEvent(p, p.location, to));
                p.location = to;
            }
            case "place" -> callEvent(new BlockPlaceEvent(player(w[1])));
            case "break" -> callEvent(new BlockBreakEvent(player(w[1])));
            case "hit" -> hit(player(w[1]), w);
            case "die" -> die(player(w[1]));
            case "op", "deop" -> player(w[1]).op = w[0].equals("op");
            case "as" -> command(player(w[1]), Arrays.copyOfRange(w, 2, w.length));
            default -> command(this, w);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
    }

    private StandInPlayer player(String _name) {
        StandInPlayer p = players.get(_name);
        if (p == null) {
            throw new IllegalArgumentException(_name + " is not on");
        }
        return p;
    }

    private void join(String _name, String _world) {
        World world = worlds.computeIfAbsent(_world, n -> () -> n);
        StandInPlayer p = new StandInPlayer(this, _name, new Location(world, 0, 0, 0));
        players.put(_name, p);
        callEvent(new PlayerJoinEvent(p));
    }

    /** hit NAME PLAYER DAMAGE, or hit NAME animal|squid|mob HEALTH DAMAGE on a new one. */
    private void hit(StandInPlayer _attacker, String[] _w) {
        World world = _attacker.getWorld();
        StandInEntity target = switch (_w[2]) {
        case "animal" -> new StandInEntity.Animal(world, Double.parseDouble(_w[3]));
        case "squid" -> new StandInEntity.SquidEntity(world, Double.parseDouble(_w[3]));
        case "mob" -> new StandInEntity(world, Double.parseDouble(_w[3]));
        default -> player(_w[2]);
        };
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(_attacker, target, Double.parseDouble(_w[_w.length - 1]));
        callEvent(e);
        if (!e.isCancelled() && target.health > 0) {
            target.health -= e.getDamage();
            if (target.health <= 0) {
                die(target);
            }
        }
    }

    /** A player respawns with full health. */
    private void die(StandInEntity _entity) {
        // A dying player gets a plain EntityDeathEvent here, where Bukkit sends a
        // PlayerDeathEvent. The player is then healed in place rather than respawned.
        callEvent(new EntityDeathEvent(_entity));
        if (_entity instanceof Player) {
            _entity.health = 20;
        }
    }

    /** Runs a command with the sender; a command that returns false sends its usage. */
    private void command(CommandSender _sender, String[] _w) {
        String label = _w[0].replaceFirst("^/", "");
        for (JavaPlugin p : plugins.values()) {
            // Only the command's own name is matched. Aliases and the command's permission in
            // plugin.yml are not checked, unlike in Bukkit.
            Map<String, Object> cmd = p.getDescription().getCommands().get(label.toLowerCase());
            if (cmd != null) {
                try {
                    if (!p.onCommand(_sender, new Command(label.toLowerCase()), label, Arrays.copyOfRange(_w, 1, _w.length))) {
                        for (String l : String.valueOf(cmd.get("usage")).replace("<command>", label).split("\n")) {
                            _sender.sendMessage(l);
                        }
                    }
                } catch (RuntimeException e) {
                    _sender.sendMessage("An internal error occurred while attempting to perform this command");
                    LOG.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + p.getName(), e);
                }
                return;
            }
        }
        _sender.sendMessage("Unknown command '" + label + "'.");
    }

    public static void main(String[] _args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(pluginFiles());
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                server.run(line);
            }
        }
        server.stop();
    }
}

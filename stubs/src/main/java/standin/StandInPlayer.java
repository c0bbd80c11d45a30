// Stands in for the Minecraft server: a player on it, at a position, with full health of 20.
package standin;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPlayer extends StandInEntity implements Player {
    private final StandInServer server;
    private final String name;
    protected Location location;
    protected boolean op;

    public StandInPlayer(StandInServer _server, String _name, Location _location) {
        super(_location.getWorld(), 20);
        server = _server;
        name = _name;
        location = _location;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    /** Follows the permission's default in a plugin.yml: true, op or false; op when none names it. */
    public boolean hasPermission(String _permission) {
        Object def = "op";
        for (JavaPlugin p : server.plugins.values()) {
            Map<String, Object> perm = p.getDescription().getPermissions().get(_permission);
            if (perm != null) {
                def = perm.get("default");
            }
        }
        // A default of not op gives false here. Bukkit grants it to players who are not op.
        return "true".equals(String.valueOf(def)) || (op && "op".equals(def));
    }

    public void sendMessage(String _message) {
        server.out.println("[to " + name + "] " + _message);
    }
}

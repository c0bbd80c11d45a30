// Replaces the database library plug-in MOCDBLib: hands other plug-ins a connection to the
// database named in plugins/MOCDBLib/config.yml.
package moc.MOCDBLib;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class MOCDBLib extends JavaPlugin {
    public void onEnable() {
        saveDefaultConfig();
    }

    /**
     * Connects for the plug-in _name; null, with the reason logged, when that fails.
     */
    public DBConnector getMineCraftDB(String _name, Logger _log) {
        try {
            return new MySQLLib(getConfig());
        } catch (SQLException e) {
            _log.severe("[MOCDBLib] " + _name + " could not connect to " + getConfig().getString("url") + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}

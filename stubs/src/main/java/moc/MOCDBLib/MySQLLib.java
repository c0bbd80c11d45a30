// Replaces the database library plug-in MOCDBLib: the connector for MySQL and MariaDB, over JDBC.
package moc.MOCDBLib;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

public class MySQLLib extends DBConnector {
    /** Connects to the url, user and password of _config. */
    public MySQLLib(FileConfiguration _config) throws SQLException {
        config = _config;
        conn = DriverManager.getConnection(config.getString("url"), config.getString("user"), config.getString("password"));
    }

    public DBType getDBType() {
        return DBType.MySQL;
    }

    public String getDBSpecific_INSERT_ORIGNORE() {
        return "IGNORE";
    }

    public boolean checkForColumnInTable(String _column, String _table) {
        PreparedStatement ps = prepareStatement("SELECT 1 FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND COLUMN_NAME=?");
        try {
            ps.setString(1, _table);
            ps.setString(2, _column);
            ResultSet rs = sqlQuery(ps);
            return rs != null && rs.next();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void createColumnInTable(String _column, String _type, String _table) {
        updateSafeQuery("ALTER TABLE " + _table + " ADD COLUMN " + _column + " " + _type + ";");
    }
}

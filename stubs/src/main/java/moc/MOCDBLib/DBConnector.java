// Replaces the database library plug-in MOCDBLib: a connection to the database and the queries
// that plug-ins run over it. The "Safe" forms and the ones that hand back a statement or result
// print a failure's stack trace and return null or 0; the others throw it.
package moc.MOCDBLib;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.bukkit.configuration.file.FileConfiguration;

public abstract class DBConnector {
    public enum DBType {
        MySQL,
    }

    protected Connection conn;
    protected FileConfiguration config;

    public abstract DBType getDBType();

    /** The word that makes INSERT skip a row whose key is already there. */
    public abstract String getDBSpecific_INSERT_ORIGNORE();

    /** The named setting of the library's config, or null. */
    public String getProperty(String _key) {
        return config.getString(_key);
    }

    public PreparedStatement prepareStatement(String _sql) {
        try {
            return conn.prepareStatement(_sql);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A statement whose getGeneratedKeys returns the keys that its insert made. */
    public PreparedStatement prepareStatementAndKeys(String _sql) {
        try {
            return conn.prepareStatement(_sql, Statement.RETURN_GENERATED_KEYS);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ResultSet sqlQuery(PreparedStatement _ps) {
        try {
            return _ps.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The results, whose statement closes with them; null on failure. */
    public ResultSet sqlSafeQuery(String _sql) {
        try {
            Statement st = conn.createStatement();
            st.closeOnCompletion();
            return st.executeQuery(_sql);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The count of rows changed. */
    public int updateQuery(PreparedStatement _ps) throws SQLException {
        return _ps.executeUpdate();
    }

    /** The count of rows inserted. */
    public int insertQuery(PreparedStatement _ps) throws SQLException {
        return _ps.executeUpdate();
    }

    /** The count of rows changed, 0 on failure. */
    public int updateSafeQuery(String _sql) {
        try (Statement st = conn.createStatement()) {
            return st.executeUpdate(_sql);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** The keys that the insert generated, null on failure. */
    public ResultSet updateSafeQueryAndKeys(String _sql) {
        try {
            Statement st = conn.createStatement();
            st.executeUpdate(_sql, Statement.RETURN_GENERATED_KEYS);
            return st.getGeneratedKeys();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** CREATE TABLE IF NOT EXISTS of the name/type pairs _cols, with _keys as the primary key. */
    public String createTableIfNotExistsString(String _table, String[][] _cols, String _keys) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + _table + " (");
        for (String[] col : _cols) {
            sb.append(col[0]).append(' ').append(col[1]).append(", ");
        }
        return sb.append("PRIMARY KEY (").append(_keys).append("));").toString();
    }

    public Timestamp getTimestamp(ResultSet _rs, int _column) throws SQLException {
        return _rs.getTimestamp(_column);
    }

    public void closeConnection() {
        try {
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

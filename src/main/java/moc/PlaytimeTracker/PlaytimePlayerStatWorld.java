/*
 * Holds one player's counters for one world. The constructor loads the counters from the database
 * row for that player and world, or inserts a new row when there is none. The add methods each
 * raise one counter and set the dirty flag. writeToDB sends all counters in one UPDATE only when
 * that flag is set. getStat maps a stat name to a counter.
 */
package moc.PlaytimeTracker;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import moc.MOCDBLib.DBConnector;

public class PlaytimePlayerStatWorld 
{
	public String world;
	protected boolean dirty=false;
	protected int bplace;

	protected int bdestroy;
	protected int died;
	protected int pk;
	protected int hk;
	protected int fk;
	protected double moved;

	/**
	 * Looks up the row by player and world. When a row is found, its columns are copied into the
	 * fields. When no row is found, the counters start at zero and a row holding only player and
	 * world is inserted, so that the later UPDATE in writeToDB has a row to match. On SQLException
	 * the trace is printed and the fields keep what was set so far.
	 */
	public PlaytimePlayerStatWorld(DBConnector _db, String _player, String _world)
	{
		world = _world;
		String getplayerworldstats = "SELECT * from "+PlaytimeTracker.DB_WORLDSTATSNAME +
			" WHERE player=? and world=?;";
		
		try {
			PreparedStatement ps = _db.prepareStatement(getplayerworldstats);
			ps.setString(1, _player);
			ps.setString(2, world);
			ResultSet rs = _db.sqlQuery(ps);
			if(rs!=null && rs.next()) // we exist in this world already
			{
				bplace  = rs.getInt("bplace");
				bdestroy= rs.getInt("bdestroy");
				// moved is a double column, so the fraction is kept on load.
				moved = rs.getDouble("moved");
				died  = rs.getInt("died");
				pk   = rs.getInt("pk");
				hk   = rs.getInt("hk");
				fk   = rs.getInt("fk");		
			}
			else
			{
				hk=0;
				fk=0;
				pk=0;
				bdestroy=0;
				bplace=0;
				moved=0.0;
				
				
				// The connector supplies a dialect-specific keyword that goes between INSERT and
				// INTO.
				String s = "INSERT " + _db.getDBSpecific_INSERT_ORIGNORE() + " INTO "+PlaytimeTracker.DB_WORLDSTATSNAME+" "+
					"( player,world ) "+
					"VALUES (?, ? );";
				PreparedStatement ins = _db.prepareStatement(s);
				ins.setString(1, _player);
				ins.setString(2, world);
				_db.insertQuery(ins);
				ins.close();
			}
			ps.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	public void addBlockPlaced()
	{	
		bplace++;
		dirty=true;
	}
	
	public void addBlockDestroyed()
	{
		bdestroy++;
		dirty=true;
	}
	
	public void addDied()
	{
		died++;
		dirty=true;
	}
	
	public void addPlayerKill()
	{
		pk++;
		dirty=true;
	}

	public void addHostileKill()
	{
		hk++;
		dirty=true;
	}

	public void addFriendlyKill()
	{
		fk++;
		dirty=true;
	}
	
	public void addMoved(double _moved)
	{
		moved+=_moved;
		dirty = true;
	}
	
	public void writeToDB(DBConnector _dbc, String _player)
	{
		if(dirty)
		{
			// The counters are written into the SQL text, while player and world are bound
			// parameters. For example, moved 12.5 becomes "moved=12.5" in the statement.
			String s = "UPDATE "+PlaytimeTracker.DB_WORLDSTATSNAME+" "+
				"SET "+
				" bplace="+bplace+
				", bdestroy="+bdestroy+	
				", moved="+moved+
				", pk="+pk+
				", hk="+hk+
				", fk="+fk+
				", died="+died+
				" WHERE player=? and world=?;";
			try {
				PreparedStatement ps = _dbc.prepareStatement(s);
				ps.setString(1, _player);
				ps.setString(2, world);
				_dbc.updateQuery(ps);
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// The flag is cleared after every attempt, whether or not it succeeded, so nothing
			// more is written until another add call sets it again.
			dirty=false;
		}
	}
	
	public double getStat(String _stat)
	{
		double retval=0;
		
		// The name is matched ignoring case, so "PLACE" returns bplace, and both "died" and "die"
		// return died. Any other name falls through and returns 0.
		if(_stat.equalsIgnoreCase("place"))
			retval = bplace;
		else if(_stat.equalsIgnoreCase("destroy"))
			retval = bdestroy;
		else if(_stat.equalsIgnoreCase("died") || _stat.equalsIgnoreCase("die"))
			retval = died;
		else if(_stat.equalsIgnoreCase("pk"))
			retval = pk;
		else if(_stat.equalsIgnoreCase("hk"))
			retval = hk;
		else if(_stat.equalsIgnoreCase("fk"))
			retval = fk;
		else if(_stat.equalsIgnoreCase("moved"))
			retval = moved;
		
		return retval;
	}
}

package moc.PlaytimeTracker;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import moc.MOCDBLib.DBConnector;

import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Squid;

/**
 * Used to keep track of a player stats.
 */
public class PlaytimePlayerStat 
{
	/**
	 * dirtystats covers the per-world counters and dirtyplayer covers the player row; writeToDB
	 * clears each flag separately.
	 */
	private boolean dirtystats = false;
	private boolean dirtyplayer = false;
	private String player;
	private int pid;
	private DBConnector db;
	private Long onlinetime = 0L;

	/**
	 * Keyed by world name, and filled lazily by getWorld, so every world the player has acted in
	 * gets an entry.
	 */
	protected HashMap<String, PlaytimePlayerStatWorld> perworldstats = new HashMap<String, PlaytimePlayerStatWorld>();

    /** tells if we need to update the database **/
	public boolean isDirty()
	{
		if(dirtystats || dirtyplayer)
			return true;
		else
			return false;
	}
    
	public String getPlayer()
	{
		return player;
	}
	
	/**
	 * Increments the BLOCK PLACED stat.
	 */
	public void addBPlaced(Player _p)
	{
		getWorld(_p.getWorld().getName()).addBlockPlaced();
		dirtystats = true;
	}
	
	/**
	 * Increments the BLOCK DESTROYED stat.
	 */
	public void addBDestroyed(Player _p)
	{
		getWorld(_p.getWorld().getName()).addBlockDestroyed();
		dirtystats = true;
	}
	
	/**
	 * Increments the MOVED stat.
	 */
	public void addMoved(Player _p, double _move)
	{
		getWorld(_p.getWorld().getName()).addMoved(_move);
		dirtystats = true;
	}
	
	
	/**
	 * Increments the Death stat.
	 */
	public void addDied(Player _p)
	{
		getWorld(_p.getWorld().getName()).addDied();
		dirtystats = true;
	}
	
	/**
	 * Increments the Kill Stat, checks to see if the kill is a player or monster for the appropriate stat
	 * @param _p Player who is killing
	 * @param _defender a LivingEntity who is the defender
	 */
	public void addKill(Player _p, LivingEntity _defender)
	{
		if(_defender instanceof Player)
		{
			getWorld(_p.getWorld().getName()).addPlayerKill();
		}
		else if(_defender instanceof Animals || _defender instanceof Squid)
		{
			getWorld(_p.getWorld().getName()).addFriendlyKill();
		}
		else	// anything else counts as a hostile kill
		{
			getWorld(_p.getWorld().getName()).addHostileKill();
		}
		dirtystats = true;
	}
	
	
	/**
	 * get the specified stat 
	 * @param _stat the stat asked for
	 * @return the stat asked for
	 */
	public double getStat(String _stat)
	{
		return getStat(_stat, null);
	}
	
	/**
	 * get the specified stat for a specific world
	 * @param _stat the stat asked for
	 * @param _world the world to get the stat in, or null for all worlds
	 * @return the stat asked for in the world asked for
	 */
	public double getStat(String _stat, String _world)
	{
		// A null world sums the stat over every loaded world; a named world that is not loaded yet
		// gets created (and inserted in the database) by getWorld.
		double retval = 0;
		
		if(_world==null)
		{	// collect stats from all worlds
			Collection<PlaytimePlayerStatWorld> e = perworldstats.values();
			Iterator<PlaytimePlayerStatWorld> itr = e.iterator();
			while(itr.hasNext())
				retval+=itr.next().getStat(_stat);
			
			return retval;
		}
		else
		{
			PlaytimePlayerStatWorld w = getWorld(_world);
			retval += w.getStat(_stat);
		}
		
		return retval;
	}


	
	/**
	 * Constructor
	 */
	public PlaytimePlayerStat(String _player, DBConnector _db)
	{
		player=_player;
		db=_db;
		onlinetime = 0L;
		pid = -1;

		// Preloads one PlaytimePlayerStatWorld for each world row this player already has, so an
		// all-world getStat includes worlds not visited this session.
		PreparedStatement ps = db.prepareStatement("SELECT world from " + PlaytimeTracker.DB_WORLDSTATSNAME + " WHERE player=?;");
        ResultSet rs;
        String world;

        try
        {	ps.setString(1, player);
            rs = db.sqlQuery(ps);
            while (rs.next()) 
            {
                world = rs.getString("world");
                this.getWorld(world);
            }
            ps.close();
        }
        catch (SQLException e) 
        {	e.printStackTrace();
        }


		// This looks up the player row to get the stored total time and id; if none is found, a
		// row with timesum 0 is inserted and the generated key becomes the pid.
		ps = db.prepareStatement("SELECT * from "+PlaytimeTracker.DB_PLAYERNAME+" WHERE "+PlaytimeTracker.DB_PLAYER.name+"=?;");

		try{
			ps.setString(1, _player);
			rs = db.sqlQuery(ps);
			if(rs!=null)
			{
				if(rs.next())
				{
					onlinetime = rs.getLong(PlaytimeTracker.DB_PLAYER.timesum.toString());
					// pid stays -1 if the lookup and the insert both fail, and writeToDB then
					// leaves the player row alone.
					pid = rs.getInt(PlaytimeTracker.DB_PLAYER.id.toString());
					PlaytimeTracker.DLOG("Got onlinetime for "+_player+" as "+onlinetime);
				}
				else // Not there, try to add it
				{
					ps.close();
					ps = db.prepareStatementAndKeys("INSERT INTO "+PlaytimeTracker.DB_PLAYERNAME+
							" ("+PlaytimeTracker.DB_PLAYER.name+","+PlaytimeTracker.DB_PLAYER.timesum+" ) "+
							" VALUES (?,?);");
					ps.setString(1, player);
					ps.setInt(2,0);
					PlaytimeTracker.DLOG(ps.toString());
					if(db.insertQuery(ps)!=1)
						PlaytimeTracker.ELOG("Could not insert into "+PlaytimeTracker.DB_PLAYERNAME+" as '"+ps.toString()+"'");
					else
					{
						// Only valid because the statement was prepared with
						// prepareStatementAndKeys; a plain prepared statement may not return
						// generated keys.
						ResultSet rss = ps.getGeneratedKeys();
						
						if(rss!=null && rss.next())
						{
							pid=rss.getInt(1);
						}
						else
							PlaytimeTracker.ELOG("Could not insert into "+PlaytimeTracker.DB_PLAYERNAME+" as '"+ps.toString()+"'");
					}
				}
				ps.close();
			}
			else
				PlaytimeTracker.DLOG("it was null");
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Is the specified world a world we know about?
	 * @param _world
	 * @return true if we have stats for the specified world already.
	 */
	protected boolean isWorld(String _world)
	{
		boolean retval = false;
		
		if(perworldstats.get(_world) != null )
			retval = true; 
		return retval;
	}
	
	/**
	 * gets a world instance
	 * @param _world
	 * @return world instance
	 */
	protected PlaytimePlayerStatWorld getWorld(String _world)
	{
		PlaytimePlayerStatWorld retval = perworldstats.get(_world);				
		if(retval == null)
		{	
			retval = new PlaytimePlayerStatWorld(db,player,_world);
			perworldstats.put(_world, retval);
		}
		return retval;		
	}
	
	/** write the dirty player to the database **/
	public void writeToDB()
	{
		if(dirtyplayer && pid != -1)
		{	
			PlaytimeTracker.DLOG("write dirty player for: "+player);
			// REPLACE deletes and reinserts a row that matches on a key, so every column is set
			// here, including id, so the existing pid is kept.
			String sql=	"REPLACE INTO "+PlaytimeTracker.DB_PLAYERNAME+" SET "+
				PlaytimeTracker.DB_PLAYER.timesum +"=?,"+
				PlaytimeTracker.DB_PLAYER.id +"=?,"+
				PlaytimeTracker.DB_PLAYER.name+"=?,"+
				PlaytimeTracker.DB_PLAYER.curlogin_id+"=?";
			
			PlaytimeTracker.DLOG(sql);
			PreparedStatement ps = db.prepareStatement(sql);
			try
			{	
				ps.setLong(1, onlinetime);
				ps.setInt(2, pid);
				ps.setString(3, player);
				ps.setInt(4, loginentry);

				int rows = db.updateQuery(ps);
				// REPLACE reports 1 for a fresh insert and 2 for delete plus insert; any other
				// count leaves dirtyplayer set so the next call retries.
				if( rows !=1 && rows != 2)
					PlaytimeTracker.WLOG("Something happened updating timesum for player "+player+" for table '"+
							PlaytimeTracker.DB_PLAYERNAME+"' "+sql);
				else
				{
					dirtyplayer=false;
				}
			} 
			catch (SQLException e) 
			{	e.printStackTrace();
			}
		}

		// Each world writes only when its own dirty flag is set, so worlds left unchanged do not
		// cause an update.
		if(dirtystats)
		{
			PlaytimeTracker.DLOG("write dirty stats for: "+player);
			Iterator<PlaytimePlayerStatWorld> worlds = perworldstats.values().iterator();
			while( worlds.hasNext() )
			{
				PlaytimePlayerStatWorld ppsw = worlds.next();
				ppsw.writeToDB(db,player);
			}
			// This is cleared even if some world writes failed, because those errors are only
			// printed inside each world's writeToDB.
			dirtystats=false;
		}
	}
	
	/**
	 * @return the recorded total online time of this player
	 */
	public long getOnlineTime()
	{
		return onlinetime;
	}
	
	/**
	 * Update the onlinetime of this player.
	 * @param _onlinetime
	 */
	public void updateOnlineTime(long _onlinetime)
	{
		// Writing the same value does not mark the player dirty, which avoids a needless REPLACE.
		if( onlinetime != _onlinetime )
		{
			onlinetime = _onlinetime;
			dirtyplayer=true;
		}
	}
	
    /**
     * Returns null when the player has no world-stats rows; otherwise it builds a full stat
     * object, which also inserts a player row if one is missing.
     */
    public static PlaytimePlayerStat lookForPlayer(String _player)
    {
        PlaytimePlayerStat retval = null;
        String sql = "SELECT * FROM " + PlaytimeTracker.DB_WORLDSTATSNAME+
			" WHERE " + PlaytimeTracker.DB_WORLDSTATS.player+"=?";
        PreparedStatement ps = PlaytimeTracker.pt.dbconnector.prepareStatement(sql);

        try
        {
            ps.setString(1, _player);
            ResultSet rs = PlaytimeTracker.pt.dbconnector.sqlQuery(ps);
            if( rs != null )
            {
                if( rs.next() )
                {
                    retval = new PlaytimePlayerStat(_player,PlaytimeTracker.pt.dbconnector);
                }
            }
            ps.close();
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
        return retval;
    }
    /**
     * Starts at -1 and is written to curlogin_id by the next writeToDB; setting it always marks
     * the player dirty, even when the value does not change.
     */
    private int loginentry=-1;
    public void setLoginEntry(int _loginentry)
    {
        loginentry =_loginentry;
        dirtyplayer=true;
    }
    public int getLoginEntry()
    {
        return loginentry;
    }
	
}

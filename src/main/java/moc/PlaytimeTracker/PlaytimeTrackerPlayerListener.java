/*
 * Join and quit events pass the player name to the plugin's login and logout methods. A kick is
 * only logged. A move adds the distance travelled to the player's moved stat for the current
 * world.
 */
package moc.PlaytimeTracker;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Player listener for bukkit
 * 
 */
public class PlaytimeTrackerPlayerListener implements Listener {

    
	/**
	 * construct our player listener
	 */
	public PlaytimeTrackerPlayerListener() {}

	/**
	 * Called when a player joins a server
	 */
	@EventHandler
    public void onPlayerJoin(PlayerJoinEvent _e) 
    {
		PlaytimeTracker.DLOG("player joined: "+_e.getPlayer().getName());
    	PlaytimeTracker.pt.loginPlayer(_e.getPlayer().getName());
    }

	/**
	 * Called when a player leaves a server
	 */
    @EventHandler
	public void onPlayerQuit(PlayerQuitEvent _e) 
	{
		PlaytimeTracker.DLOG("player quit: "+_e.getPlayer().getName());
        PlaytimeTracker.pt.logoutPlayer(_e.getPlayer().getName());
	}
    
    @EventHandler
	public void onPlayerKick(PlayerKickEvent _e) 
	{
    	PlaytimeTracker.DLOG("player Kicked: "+_e.getPlayer().getName());
	}
    
    @EventHandler
	public void onPlayerMove(PlayerMoveEvent _e) 
	{
        // The stat object is fetched through the plugin's getPlayer by name, not read directly
        // from the logged-in map.
        PlaytimePlayerStat ps = PlaytimeTracker.pt.getPlayer(_e.getPlayer().getName());
        // This is the straight-line distance between the two locations. For example, a move from
        // (0,64,0) to (3,64,4) adds 5.0.
        double d = _e.getTo().distance(_e.getFrom());        
        ps.addMoved(_e.getPlayer(),d);
	}
}

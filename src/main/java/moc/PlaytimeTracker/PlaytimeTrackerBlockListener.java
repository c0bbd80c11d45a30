/*
 * Counts blocks broken and placed. Each handler looks up the acting player's stat object by name
 * in the plugin's logged-in map. It then raises that player's counter for the world the player is
 * in.
 */
package moc.PlaytimeTracker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Block (place/break) listener for bukkit
 */
public class PlaytimeTrackerBlockListener implements Listener 
{
	
   public PlaytimeTrackerBlockListener() 
   {}
    
    @EventHandler
    public void onBlockBreak(BlockBreakEvent _e)
    {
        Player breaker = _e.getPlayer();
        PlaytimePlayerStat ps = PlaytimeTracker.pt.loggedinplayers.get(breaker.getName());
        ps.addBDestroyed(breaker);
    }
   
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent _e)
    {
        Player placer = _e.getPlayer();
        PlaytimePlayerStat ps = PlaytimeTracker.pt.loggedinplayers.get(placer.getName());
        
        ps.addBPlaced(placer);  	
    }
}

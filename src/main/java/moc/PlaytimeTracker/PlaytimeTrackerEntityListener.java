package moc.PlaytimeTracker;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Entity listener for bukkit
 *
 */
public class PlaytimeTrackerEntityListener implements Listener
{
   public PlaytimeTrackerEntityListener() {}
   
   @EventHandler
   public void onEntityDeath(EntityDeathEvent _e)
   {
       if(_e.getEntity() instanceof Player )
       { // the thing that died is a player
    	   Player died = (Player)_e.getEntity();
           PlaytimePlayerStat ps = PlaytimeTracker.pt.loggedinplayers.get(died.getName());
           ps.addDied(died);
       }
    
   }
   
   @EventHandler
   public void onEntityDamage(EntityDamageEvent _e)
   { 
	   // Cancelled damage is skipped so that blocked hits never count as kills.
	   if(!_e.isCancelled() && _e instanceof EntityDamageByEntityEvent )
       {           
           EntityDamageByEntityEvent edbe = (EntityDamageByEntityEvent)_e;
           if(edbe.getDamager() instanceof Player && edbe.getEntity() instanceof LivingEntity)
           { // damager is a player and the thing hurt is a LivingEntity (any entity we care to count up the numbers for)
	        	Player attacker = (Player)edbe.getDamager();
	            LivingEntity defender = (LivingEntity)edbe.getEntity();
	            
	                         
	            // A kill is counted when health is above 0 before the hit and at or below 0 after
	            // it. For example, health 4 and damage 5 counts; health 0 does not, so a corpse
	            // hit twice is not counted again.
	            if(defender.getHealth() > 0 && defender.getHealth() - _e.getDamage() <= 0)
	            {   
	            	// this hit kills the defender, count the kill
	    			PlaytimePlayerStat ps = PlaytimeTracker.pt.loggedinplayers.get(attacker.getName());
	    			ps.addKill(attacker, defender);
	            }
	        
            }
        }
	   
   }

}

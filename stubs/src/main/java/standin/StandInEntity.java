// Stands in for the Minecraft server: a living entity with health, in one world.
package standin;

import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Squid;

public class StandInEntity implements LivingEntity {
    protected World world;
    protected double health;

    public StandInEntity(World _world, double _health) {
        world = _world;
        health = _health;
    }

    public World getWorld() {
        return world;
    }

    public double getHealth() {
        return health;
    }

    public static class Animal extends StandInEntity implements Animals {
        public Animal(World _world, double _health) {
            super(_world, _health);
        }
    }

    public static class SquidEntity extends StandInEntity implements Squid {
        public SquidEntity(World _world, double _health) {
            super(_world, _health);
        }
    }
}

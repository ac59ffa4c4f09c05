// Stand-in for net.minecraft.world.entity.monster.Ravager (Minecraft 1.20.1), written for this project's stand-in host.
// Only its type matters to the mod (its damage passes the dweller's damage check).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Ravager extends Monster {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }
}

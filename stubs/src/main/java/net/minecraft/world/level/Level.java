package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's client level: its entities and game time. */
public class Level {
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            // Tests only the entity's position point, where Minecraft tests its bounding box
            // against the area.
            if (type.isInstance(entity) && area.contains(entity.position())) found.add(type.cast(entity));
        }
        return found;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }
}

// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The level as the client holds it: no server behind it. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true, -64, 384);
    }

    private final net.minecraft.world.level.CardinalLighting cardinalLighting = new net.minecraft.world.level.CardinalLighting();
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();

    public net.minecraft.world.level.CardinalLighting cardinalLighting() {
        return cardinalLighting;
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");

    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** Every entity the client knows of in this level. */
    public Iterable<Entity> entitiesForRendering() {
        return allEntities();
    }

    /** An entity the server told of (or one the client makes for itself). */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        addFreshEntity(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) entity.setRemoved(reason);
    }

    /** Marks a chunk section and its neighbours for a redraw; nothing is drawn here. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }
}

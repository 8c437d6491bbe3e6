/*
 * Takes the one render state modifier that WallMaps.onFrameState registers, and reads the private
 * FRAME context key through reflection so the modifier's output can be inspected. One item frame
 * holds a pocket map and another holds an apple. Both frames are run through one shared
 * ItemFrameRenderState, which shows the key holding the map frame's entity id and then cleared
 * again for the frame without a map.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renronix.allayfolks.registry.ModItems;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A pocket map hung in an item frame becomes a wall map: its frame is named on the frame's render state. */
class WallMapsTest {
    @Test
    @SuppressWarnings("unchecked")
    void onlyAFrameHoldingAPocketMapIsNamed() throws ReflectiveOperationException {
        Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        RegisterRenderStateModifiersEvent event = new RegisterRenderStateModifiersEvent();
        WallMaps.onFrameState(event);
        BiConsumer<ItemFrame, ItemFrameRenderState> modifier =
                (BiConsumer<ItemFrame, ItemFrameRenderState>) event.getModifiers().get(0).modifier();
        Field field = WallMaps.class.getDeclaredField("FRAME");
        // FRAME is private, so setAccessible is needed. The get(null) call works because the field
        // is static.
        field.setAccessible(true);
        ContextKey<Integer> frameKey = (ContextKey<Integer>) field.get(null);

        ClientLevel level = new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY);
        ItemFrame map = new ItemFrame(level, BlockPos.ZERO, Direction.NORTH);
        map.setItem(new ItemStack(ModItems.POCKET_MAP.get()));
        // The apple frame sits one block above the map frame, so the two frames do not share a
        // position.
        ItemFrame apple = new ItemFrame(level, BlockPos.ZERO.above(), Direction.NORTH);
        apple.setItem(new ItemStack(Items.APPLE));

        ItemFrameRenderState state = new ItemFrameRenderState();
        modifier.accept(map, state);
        assertEquals(map.getId(), state.getRenderData(frameKey));
        // A render state is reused from frame to frame: the next frame's state forgets the map.
        modifier.accept(apple, state);
        assertNull(state.getRenderData(frameKey));
    }
}

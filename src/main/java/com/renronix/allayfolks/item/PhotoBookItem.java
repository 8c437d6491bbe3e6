package com.renronix.allayfolks.item;

import com.renronix.allayfolks.photo.PhotoBook;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The photo book: using it sends the player's photos to the book screen.
 */
public class PhotoBookItem extends Item {
    public PhotoBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The screen opens on the client when the list arrives.
        if (player instanceof ServerPlayer sp) PhotoBook.open(sp);
        return InteractionResult.SUCCESS;
    }
}

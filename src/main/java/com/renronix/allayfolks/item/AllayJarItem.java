package com.renronix.allayfolks.item;

import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.block.AllayHomeEntrance;
import com.renronix.allayfolks.block.AllayJarBlockEntity;
import com.renronix.allayfolks.block.AllayLanternBlock;
import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Allay in a Jar — carries an allay (or another creature) as entity NBT, so its full state rides
 * along. It can be released into the world, moved into a home, or placed as a jar block.
 */
public class AllayJarItem extends Item {

    /**
     * Key for the entity NBT inside the item's custom data. filledWith and storedAllay must use
     * the same key, or a filled jar reads back as empty.
     */
    private static final String ALLAY_TAG = "Allay";

    public AllayJarItem(Properties properties) {
        super(properties);
    }

    /** A jar carrying the given Allay NBT. */
    public static ItemStack filledWith(CompoundTag allayData) {
        ItemStack stack = new ItemStack(ModItems.ALLAY_IN_A_JAR.get());
        CompoundTag tag = new CompoundTag();
        tag.put(ALLAY_TAG, allayData);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** True when the NBT holds some other creature rather than a Folks Allay. */
    private static boolean holdsCritter(CompoundTag data) {
        // A missing or empty id does not count as a critter, so such a jar still takes the Allay
        // paths. Any id outside the "allayfolks:allay_" prefix counts as a critter.
        String id = data.getStringOr("id", "");
        return !id.isEmpty() && !id.startsWith("allayfolks:allay_");
    }

    /** A critter jar is named for what it holds. */
    @Override
    public Component getName(ItemStack stack) {
        CompoundTag data = storedAllay(stack);
        if (holdsCritter(data)) {
            // If the id names no known entity type, the jar keeps its normal item name.
            return EntityNbt.typeOf(data.getStringOr("id", "")).<Component>map(type -> Component.translatable(
                    "item.allayfolks.critter_in_a_jar", type.getDescription())).orElseGet(() -> super.getName(stack));
        }
        return super.getName(stack);
    }

    /** The Allay NBT stored on the jar, or empty if it holds none. */
    public static CompoundTag storedAllay(ItemStack stack) {
        // Never null: a missing component or missing key gives an empty compound. copyTag hands
        // back a copy, so editing the result leaves the stack alone.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty(ALLAY_TAG);
    }

    /**
     * Plain use releases the allay into the world, or moves it into a clicked home. Sneaking
     * places the filled jar as a block.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success. Loading, home checks and release all run on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        CompoundTag allayData = storedAllay(stack);
        // Sneaking places the jar only when it holds something. An empty jar falls through and
        // fails below because nothing loads.
        if (context.getPlayer() != null && context.getPlayer().isSecondaryUseActive() && !allayData.isEmpty()) {
            return place(context, stack, allayData);
        }
        // Load the entity to check it against a clicked home, without adding it to the world.
        Entity allay = allayData.isEmpty() ? null
                : EntityNbt.loadEntityRecursive(allayData, level, spawned -> spawned);
        if (allay == null) {
            return InteractionResult.FAIL;
        }
        // If the level already holds an entity with this UUID, the loaded copy gets a fresh random
        // one, so the home checks below don't use the live entity's id.
        if (level instanceof ServerLevel server && server.getEntity(allay.getUUID()) != null) {
            allay.setUUID(Mth.createInsecureUUID(level.getRandom()));
        }
        BlockPos clicked = context.getClickedPos();
        Player player = context.getPlayer();
        // Using the jar on a home moves your own tame allay into it.
        BlockState clickedState = level.getBlockState(clicked);
        // Only a home block with its block entity, a player and a Folks Allay take the move-in
        // path. Anything else falls through to a plain release.
        if (clickedState.getBlock() instanceof AllayHomeEntrance
                && level.getBlockEntity(clicked) instanceof AllayHomeBlockEntity home && player != null
                && allay instanceof AbstractModAllay pet) {
            if (!pet.isTame()) {
                ActionBar.show(player, Component.translatable("message.allayfolks.home_pets_only"));
                return InteractionResult.FAIL;
            }
            if (!pet.isOwnedBy(player)) {
                ActionBar.show(player, Component.translatable("message.allayfolks.allay_not_yours"));
                return InteractionResult.FAIL;
            }
            // Doors, chests and lanterns take any allay; other homes only the allay's own home block.
            boolean wrongHome = !(clickedState.getBlock() instanceof AllayDoorBlock)
                    && !(clickedState.getBlock() instanceof AllayChestBlock)
                    && !(clickedState.getBlock() instanceof AllayLanternBlock)
                    && !clickedState.is(pet.getHomeBlock());
            if (wrongHome) {
                ActionBar.show(player,
                        Component.translatable("message.allayfolks.wrong_home", pet.getDisplayName()));
                return InteractionResult.FAIL;
            }
            // moveIntoHome can still refuse after this check, so both failures show the same
            // message.
            if (!home.isAvailableFor(pet.getUUID())) {
                ActionBar.show(player, Component.translatable("message.allayfolks.home_taken"));
                return InteractionResult.FAIL;
            }
            if (!pet.moveIntoHome(player, home)) {
                ActionBar.show(player, Component.translatable("message.allayfolks.home_taken"));
                return InteractionResult.FAIL;
            }
            ActionBar.show(player,
                    Component.translatable("message.allayfolks.moved_in", pet.getDisplayName()));
            pet.report(Component.translatable("message.allayfolks.moved_in", pet.getDisplayName()));
            level.playSound(null, clicked, SoundEvents.BOTTLE_EMPTY, SoundSource.NEUTRAL, 1.0F, 1.0F);
            // Swaps one filled jar for an empty jar, leaving the rest of a larger stack in place.
            player.setItemInHand(context.getHand(),
                    ItemUtils.createFilledResult(stack, player, new ItemStack(ModItems.ALLAY_JAR.get())));
            return InteractionResult.CONSUME;
        }
        // Blocks without collision, such as grass, take the allay in their own space. Solid blocks
        // send it to the neighbour on the clicked face.
        BlockPos pos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty() ? clicked
                : clicked.relative(context.getClickedFace());
        // letOut loads its own entity from the NBT, so the one loaded above is never added to the
        // world.
        if (!letOut(level, allayData, pos, player)) {
            return InteractionResult.FAIL;
        }
        if (player != null) {
            player.setItemInHand(context.getHand(),
                    ItemUtils.createFilledResult(stack, player, new ItemStack(ModItems.ALLAY_JAR.get())));
        } else {
            // Without a player there is no hand to put an empty jar in, so the stack just shrinks.
            stack.shrink(1);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Releases the stored Allay NBT into the world as a real entity; drops its home link if
     * another allay lives there now.
     */
    public static boolean letOut(Level level, CompoundTag allayData, BlockPos pos, @Nullable Player player) {
        // Loads from a copy so the caller's tag stays as it was.
        Entity allay = allayData.isEmpty() ? null
                : EntityNbt.loadEntityRecursive(allayData.copy(), level, spawned -> spawned);
        if (allay == null) {
            return false;
        }
        if (level instanceof ServerLevel server && server.getEntity(allay.getUUID()) != null) {
            allay.setUUID(Mth.createInsecureUUID(level.getRandom()));
        }
        // The home link is checked only when the home position is loaded. If it is unloaded, the
        // link is kept as stored.
        if (allay instanceof AbstractModAllay model && model.getHomePos() != null
                && level.isLoaded(model.getHomePos())
                && level.getBlockEntity(model.getHomePos()) instanceof AllayHomeBlockEntity home
                && home.getResident() != null && !home.getResident().equals(model.getUUID())) {
            // The jar's copy claims a home another allay lives in now.
            model.loseHome();
        }
        // The player's yaw plus 180 degrees, so the allay faces whoever let it out.
        float yRot = player != null ? player.getYRot() + 180.0F : 0.0F;
        // Centred on the block horizontally, with its feet at the block's base.
        allay.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        // This must be set before addFreshEntity, so the spawn animation is skipped from the first
        // tick.
        if (allay instanceof AbstractModAllay spawned) {
            spawned.skipSpawnAnimation();
        }
        level.addFreshEntity(allay);
        if (allay instanceof AbstractModAllay spawned) {
            // Only the owner gets the allay back as a follower, and only if it isn't ordered to
            // stay.
            if (player != null && spawned.isOwnedBy(player) && !spawned.isOrderedToStay()) {
                // A sitter stays put; everyone else starts following again right away.
                AllayCompanions.claim(player, spawned);
            }
            spawned.onReleasedFromJar();
        }
        level.gameEvent(player, GameEvent.ENTITY_PLACE, pos);
        level.playSound(null, pos, SoundEvents.BOTTLE_EMPTY, SoundSource.NEUTRAL, 1.0F, 1.0F);
        return true;
    }

    /** Sets the captured Allay down as a placed block, keeping the allay inside. */
    static InteractionResult place(UseOnContext context, ItemStack stack, CompoundTag allayData) {
        // BlockPlaceContext decides whether the clicked block is replaced or the jar goes on the
        // adjacent face.
        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        if (!placeContext.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockPos pos = placeContext.getClickedPos();
        BlockState placed = ModBlocks.ALLAY_JAR.get().defaultBlockState();
        Level level = context.getLevel();
        if (!placed.canSurvive(level, pos)) {
            return InteractionResult.FAIL;
        }
        // UPDATE_ALL (3) updates neighbours and sends the change to clients.
        level.setBlock(pos, placed, Block.UPDATE_ALL);
        // The NBT can only be handed over after setBlock, once the block entity exists.
        if (level.getBlockEntity(pos) instanceof AllayJarBlockEntity jar) {
            jar.setAllayData(allayData);
        }
        level.playSound(null, pos, SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
        level.gameEvent(context.getPlayer(), GameEvent.BLOCK_PLACE, pos);
        // consume leaves the stack alone for players with infinite materials.
        stack.consume(1, context.getPlayer());
        return InteractionResult.CONSUME;
    }

    /** Shows what's in the jar: species, held item and home position. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
        CompoundTag allay = storedAllay(stack);
        // Critter jars get no extra lines, since their name already says what they hold.
        if (holdsCritter(allay)) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        EntityNbt.typeOf(allay.getStringOr("id", ""))
                .ifPresent(type -> lines.add(type.getDescription().copy().withStyle(ChatFormatting.GRAY)));
        HolderLookup.Provider registries = context.registries();
        ListTag handItems = allay.getListOrEmpty("HandItems");
        // Only the first hand slot is read, and only when registries are available to parse it.
        if (registries != null && !handItems.isEmpty()) {
            ItemStack held = ItemNbt.parseOptional(registries, handItems.getCompoundOrEmpty(0));
            if (!held.isEmpty()) {
                lines.add(Component.translatable("item.allayfolks.allay_in_a_jar.holding", held.getHoverName())
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // No line when the NBT has no readable HomePos.
        allay.read("HomePos", BlockPos.CODEC).ifPresent(home -> lines.add(
                Component.translatable("item.allayfolks.allay_in_a_jar.home", home.getX(), home.getY(), home.getZ())
                        .withStyle(ChatFormatting.GRAY)));
        AllayGui.shiftTooltip(lines).forEach(tooltipAdder);
    }

    /** Lets the clicked block handle the jar even while sneaking. */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        // Always true, so a sneaking click goes to the clicked block first. Sneak-placing happens
        // only when that block doesn't handle the click.
        return true;
    }
}

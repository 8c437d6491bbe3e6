package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * The allay farmer's notion of the garden: which blocks are ready to be reaped, how each kind is
 * reaped, and what is planted back in its place.
 */
public final class FarmCrops {
    private FarmCrops() {}

    public enum Kind {
        /** A ripe crop that is broken and replanted as a seedling. */
        REPLANT,
        /** A torchflower on farmland, replanted as a torchflower crop. */
        TORCHFLOWER,
        /** A fruit beside an attached stem — a melon, a pumpkin. It is broken off whole. */
        STEM_FRUIT,
        /** A tall plant — bamboo, sugar cane, cactus. Cut from its second block, its foot left standing. */
        TALL,
        /** A sweet berry bush, picked without digging it up. */
        BERRY_BUSH,
        /** A cave vine's glow berries, the vine left growing. */
        GLOW_BERRIES,
        /** Fruit taken by clicking the plant, the plant left standing. */
        PICK,
        /** A crop whose growth stages are separate blocks; replanted as its first stage. */
        STAGED,
        /** A block that stands for a crop; broken and replanted as that crop. */
        MEGA
    }

    /**
     * Is this block ready to be reaped, and how? {@code checkFruit} enables the look for fruit on
     * adjoining stems, which costs four neighbour reads.
     */
    @Nullable
    public static Kind kindAt(Level level, BlockPos pos, BlockState state, boolean checkFruit) {
        // Air and the ignored tag are checked before anything else, so no later rule can reap a
        // block the farmer is told to leave alone.
        if (state.isAir() || state.is(ModTags.Blocks.ALLAY_FARMER_IGNORED)) return null;
        if (CropDetection.hasNothingToPick(state.getBlock())) return null;
        Block block = state.getBlock();
        ServerLevel server = CropDetection.server(level);

        // The pick rules come before the crop rules, so a tagged or click-harvested plant is only
        // ever clicked, never broken, even when it is also a CropBlock.
        if (state.is(ModTags.Blocks.ALLAY_FARMER_PICKABLE) || CropDetection.picksByHand(state)) {
            return isRipeToPick(state) ? Kind.PICK : null;
        }

        // A ripe CropBlock is reaped only if breaking it would give more than its seed. With no
        // server level, growsOn is false and a ripe crop still counts as REPLANT.
        if (block instanceof CropBlock crop) {
            return crop.isMaxAge(state) && !growsOn(server, pos, state) ? Kind.REPLANT : null;
        }
        // Stems are never reaped themselves. Their fruit is found from the fruit's side, through
        // the neighbour check further down.
        if (block instanceof StemBlock || block instanceof AttachedStemBlock) return null;
        if (block instanceof SweetBerryBushBlock) {
            // A bush at age 3 or above has berries. Picking sets it back to age 1.
            return state.getValue(SweetBerryBushBlock.AGE) >= 3 ? Kind.BERRY_BUSH : null;
        }
        if (block instanceof CaveVines) return CaveVines.hasGlowBerries(state) ? Kind.GLOW_BERRIES : null;
        if (block instanceof SugarCaneBlock || block instanceof CactusBlock
                || block instanceof BambooStalkBlock
                || state.is(ModTags.Blocks.ALLAY_FARMER_TALL_CROPS)) {
            // Only the second block of a column answers. Every other block of the column returns
            // null, so one column is reaped once, from one spot.
            return isCutPoint(level, pos, state) ? Kind.TALL : null;
        }
        // A torchflower counts only when it stands on farmland, so wild ones are left.
        if (state.is(Blocks.TORCHFLOWER) && level.getBlockState(pos.below()).getBlock() instanceof FarmlandBlock) {
            return Kind.TORCHFLOWER;
        }
        if (block instanceof NetherWartBlock || block instanceof CocoaBlock
                || block instanceof PitcherCropBlock
                || state.is(BlockTags.CROPS)
                || state.is(ModTags.Blocks.ALLAY_FARMER_CROPS)
                || looksLikeCrop(level, pos, state)) {
            // The same rule as a CropBlock, except that isFullyGrown also turns away the upper
            // half of a double-height crop.
            return isFullyGrown(state) && !growsOn(server, pos, state) ? Kind.REPLANT : null;
        }
        if (looksPickable(state)) {
            return isRipeToPick(state) ? Kind.PICK : null;
        }
        // With checkFruit off, a stem fruit is never reported; that saves four neighbour reads.
        if (checkFruit && isStemFruit(level, pos, state)) {
            return Kind.STEM_FRUIT;
        }
        if (server != null) {
            if (CropDetection.isRipeStage(server, pos, state)) {
                // A ripe stage that answers clicks is picked rather than broken.
                return CropDetection.answersClicks(block.getClass()) ? Kind.PICK : Kind.STAGED;
            }
            if (CropDetection.megaCropOf(server, pos, state) != null) {
                return Kind.MEGA;
            }
        }
        return null;
    }

    /** The key a plant's records are kept under. Both cave vine blocks share one key. */
    static String keyOf(BlockState plant) {
        Block block = plant.getBlock() instanceof CaveVines ? Blocks.CAVE_VINES : plant.getBlock();
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    /**
     * The plant a block is listed as, or {@code null} where the block is not a plant the farmer lists.
     * An attached stem is listed as the fruit it grows.
     */
    @Nullable
    static Block listedPlant(Block block) {
        BlockState state = block.defaultBlockState();
        if (state.is(ModTags.Blocks.ALLAY_FARMER_IGNORED)) return null;
        if (block == Blocks.TORCHFLOWER_CROP) return null;
        if (block instanceof StemBlock) return null;
        if (block instanceof SaplingBlock) return null;
        // "attached_<fruit>_stem" names its fruit "<fruit>"
        if (block instanceof AttachedStemBlock) {
            Identifier stemId = BuiltInRegistries.BLOCK.getKey(block);
            String path = stemId.getPath();
            // Example: "attached_melon_stem" gives the block "melon" in the same namespace. A name
            // of another shape, or a fruit that is not registered, gives null.
            if (!path.startsWith("attached_") || !path.endsWith("_stem")) return null;
            return BuiltInRegistries.BLOCK.getOptional(stemId.withPath(
                    path.substring("attached_".length(), path.length() - "_stem".length()))).orElse(null);
        }
        boolean known = block == Blocks.TORCHFLOWER
                || block instanceof CropBlock
                || block instanceof SweetBerryBushBlock
                || block instanceof CaveVines
                || block instanceof SugarCaneBlock
                || block instanceof CactusBlock
                || block instanceof BambooStalkBlock
                || block instanceof NetherWartBlock
                || block instanceof CocoaBlock
                || block instanceof PitcherCropBlock
                || state.is(BlockTags.CROPS)
                || state.is(COMMON_CROPS)
                || state.is(ModTags.Blocks.ALLAY_FARMER_CROPS)
                || state.is(ModTags.Blocks.ALLAY_FARMER_TALL_CROPS)
                || state.is(ModTags.Blocks.ALLAY_FARMER_PICKABLE)
                || looksPickable(state);
        // Ages like a crop: an age property, no fluid, no hitbox, and not fire.
        boolean ageing = ageProperty(state) != null
                && !(block instanceof BaseFireBlock)
                && state.getFluidState().isEmpty()
                && state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        // A bonemealable block planted from its own item.
        boolean plantedFromItself = block instanceof BonemealableBlock
                && !(block instanceof VineBlock)
                && !(block instanceof GrowingPlantBlock)
                && block.asItem() instanceof BlockItem item && item.getBlock() == block;
        // A block outside the known families is listed only if it ages like a crop and is either a
        // VegetationBlock or planted from its own item.
        if (!known && !(ageing && (block instanceof VegetationBlock || plantedFromItself))) return null;
        return block;
    }

    /** Would breaking it give back nothing but its seed? */
    private static boolean growsOn(@Nullable ServerLevel level, BlockPos pos, BlockState state) {
        // Without a server level the seed-only test is skipped and the answer is false.
        return level != null && CropDetection.dropsOnlySeed(level, pos, state);
    }

    /** Could it be broken and replanted as a crop? */
    private static boolean isReplantable(Level level, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        boolean crop = block instanceof CropBlock || block instanceof NetherWartBlock
                || state.is(BlockTags.CROPS) || state.is(ModTags.Blocks.ALLAY_FARMER_CROPS)
                || looksLikeCrop(level, pos, state);
        return crop && isFullyGrown(state) && !growsOn(CropDetection.server(level), pos, state);
    }

    /** Is the stack a block item whose block is a full cube? */
    public static boolean isHeavy(ItemStack stack) {
        // The shape is read from the default state at the origin with no neighbours, so shapes
        // that depend on surroundings are judged in isolation.
        return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock().defaultBlockState()
                .isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** Where an attached stem's fruit hangs, or {@code null} for any other block. */
    @Nullable
    public static BlockPos fruitOfStem(BlockState stem, BlockPos pos) {
        return stem.getBlock() instanceof AttachedStemBlock
                ? pos.relative(stem.getValue(AttachedStemBlock.FACING)) : null;
    }

    /** Is an attached stem beside this block facing it? */
    private static boolean isStemFruit(Level level, BlockPos pos, BlockState state) {
        if (state.is(ModTags.Blocks.ALLAY_FARMER_IGNORED)) return false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState across = level.getBlockState(pos.relative(direction));
            Block block = across.getBlock();
            // Example: a stem to the east of this block must face west to count.
            if (block instanceof AttachedStemBlock && across.getValue(AttachedStemBlock.FACING)
                    == direction.getOpposite()) {
                return true;
            }
        }
        return false;
    }

    /** True at the second block of a tall plant, so cutting there leaves its foot to regrow. */
    private static boolean isCutPoint(Level level, BlockPos pos, BlockState state) {
        // Example: cane at y=64, 65 and 66. Only y=65 is a cut point: y=64 has no cane below it,
        // and y=66 has cane two below.
        return level.getBlockState(pos.below()).is(state.getBlock())
                && !level.getBlockState(pos.below(2)).is(state.getBlock());
    }

    /** Found by name, not by identity — so a modded crop's age property is found too. */
    @Nullable
    private static IntegerProperty ageProperty(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            // The first integer property named "age" wins.
            if (property instanceof IntegerProperty age && "age".equals(age.getName())) return age;
        }
        return null;
    }

    @Nullable
    private static BooleanProperty fruitFlag(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            // The first boolean property whose name starts with "has_" is taken as the fruit flag.
            if (property instanceof BooleanProperty flag && flag.getName().startsWith("has_")) return flag;
        }
        return null;
    }

    private static boolean looksPickable(BlockState state) {
        Block block = state.getBlock();
        // Leaves count as pickable only when they carry such a flag.
        if (block instanceof LeavesBlock) return fruitFlag(state) != null;
        return block instanceof BonemealableBlock && (block instanceof VegetationBlock || block instanceof VineBlock)
                && ageProperty(state) != null;
    }

    /** Is there a ripe yield to pick? Reads properties only. */
    private static boolean isRipeToPick(BlockState state) {
        BooleanProperty fruit = fruitFlag(state);
        IntegerProperty age = ageProperty(state);
        if (fruit == null && age == null) return false;
        if (fruit != null && !state.getValue(fruit)) return false;
        // A plant already found to give nothing is never ripe.
        if (CropDetection.saysNoFruit(state)) return false;
        // Both parts must hold where present: the flag must be set and the age must be at its
        // maximum. A plant with only a flag is ripe whenever the flag is set.
        return age == null || state.getValue(age).equals(Collections.max(age.getPossibleValues()));
    }

    /**
     * Draws fruit off {@code state} without breaking it, by clicking it. The click is tried with a bare
     * hand first and then with the worker's tool, if the first gave nothing and the plant is unchanged.
     */
    private static List<ItemStack> pickByHand(ServerLevel level, BlockPos pos, BlockState state,
                                              Entity harvester, ItemStack tool) {
        List<ItemStack> picked = clickPlant(level, pos, state, harvester, ItemStack.EMPTY);
        // The state is compared with ==, which works because block states are shared instances.
        // The tool is copied, so the click cannot change the worker's own stack.
        if (picked.isEmpty() && !tool.isEmpty() && level.getBlockState(pos) == state) {
            picked = clickPlant(level, pos, state, harvester, tool.copy());
        }
        return picked;
    }

    /**
     * One click on the plant by a fake player standing where the worker stands. New item entities near the
     * plant and whatever lands in the fake player's inventory are taken as the yield.
     */
    private static List<ItemStack> clickPlant(ServerLevel level, BlockPos pos, BlockState state,
                                              Entity harvester, ItemStack inHand) {
        FakePlayer picker = FakePlayerFactory.getMinecraft(level);
        // The fake player stands where the worker stands and faces the same way.
        picker.snapTo(harvester.getX(), harvester.getY(), harvester.getZ(),
                harvester.getYRot(), harvester.getXRot());
        // The fake player is shared per level. Emptying its inventory first means only this
        // click's items are collected afterwards.
        picker.getInventory().clearContent();
        picker.setItemInHand(InteractionHand.MAIN_HAND, inHand);

        Vec3 eye = Vec3.atCenterOf(pos);
        Vec3 fromWorker = harvester.position().subtract(eye);
        // The hit point is the block's centre, and the face is whichever is closest to the
        // direction of the worker.
        BlockHitResult click = new BlockHitResult(eye,
                Direction.getApproximateNearest(fromWorker.x, fromWorker.y, fromWorker.z), pos, false);

        AABB around = new AABB(pos).inflate(1.5);
        // Items within 1.5 blocks of the plant are recorded before the click, so that items
        // already lying there are not claimed as yield.
        Set<ItemEntity> present = new HashSet<>(level.getEntitiesOfClass(ItemEntity.class, around));

        InteractionResult result = state.useItemOn(inHand, level, picker, InteractionHand.MAIN_HAND, click);
        // When using the held item defers to an empty hand, the plain use is tried instead.
        if (result == InteractionResult.TRY_WITH_EMPTY_HAND) {
            state.useWithoutItem(level, picker, click);
        }
        // The hand is emptied so the given stack does not stay in the shared fake player's hand.
        picker.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // Items dropped by the click are the ones that were not lying here before it.
        List<ItemStack> picked = new ArrayList<>();
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, around)) {
            // New items are copied and then discarded, so they are not also left in the world to
            // be picked up again.
            if (present.contains(item) || !item.isAlive()) continue;
            picked.add(item.getItem().copy());
            item.discard();
        }
        for (int i = 0; i < picker.getInventory().getContainerSize(); i++) {
            // Each slot is emptied as it is read, which leaves the inventory clear for the next
            // click.
            ItemStack held = picker.getInventory().removeItemNoUpdate(i);
            if (!held.isEmpty()) picked.add(held);
        }
        // The block change is announced only when something came off.
        if (!picked.isEmpty()) {
            level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(harvester, level.getBlockState(pos)));
        }
        return picked;
    }

    /** The common crops tag a modded plant may carry in place of vanilla's own. */
    private static final TagKey<Block> COMMON_CROPS =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "crops"));

    /**
     * A crop that is not tagged as one: it has an age, no hitbox and no fluid, and either stands on
     * farmland, carries the common crops tag, or is a bonemealable block planted from its own item.
     */
    private static boolean looksLikeCrop(Level level, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        if (ageProperty(state) == null || block instanceof BaseFireBlock
                || !state.getCollisionShape(level, pos).isEmpty() || !state.getFluidState().isEmpty()) return false;
        BlockState below = level.getBlockState(pos.below());
        // Farmland is recognised either by class or by any block id whose path ends in "farmland".
        if (below.getBlock() instanceof FarmlandBlock
                || BuiltInRegistries.BLOCK.getKey(below.getBlock()).getPath().endsWith("farmland")
                || state.is(COMMON_CROPS)) return true;
        // Unlike the listing rule in listedPlant, a VegetationBlock is turned away here.
        return block instanceof BonemealableBlock && !(block instanceof VegetationBlock)
                && !(block instanceof VineBlock) && !(block instanceof GrowingPlantBlock)
                && block.asItem() instanceof BlockItem item && item.getBlock() == block;
    }

    private static boolean isFullyGrown(BlockState state) {
        IntegerProperty age = ageProperty(state);
        if (age == null) return false;
        // Only the lower half of a double-height crop is harvested.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.LOWER) {
            return false;
        }
        // Example: with ages 0 to 7, only age 7 is fully grown.
        return state.getValue(age).equals(Collections.max(age.getPossibleValues()));
    }

    /**
     * The state a plant is replanted as: a {@link CropBlock}'s age 0, otherwise the lowest value of its
     * age property, or the state itself where it has none.
     */
    private static BlockState replanted(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) {
            // A CropBlock uses its own age-0 state. Any other plant is set to the lowest value of
            // its age property.
            return crop.getStateForAge(0);
        }
        IntegerProperty age = ageProperty(state);
        return age == null ? state : state.setValue(age, Collections.min(age.getPossibleValues()));
    }

    /** Reaps the block, replanting it, and says what came off. */
    public static List<ItemStack> harvest(ServerLevel level, BlockPos pos, Kind kind, Entity harvester,
                                          ItemStack tool) {
        // Defaults: replant, discard spare seeds when other drops came, and place the seedling at
        // once.
        return harvest(level, pos, kind, harvester, tool, true, false);
    }

    public static List<ItemStack> harvest(ServerLevel level, BlockPos pos, Kind kind, Entity harvester,
                                          ItemStack tool, boolean replant, boolean keepSeeds) {
        return harvest(level, pos, kind, harvester, tool, replant, keepSeeds, true);
    }

    /** The block a crop of {@code kind} is replanted as; a torchflower comes back as a torchflower crop. */
    public static BlockState seedlingOf(BlockState state, Kind kind) {
        // A torchflower always comes back as a torchflower crop; every other plant comes back as
        // replanted gives it.
        return kind == Kind.TORCHFLOWER ? Blocks.TORCHFLOWER_CROP.defaultBlockState() : replanted(state);
    }

    /**
     * Reaps the block at {@code pos} the way its kind is reaped and says what came off. With
     * {@code replant} a seed is paid out of the drops for the replanting; {@code keepSeeds} keeps the
     * remaining seeds, which are otherwise thrown away when anything else dropped. {@code plantNow}
     * decides whether the seedling is placed at once or the spot is left empty.
     */
    public static List<ItemStack> harvest(ServerLevel level, BlockPos pos, Kind kind, Entity harvester,
                                          ItemStack tool, boolean replant, boolean keepSeeds,
                                          boolean plantNow) {
        BlockState state = level.getBlockState(pos);
        List<ItemStack> drops = new ArrayList<>();
        switch (kind) {
            case REPLANT, TORCHFLOWER -> harvestCrop(
                    level, pos, state, kind, harvester, tool, replant, keepSeeds, drops, plantNow);
            case STEM_FRUIT -> {
                // The fruit is taken whole; its drops stand in only when it has no item.
                ItemStack fruit = new ItemStack(state.getBlock().asItem());
                if (fruit.isEmpty()) {
                    drops.addAll(Block.getDrops(state, level,
                        pos,
                        null,
                        harvester,
                        tool));
                } else {
                    drops.add(fruit);
                }
                // No world drops, because the fruit was already counted above and would otherwise
                // be doubled.
                level.destroyBlock(pos, false, harvester);
            }
            case TALL -> {
                int height = 0;
                while (level.getBlockState(pos.above(height)).is(state.getBlock())) height++;
                // Break from the top down.
                for (int i = height - 1; i >= 0; i--) {
                    BlockPos part = pos.above(i);
                    BlockState partState = level.getBlockState(part);
                    // Each part yields itself as an item; loot is used only when the block has no
                    // item.
                    ItemStack drop = new ItemStack(partState.getBlock().asItem());
                    if (drop.isEmpty()) {
                        drops.addAll(Block.getDrops(partState, level, part, null, harvester, tool));
                    } else {
                        drops.add(drop);
                    }
                    level.levelEvent(2014, part, Block.getId(partState));
                    level.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    level.gameEvent(GameEvent.BLOCK_DESTROY, part, GameEvent.Context.of(harvester, partState));
                }
            }
            case BERRY_BUSH -> {
                ItemStack berries = state.getCloneItemStack(level, pos, false);
                // Two or three berries, since nextInt(2) gives 0 or 1.
                drops.add(berries.copyWithCount(2 + level.getRandom().nextInt(2)));
                BlockState picked = state.setValue(SweetBerryBushBlock.AGE, 1);
                // Clients only: no neighbour updates follow the change.
                level.setBlock(pos, picked, Block.UPDATE_CLIENTS);
                level.playSound(null,
                    pos,
                    SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES,
                    SoundSource.BLOCKS,
                    1,
                    0.8F + level.getRandom().nextFloat() * 0.4F);
                level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(harvester, picked));
            }
            case GLOW_BERRIES -> {
                // Always exactly one glow berry, whatever the loot would give.
                drops.add(new ItemStack(Items.GLOW_BERRIES));
                BlockState picked = state.setValue(CaveVines.BERRIES, false);
                level.setBlock(pos, picked, Block.UPDATE_CLIENTS);
                level.playSound(null,
                    pos,
                    SoundEvents.CAVE_VINES_PICK_BERRIES,
                    SoundSource.BLOCKS,
                    1,
                    0.8F + level.getRandom().nextFloat() * 0.4F);
                level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(harvester, picked));
            }
            case PICK -> {
                drops.addAll(pickByHand(level, pos, state, harvester, tool));
                drops.removeIf(ItemStack::isEmpty);
                // Clicking gave nothing: a ripe crop is reaped and replanted instead.
                if (drops.isEmpty() && level.getBlockState(pos) == state && isReplantable(level, pos, state)) {
                    harvestCrop(
                            level, pos, state, Kind.REPLANT, harvester, tool, replant, keepSeeds, drops, true);
                }
                // Remember whether picking this plant yields anything.
                if (!drops.isEmpty()) {
                    CropDetection.pickedSomething(state.getBlock());
                } else if (level.getBlockState(pos) == state) {
                    CropDetection.pickedNothing(state.getBlock());
                }
            }
            case STAGED -> harvestStaged(level, pos, state, harvester, tool, replant, drops);
            case MEGA -> harvestMega(level, pos, state, harvester, tool, replant, drops);
            default -> {
            }
        }
        // This also removes seed stacks that paying for the replant shrank to zero.
        drops.removeIf(ItemStack::isEmpty);
        return drops;
    }

    private static void harvestCrop(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            Kind kind,
            Entity harvester,
            ItemStack tool,
            boolean allowReplant,
            boolean keepSeeds,
            List<ItemStack> drops,
            boolean plant) {
        // Without both replant and plantNow, the spot is cleared to air.
        BlockState seedling = allowReplant && plant
                ? seedlingOf(state, kind)
                : Blocks.AIR.defaultBlockState();
        // The seed is the block's pick item; a torchflower's is torchflower seeds.
        Item seedItem = kind == Kind.TORCHFLOWER
                ? Items.TORCHFLOWER_SEEDS
                : state.getCloneItemStack(level, pos, false).getItem();
        // Drops are rolled from the ripe state before the block is replaced.
        drops.addAll(Block.getDrops(state, level, pos, null, harvester, tool));
        if (allowReplant) {
            // Without keepSeeds, if anything besides seed dropped, every seed is thrown away.
            // Otherwise one seed is paid. Example: 3 wheat and 2 seeds give 3 wheat, or with
            // keepSeeds 3 wheat and 1 seed; 2 seeds alone give 1 seed. If no seed dropped, the
            // replant is free.
            if (!keepSeeds && drops.stream().anyMatch(s -> !s.isEmpty() && !s.is(seedItem))) {
                drops.removeIf(stack -> stack.is(seedItem));
            } else {
                for (ItemStack stack : drops) {
                    if (stack.is(seedItem)) {
                        stack.shrink(1);
                        break;
                    }
                }
            }
        }
        level.levelEvent(2014, pos, Block.getId(state));
        level.setBlock(pos, seedling, Block.UPDATE_ALL);
        // The upper half of a double-height crop would be left hovering in the air.
        BlockPos above = pos.above();
        // The block above is cleared only when it is the same block.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && level.getBlockState(above).is(state.getBlock())) {
            level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(harvester, seedling));
    }

    /**
     * Reaps a crop whose stages are separate blocks: an upper stage above it goes too, and the crop is
     * replanted as its first stage, paid for with one of the drops.
     */
    private static void harvestStaged(
            ServerLevel level, BlockPos pos, BlockState state,
            Entity harvester, ItemStack tool, boolean allowReplant, List<ItemStack> drops) {
        CropDetection.Stages stage = CropDetection.stagesOf(state.getBlock());
        BlockPos above = pos.above();
        BlockState top = level.getBlockState(above);
        CropDetection.Stages topStage = CropDetection.stagesOf(top.getBlock());
        // && binds tighter than ||: the top is taken if it is an upper stage, or if it is the same
        // block with a half property.
        if (topStage != null && topStage.upper()
                || top.is(state.getBlock()) && top.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            drops.addAll(Block.getDrops(top, level, above, null, harvester, tool));
            // These flags update clients and skip shape updates to neighbours.
            level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
        }
        drops.addAll(Block.getDrops(state, level, pos, null, harvester, tool));
        // Without known stages the spot is left as air.
        boolean rePlant = allowReplant && stage != null;
        BlockState replantState = rePlant ? stage.first().defaultBlockState() : Blocks.AIR.defaultBlockState();
        // If no drop places the first stage, nothing is taken and the replant is free.
        if (rePlant) payOneSeed(drops, stage.first());
        level.levelEvent(2014, pos, Block.getId(state));
        level.setBlock(pos, replantState, Block.UPDATE_ALL);
        level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(harvester, replantState));
    }

    /**
     * Reaps a block that stands for a crop: breaks it, and replants the crop in its place where it can
     * grow, tilling dirt beneath a {@link CropBlock} first.
     */
    private static void harvestMega(
            ServerLevel level, BlockPos pos, BlockState state,
            Entity harvester, ItemStack tool, boolean allowReplant, List<ItemStack> drops) {
        // The crop is looked up while the block is still standing, because the lookup reads the
        // block at pos.
        Block crop = CropDetection.megaCropOf(level, pos, state);
        // The block entity is passed so the loot can read it.
        drops.addAll(Block.getDrops(state, level, pos, level.getBlockEntity(pos), harvester, tool));
        level.levelEvent(2014, pos, Block.getId(state));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(harvester, state));
        if (!allowReplant || crop == null) return;
        BlockState initial = replanted(crop.defaultBlockState());
        BlockState beneath = level.getBlockState(pos.below());
        // Dirt, grass and path are tilled to farmland, and only for a CropBlock.
        if (initial.getBlock() instanceof CropBlock && (beneath.is(Blocks.DIRT)
                || beneath.is(Blocks.GRASS_BLOCK) || beneath.is(Blocks.DIRT_PATH))) {
            level.setBlock(pos.below(), Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
            level.playSound(null, pos.below(), SoundEvents.HOE_TILL.value(), SoundSource.BLOCKS, 1, 1);
        }
        // A crop on farmland is planted where there is light enough to grow it.
        boolean inTheLight = level.getRawBrightness(pos.above(), 0) >= 8 || level.canSeeSky(pos.above());
        // If neither test passes, the spot stays empty and no seed is paid.
        if (initial.canSurvive(level, pos)
                || (inTheLight && initial.getBlock() instanceof CropBlock
                && level.getBlockState(pos.below()).getBlock() instanceof FarmlandBlock)) {
            payOneSeed(drops, crop);
            level.setBlock(pos, initial, Block.UPDATE_ALL);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(harvester, initial));
        }
    }

    /** Pays one seed of {@code crop} out of the drops: the first stack whose item places the crop. */
    private static void payOneSeed(List<ItemStack> drops, Block crop) {
        for (ItemStack drop : drops) {
            // Only the first matching non-empty stack is shrunk, by one. With no match, nothing is
            // taken.
            if (drop.getItem() instanceof BlockItem bi && bi.getBlock() == crop && !drop.isEmpty()) {
                drop.shrink(1);
                return;
            }
        }
    }
}

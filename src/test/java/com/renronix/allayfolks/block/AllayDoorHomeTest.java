/*
 * Drives the allay door as a home through Meadow. The player places the door, tames an allay with
 * apples, catches her in a jar and uses the jar on the door. The tests check her moving in, knocks
 * from the owner and from a stranger, refusal of a second allay, and what breaking the door leaves
 * behind.
 */
package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Meadow;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An allay door set down as a home: the player's allay moves in from a jar, a knock brings her out in front of it. */
class AllayDoorHomeTest {
    /**
     * A new Meadow is made for each test method, so homes and allays never carry over between
     * tests.
     */
    private final Meadow meadow = new Meadow();

    /** A wild basic allay the player spawns at {@code at} and tames with apples. */
    private AbstractModAllay tame(BlockPos at) {
        AbstractModAllay allay = meadow.spawn(ModItems.ALLAY_BASIC_SPAWN_EGG.get(), at);
        meadow.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 64));
        // Feeds apples for up to 2400 ticks, waiting for isTame to become true.
        assertTrue(meadow.offer(allay, 2400, allay::isTame), "the apples never tamed it");
        return allay;
    }

    /** The player sets a door down at {@code at}, facing them. */
    private AllayHomeBlockEntity door(BlockPos at) {
        return door(new ItemStack(ModItems.ALLAY_DOOR.get()), at);
    }

    private AllayHomeBlockEntity door(ItemStack door, BlockPos at) {
        // Using the door on the top face of the block below sets it down at the spot itself.
        meadow.use(door, at.below(), Direction.UP);
        // Placement is checked before the cast, so a failed placement fails here with a clear
        // message rather than a ClassCastException.
        assertTrue(meadow.level.getBlockState(at).is(ModBlocks.ALLAY_DOOR.get()));
        return (AllayHomeBlockEntity) meadow.level.getBlockEntity(at);
    }

    /** The player catches the allay in a jar and uses the jar on the door at {@code at}. */
    private void jarInto(AbstractModAllay allay, BlockPos at) {
        meadow.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_JAR.get()));
        meadow.player.interactOn(allay, InteractionHand.MAIN_HAND);
        // The now-filled jar is used on the door's north face.
        meadow.use(meadow.player.getMainHandItem(), at, Direction.NORTH);
    }

    @Test
    void anAllayMovesInAndAKnockBringsHerOutInFront() {
        BlockPos at = meadow.origin.offset(3, 0, 0);
        AllayHomeBlockEntity home = door(at);
        Direction front = meadow.level.getBlockState(at).getValue(AllayDoorBlock.FACING);
        assertEquals(Direction.NORTH, front, "the door faces the player who set it down");

        AbstractModAllay allay = tame(meadow.origin);
        UUID id = allay.getUUID();
        jarInto(allay, at);
        // One occupant, and she is recorded as the resident.
        assertEquals(1, home.getOccupantCount());
        assertEquals(id, home.getResident());
        assertTrue(meadow.player.getMainHandItem().is(ModItems.ALLAY_JAR.get()), "the jar is given back empty");
        // Any other allay's id is refused once she lives there.
        assertFalse(home.isAvailableFor(UUID.randomUUID()), "the home is hers alone");

        // A punch knocks; she answers after the knock's delay.
        meadow.level.getBlockState(at).attack(meadow.level, at, meadow.player);
        // 40 ticks covers the knock's delay before she answers.
        meadow.host.tick(40);
        assertEquals(0, home.getOccupantCount(), "she came out");
        assertTrue(meadow.level.getEntity(id) instanceof AbstractModAllay);
        // With the door facing north, she appears in the block directly north of it.
        assertEquals(at.relative(front), meadow.level.getEntity(id).blockPosition(), "out in front of the door");
    }

    @Test
    void aStrangersClickKnocksAndSheAnswers() {
        BlockPos at = meadow.origin.offset(3, 0, 0);
        AllayHomeBlockEntity home = door(at);
        AbstractModAllay allay = tame(meadow.origin);
        jarInto(allay, at);

        // Someone who isn't hers clicks her door with an empty hand: no screen, only a knock she answers.
        ServerPlayer stranger = meadow.host.join("Knocker");
        // The stranger stands north of the door with yaw 0, facing it.
        stranger.snapTo(at.getX() + 0.5, at.getY(), at.getZ() - 1.5, 0f, 0f);
        stranger.gameMode.useItemOn(stranger, meadow.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false));
        // An empty-handed click from a stranger opens no menu, so the stranger's open menu is
        // still their own inventory.
        assertSame(stranger.inventoryMenu, stranger.containerMenu, "a stranger got her screen");
        // The same 40 ticks as an owner's knock.
        meadow.host.tick(40);
        assertEquals(0, home.getOccupantCount(), "she didn't answer the knock");
        assertTrue(meadow.level.getEntity(allay.getUUID()) instanceof AbstractModAllay);
    }

    @Test
    void aHomeWithSomeoneInItTakesNobodyElse() {
        BlockPos at = meadow.origin.offset(3, 0, 0);
        AllayHomeBlockEntity home = door(at);
        AbstractModAllay first = tame(meadow.origin);
        // The second allay spawns three blocks west, apart from the first.
        AbstractModAllay second = tame(meadow.origin.offset(-3, 0, 0));
        jarInto(first, at);

        // The first click on her door calls her out to her screen; the second finds the home hers all the same.
        jarInto(second, at);
        // The second click with the second allay's filled jar still leaves the home with its first
        // resident.
        meadow.use(meadow.player.getMainHandItem(), at, Direction.NORTH);

        assertEquals(first.getUUID(), home.getResident());
        // The jar still holding her shows the door refused the second allay rather than swallowing
        // her.
        assertTrue(meadow.player.getMainHandItem().is(ModItems.ALLAY_IN_A_JAR.get()), "the second one stays in her jar");
    }

    @Test
    void aBrokenDoorLetsHerOutAndItsItemKeepsHerColours() {
        BlockPos at = meadow.origin.offset(3, 0, 0);
        door(at);
        AbstractModAllay allay = tame(meadow.origin);
        jarInto(allay, at);

        // An empty hand means the door is broken without a tool.
        meadow.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(meadow.player.gameMode.destroyBlock(at));

        assertTrue(meadow.level.getEntity(allay.getUUID()) instanceof AbstractModAllay out && out.isOwnedBy(meadow.player),
                "she came out, still the player's");
        List<ItemEntity> drops = meadow.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1));
        // Exactly one drop, the door item, so no separate jar or allay item falls.
        assertEquals(1, drops.size());
        ItemStack dropped = drops.get(0).getItem();
        assertTrue(dropped.is(ModItems.ALLAY_DOOR.get()));
        assertEquals("basic", dropped.get(ModDataComponents.CHEST_THEME.get()), "the door keeps her colours");
        // She is out in the world, so the item does not carry her as well.
        assertNull(dropped.get(ModDataComponents.STORED_ALLAYS.get()), "she is out, not in the item too");

        BlockPos elsewhere = meadow.origin.offset(-3, 0, 3);
        // A copy is used so the dropped entity's own stack is not spent placing the door.
        AllayHomeBlockEntity again = door(dropped.copy(), elsewhere);
        assertEquals("basic", again.getTheme(), "set down again, it has her colours");
        // The theme carries over to the new door, but no occupant does.
        assertEquals(0, again.getOccupantCount());
    }
}

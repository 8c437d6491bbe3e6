// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.entity.vehicle.boat.Boat;

/** The vanilla entity types the mod names. */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", EntityType.Builder.<ExperienceOrb>of((type, level) -> null, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Allay> ALLAY = EntityType.ALLAY;
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", EntityType.Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Arrow> ARROW = register("arrow", EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", EntityType.Builder.<FishingHook>of(FishingHook::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Minecart> MINECART = register("minecart", EntityType.Builder.<Minecart>of(Minecart::new, MobCategory.MISC).sized(0.98F, 0.7F));
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", EntityType.Builder.<Boat>of(Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<Cat> CAT = EntityType.CAT;
    public static final EntityType<Chicken> CHICKEN = EntityType.CHICKEN;
    public static final EntityType<Cow> COW = EntityType.COW;
    public static final EntityType<net.minecraft.world.entity.animal.MushroomCow> MOOSHROOM = EntityType.MOOSHROOM;
    public static final EntityType<Fox> FOX = EntityType.FOX;
    public static final EntityType<Horse> HORSE = EntityType.HORSE;
    public static final EntityType<Pig> PIG = EntityType.PIG;
    public static final EntityType<Rabbit> RABBIT = EntityType.RABBIT;
    public static final EntityType<Sheep> SHEEP = EntityType.SHEEP;
    public static final EntityType<Wolf> WOLF = EntityType.WOLF;
    public static final EntityType<Husk> HUSK = EntityType.HUSK;
    public static final EntityType<Zombie> ZOMBIE = EntityType.ZOMBIE;
    public static final EntityType<Monster> SKELETON = register("skeleton", EntityType.Builder.<Monster>of((type, level) -> new Monster(type, level) {
    }, MobCategory.MONSTER).sized(0.6F, 1.99F));

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        net.minecraft.resources.ResourceKey<EntityType<?>> key = EntityType.keyOf(name);
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}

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
    /**
     * The factory gives null in this stub, so create() on this type returns null here, unlike
     * Minecraft, where this type builds an ExperienceOrb.
     */
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", EntityType.Builder.<ExperienceOrb>of((type, level) -> null, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    /**
     * Every type here gets an eye height of 0.85 of its height (0.6 gives 0.51), since this
     * Builder has no eyeHeight(), unlike Minecraft, which sets several apart, the allay among
     * them.
     */
    public static final EntityType<net.minecraft.world.entity.animal.allay.Allay> ALLAY = register("allay",
            EntityType.Builder.of(net.minecraft.world.entity.animal.allay.Allay::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", EntityType.Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Arrow> ARROW = register("arrow", EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", EntityType.Builder.<FishingHook>of(FishingHook::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Minecart> MINECART = register("minecart", EntityType.Builder.<Minecart>of(Minecart::new, MobCategory.MISC).sized(0.98F, 0.7F));
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", EntityType.Builder.<Boat>of(Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<net.minecraft.world.entity.animal.feline.Cat> CAT = register("cat",
            EntityType.Builder.of(net.minecraft.world.entity.animal.feline.Cat::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.chicken.Chicken> CHICKEN = register("chicken",
            EntityType.Builder.of(net.minecraft.world.entity.animal.chicken.Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = register("cow",
            EntityType.Builder.of(net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.animal.MushroomCow> MOOSHROOM = register("mooshroom",
            EntityType.Builder.of(net.minecraft.world.entity.animal.MushroomCow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.animal.fox.Fox> FOX = register("fox",
            EntityType.Builder.of(net.minecraft.world.entity.animal.fox.Fox::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.equine.Horse> HORSE = register("horse",
            EntityType.Builder.of(net.minecraft.world.entity.animal.equine.Horse::new, MobCategory.CREATURE).sized(1.3965F, 1.6F));
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = register("pig",
            EntityType.Builder.of(net.minecraft.world.entity.animal.pig.Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<net.minecraft.world.entity.animal.rabbit.Rabbit> RABBIT = register("rabbit",
            EntityType.Builder.of(net.minecraft.world.entity.animal.rabbit.Rabbit::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.animal.sheep.Sheep> SHEEP = register("sheep",
            EntityType.Builder.of(net.minecraft.world.entity.animal.sheep.Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF = register("wolf",
            EntityType.Builder.of(net.minecraft.world.entity.animal.wolf.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Husk> HUSK = register("husk",
            EntityType.Builder.of(net.minecraft.world.entity.monster.zombie.Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = register("zombie",
            EntityType.Builder.of(net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * In this stub a skeleton is a bare anonymous Monster subclass, unlike Minecraft, which builds
     * its own Skeleton class.
     */
    public static final EntityType<Monster> SKELETON = register("skeleton", EntityType.Builder.<Monster>of((type, level) -> new Monster(type, level) {
    }, MobCategory.MONSTER).sized(0.6F, 1.99F));

    private EntityTypes() {
    }

    public static final EntityType<net.minecraft.world.entity.animal.bee.Bee> BEE = register("bee",
            EntityType.Builder.of(net.minecraft.world.entity.animal.bee.Bee::new, MobCategory.CREATURE).sized(0.7F, 0.6F));
    public static final EntityType<net.minecraft.world.entity.animal.Cod> COD = register("cod",
            EntityType.Builder.of(net.minecraft.world.entity.animal.Cod::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F));
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = register("creeper",
            EntityType.Builder.of(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> ENDERMAN = register("enderman",
            EntityType.Builder.of(net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<net.minecraft.world.entity.animal.goat.Goat> GOAT = register("goat",
            EntityType.Builder.of(net.minecraft.world.entity.animal.goat.Goat::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<net.minecraft.world.entity.monster.hoglin.Hoglin> HOGLIN = register("hoglin",
            EntityType.Builder.of(net.minecraft.world.entity.monster.hoglin.Hoglin::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> PILLAGER = register("pillager",
            EntityType.Builder.of(net.minecraft.world.entity.monster.Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.monster.Silverfish> SILVERFISH = register("silverfish",
            EntityType.Builder.of(net.minecraft.world.entity.monster.Silverfish::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
    public static final EntityType<net.minecraft.world.entity.animal.SnowGolem> SNOW_GOLEM = register("snow_golem",
            EntityType.Builder.of(net.minecraft.world.entity.animal.SnowGolem::new, MobCategory.MISC).sized(0.7F, 1.9F));
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = register("villager",
            EntityType.Builder.of(net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.npc.WanderingTrader> WANDERING_TRADER = register("wandering_trader",
            EntityType.Builder.of(net.minecraft.world.entity.npc.WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F));
    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        net.minecraft.resources.ResourceKey<EntityType<?>> key = EntityType.keyOf(name);
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}

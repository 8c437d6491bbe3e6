// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skins, one picked by each player's id. */
public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    /** Slim and wide models of each name, picked by the id's hash. */
    public static PlayerSkin get(UUID id) {
        int pick = Math.floorMod(id.hashCode(), NAMES.length * 2);
        String model = pick < NAMES.length ? "slim" : "wide";
        return new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace(
                "textures/entity/player/" + model + "/" + NAMES[pick % NAMES.length] + ".png")));
    }
}

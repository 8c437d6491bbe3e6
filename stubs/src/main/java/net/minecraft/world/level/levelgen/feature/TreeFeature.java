// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;


/** A tree: the blocks of its trunk and of its foliage. */
public class TreeFeature extends Feature<Object> {
    private final Holder<BlockStateProvider> trunkProvider;
    private final Holder<BlockStateProvider> foliageProvider;

    public TreeFeature(Holder<BlockStateProvider> trunkProvider, Holder<BlockStateProvider> foliageProvider) {
        this.trunkProvider = trunkProvider;
        this.foliageProvider = foliageProvider;
    }

    public Holder<BlockStateProvider> trunkProvider() {
        return trunkProvider;
    }

    public Holder<BlockStateProvider> foliageProvider() {
        return foliageProvider;
    }
}

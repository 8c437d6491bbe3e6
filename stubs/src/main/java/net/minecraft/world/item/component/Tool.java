// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.component;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;

import java.util.List;
import java.util.Optional;

/** A tool's mining rules: which blocks it mines at what speed. */
public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {
    /** One rule: the blocks, the speed on them, and whether they drop. */
    public record Rule(HolderSet<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
    }
}

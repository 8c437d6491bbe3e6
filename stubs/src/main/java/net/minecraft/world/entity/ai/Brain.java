// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** An entity's memories: each a value, kept until erased or until its expiry runs out. */
public class Brain<E extends LivingEntity> {
    /**
     * Any memory type can be read or written in this stub, unlike Minecraft, whose brain holds
     * only the types it was built with and throws when an unregistered one is fetched.
     */
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Map<MemoryModuleType<?>, Long> expiries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        return switch (status) {
            // Every type counts as registered here, unlike Minecraft, where only types the brain
            // was built with pass.
            case REGISTERED -> true;
            case VALUE_PRESENT -> memories.containsKey(type);
            case VALUE_ABSENT -> !memories.containsKey(type);
        };
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) {
            eraseMemory(type);
        } else {
            memories.put(type, value);
            expiries.remove(type);
        }
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) {
        setMemory(type, value);
        if (value != null) expiries.put(type, ticks);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
        expiries.remove(type);
    }

    /** Counts down the memories that expire, erasing those that run out. */
    public void tick() {
        expiries.replaceAll((type, left) -> left - 1);
        expiries.entrySet().removeIf(e -> {
            if (e.getValue() > 0) return false;
            memories.remove(e.getKey());
            return true;
        });
    }
}

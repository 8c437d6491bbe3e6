// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once for each registry, in registration order, to fill it. */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    /** Registers the supplied value under the id if this event is for that registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier name, Supplier<T> valueSupplier) {
        if (key.equals(registryKey)) {
            registerHolder(key, name, valueSupplier.get());
        }
    }

    /** Registers through a helper if this event is for that registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, java.util.function.Consumer<RegisterHelper<T>> consumer) {
        if (key.equals(registryKey)) {
            consumer.accept((name, value) -> registerHolder(key, name, value));
        }
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(Identifier name, T value);
    }

    @SuppressWarnings("unchecked")
    <T> Holder<T> registerHolder(ResourceKey<? extends Registry<T>> key, Identifier name, T value) {
        Registry<T> r = (Registry<T>) registry;
        return r.register(ResourceKey.create(key, name), value);
    }
}

/*
 * Calls register and registerClient on AllayFolksJadePlugin with registrations that only record
 * what they are given. It then checks that the owner provider was registered for AbstractModAllay
 * as both a server data provider and a client component, and that its uid is
 * allayfolks:allay_owner. Because every call is recorded rather than counted, the plugin can
 * register other providers without failing the check.
 */
package com.renronix.allayfolks.compat.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;

/** What the Jade plugin registers on each side. */
class JadePluginTest {
    /**
     * Entry is a record, so equals compares both the provider and the target class, and
     * List.contains can find a matching registration.
     */
    private record Entry(Object provider, Class<?> target) {
    }

    @Test
    void theOwnerLineIsRegisteredOnBothSidesForEveryAllay() {
        List<Entry> server = new ArrayList<>();
        List<Entry> client = new ArrayList<>();
        AllayFolksJadePlugin plugin = new AllayFolksJadePlugin();
        plugin.register(new IWailaCommonRegistration() {
            // Block and entity registrations go into the same list for each side, and only the
            // provider and target class tell them apart.
            @Override
            public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> p, Class<? extends BlockEntity> c) {
                server.add(new Entry(p, c));
            }

            @Override
            public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> p, Class<? extends Entity> c) {
                server.add(new Entry(p, c));
            }
        });
        plugin.registerClient(new IWailaClientRegistration() {
            @Override
            public void registerBlockComponent(IBlockComponentProvider p, Class<? extends Block> c) {
                client.add(new Entry(p, c));
            }

            @Override
            public void registerEntityComponent(IEntityComponentProvider p, Class<? extends Entity> c) {
                client.add(new Entry(p, c));
            }
        });
        // The same INSTANCE is expected on both sides, acting as the data provider and as the
        // tooltip component.
        assertTrue(server.contains(new Entry(AllayOwnerProvider.INSTANCE, AbstractModAllay.class)));
        assertTrue(client.contains(new Entry(AllayOwnerProvider.INSTANCE, AbstractModAllay.class)));
        assertEquals("allayfolks:allay_owner", AllayOwnerProvider.INSTANCE.getUid().toString());
    }
}

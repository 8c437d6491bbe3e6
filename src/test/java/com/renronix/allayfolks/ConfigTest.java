/*
 * Checks Config's read helpers against values set directly on its spec, and the star-prefix rule
 * for blueprint entries.
 */
package com.renronix.allayfolks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.Identifier;

class ConfigTest {
    @AfterEach
    void unload() {
        // Config is static and shared by every test, so the loaded flag and the changed values are
        // put back after each test.
        Config.SPEC.setLoaded(false);
        Config.VILLAGE_HOME_CHANCE.set(Config.VILLAGE_HOME_CHANCE.getDefault());
        Config.JOB_MINER.set(true);
    }

    @Test
    void loadedValuesAreRead() {
        // Values are set after marking the spec loaded, and the helpers below are read only after
        // both.
        Config.SPEC.setLoaded(true);
        Config.VILLAGE_HOME_CHANCE.set(1);
        Config.JOB_MINER.set(false);
        assertEquals(1, Config.villageHomeChance());
        // JOB_MINER set to false turns the "miner" job off.
        assertFalse(Config.jobEnabled("miner"));
        // an id without a switch can always be picked
        assertTrue(Config.jobEnabled("dancer"));
    }

    @Test
    void blueprintEntriesMatchExactlyOrByStarPrefix() {
        Identifier id = Identifier.fromNamespaceAndPath("somemod", "houses/big");
        // A trailing star matches any path that starts with "somemod:houses/", so "houses/big" is
        // listed.
        assertTrue(Config.blueprintListed(List.of("somemod:houses/*"), id));
        assertTrue(Config.blueprintListed(List.of("somemod:houses/big"), id));
        // Without a star the entry must match the whole id, and "somemod:houses" is not
        // "somemod:houses/big".
        assertFalse(Config.blueprintListed(List.of("somemod:houses"), id));
        // The part before the star includes the namespace, so "othermod:*" does not match a
        // "somemod" id.
        assertFalse(Config.blueprintListed(List.of("othermod:*"), id));
    }
}

package com.renronix.allayfolks.mixin;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.gametest.framework.TestFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets a run pick its own tests instead of going through the whole thing.
 *
 * <p>{@code -Dallayfolks.tests=axed,crops} keeps the tests whose name or
 * group mentions one of those words, and only those. A run that asks for a
 * name that matches nothing gets everything.
 */
@Mixin(GameTestServer.class)
abstract class GameTestServerMixin {

    /**
     * Swaps the test collection at the start of create, before the server uses it.
     */
    @ModifyVariable(
            method = "create",
            at = @At("HEAD"),
            argsOnly = true
    )
    private static Collection<TestFunction> allayfolks$onlyTheseTests(
            Collection<TestFunction> tests) {
        String wanted = System.getProperty("allayfolks.tests");
        if (wanted == null || wanted.isBlank()) {
            return tests;
        }
        // For example, " Axed, ,crops" becomes [axed, crops].
        List<String> words = Arrays.stream(wanted.toLowerCase(Locale.ROOT).split(","))
                .map(String::trim)
                .filter(word -> !word.isEmpty())
                .toList();
        // This is a substring match, so "moddedores1" also keeps moddedores10 and up.
        List<TestFunction> kept = tests.stream()
                .filter(test -> words.stream().anyMatch(word ->
                        test.testName().toLowerCase(Locale.ROOT).contains(word)
                                || test.batchName().toLowerCase(Locale.ROOT).contains(word)))
                .toList();
        // If no test matches, the full set runs rather than none.
        return kept.isEmpty() ? tests : kept;
    }
}

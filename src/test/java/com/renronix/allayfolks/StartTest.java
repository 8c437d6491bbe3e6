/*
 * Starts the mod through Launcher and checks what start binds: registry entries, the old-namespace
 * alias, a client-bound payload, a command path and the loaded config. It also runs a command as
 * the player. Finally it scans the main sources for translation keys named outright and requires
 * each to have text in the loaded language.
 */
package com.renronix.allayfolks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.locale.Language;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The mod started as NeoForge starts it (the README's start command), and a command typed there. */
class StartTest {
    private static Launcher started() {
        // Start-up output is written into a byte buffer that nothing reads.
        return Launcher.start(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
    }

    private static Identifier id(String path) {
        // Builds ids in the mod's own namespace.
        return Identifier.fromNamespaceAndPath("allayfolks", path);
    }

    @Test
    void startConstructsBothEntryPointsAndBindsWhatTheyRegister() {
        Launcher launcher = started();
        // Each DeferredRegister is bound when its RegisterEvent is posted.
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("allay_door")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("allay_spirit_spawn_egg")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("undead_skull")));
        assertTrue(BuiltInRegistries.MENU.containsKey(id("chef")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(id("skills_on")));
        // The old namespace resolves through the aliases.
        assertEquals(BuiltInRegistries.ITEM.getValue(id("allay_door")),
                BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("betterallays", "axolotl_barrel")));
        // The "notice" payload must be registered in the TO_CLIENT direction, not merely
        // registered.
        assertTrue(PayloadRegistrar.registered().stream().anyMatch(r -> r.type().id().equals(id("notice"))
                && r.direction() == PayloadRegistrar.Direction.TO_CLIENT));
        // Checks the full literal path exists in the command tree, without running it.
        assertTrue(launcher.world().commandPaths().contains("/allayfolks tips off"));
        assertTrue(Config.SPEC.isLoaded());
    }

    @Test
    void aCommandTypedAtTheStartRunsAsThePlayer() {
        Launcher launcher = started();
        List<String> replies = launcher.world().command("/allayfolks tips off");
        // The reply is compared with the translated text, so this fails both when the wrong
        // message is sent and when the key has no text.
        assertEquals(net.minecraft.network.chat.Component.translatable("message.allayfolks.tips_off").getString(),
                replies.get(0));
        assertTrue(com.renronix.allayfolks.event.AllayMilestones.tipsOff(launcher.world().player()));
        // Turning tips back on checks that the switch works in both directions.
        launcher.world().command("/allayfolks tips on");
        assertTrue(!com.renronix.allayfolks.event.AllayMilestones.tipsOff(launcher.world().player()));
    }

    /** A key the code names outright: the first argument of translatable, keybind or a key mapping, or a branch of a
     *  ternary there; a literal that the code goes on to extend with {@code +} is a prefix, not a key. */
    private static final Pattern LITERAL_KEY = Pattern.compile(
            "(?:translatable\\w*\\(|keybind\\(|KeyMapping\\(|[?:])\\s*\"([a-z_]+\\.allayfolks\\.[\\w.]*[A-Za-z0-9])\"(?!\\s*\\+)");

    @Test
    void everyKeyTheCodeNamesHasAnEnglishText() throws IOException {
        // The game is started first; the returned Launcher is not used here.
        started();
        // A TreeSet reports each missing key once, in sorted order.
        TreeSet<String> missing = new TreeSet<>();
        // The path is relative to the working directory, so the test expects to run from the
        // project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                // Each file is matched as one string, so a call whose literal sits on the next
                // line still matches. For example, translatable("message.allayfolks.tips_off")
                // yields that key. A literal followed by + is skipped, and so is one ending in a
                // dot.
                Matcher key = LITERAL_KEY.matcher(Files.readString(file));
                while (key.find()) {
                    if (!Language.getInstance().has(key.group(1))) missing.add(key.group(1));
                }
            }
        }
        assertTrue(missing.isEmpty(), "no English text for " + missing);
    }
}

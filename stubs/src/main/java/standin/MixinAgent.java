// The stand-in host's start: applies the mixin configs the mods.toml names, with the Mixin library, as each class loads.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The Java agent of the stand-in jar (its manifest's Premain-Class): before the game's and the mod's
 * classes load, boots the Mixin library with {@link MixinHost} as its service, adds the configs that
 * the {@code [[mixins]]} entries of META-INF/neoforge.mods.toml name, starts MixinExtras, and then
 * hands each class the application class loader defines to the Mixin transformer.
 */
public final class MixinAgent {
    /** Packages never handed to the transformer: the JDK, the Mixin library and its ASM, and this hook. */
    private static final List<String> OWN = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/", "standin/Mixin");

    private static volatile boolean started;
    private static final List<String> configs = new ArrayList<>();
    /** Each class a transform failed on, with why (the class then loads without its mixins). */
    private static final Map<String, Throwable> failures = new ConcurrentHashMap<>();

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        MixinBootstrap.init();
        MixinHost.enterDefaultPhase();
        for (String config : configNames(loader)) {
            Mixins.addConfiguration(config);
            configs.add(config);
        }
        // MixinExtras adds its injectors to the active transformer: make that first.
        IMixinTransformer transformer = MixinHost.transformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new Hook(transformer, loader));
        started = true;
    }

    /**
     * Runs the main class again in a JVM of its own with the stand-in jar as its agent, on this class
     * loader's class path, with the standin, neoforge, allayfolks and slf4j settings and this process's
     * standard input and output; gives its exit code. For a start in a JVM that began without the agent
     * (mvn exec:java runs in Maven's own JVM, where the mod's classes can't be changed as they load).
     */
    static int runWithAgent(Class<?> main, String[] args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        try {
            command.add("-javaagent:" + Path.of(MixinAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (java.net.URISyntaxException e) {
            throw new IOException("no path for the stand-in jar", e);
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("standin.") || key.startsWith("neoforge.") || key.startsWith("allayfolks.")
                    || key.startsWith("org.slf4j.")) {
                command.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        List<String> path = new ArrayList<>();
        for (ClassLoader l = Thread.currentThread().getContextClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof java.net.URLClassLoader urls) {
                for (java.net.URL url : urls.getURLs()) {
                    try {
                        path.add(Path.of(url.toURI()).toString());
                    } catch (java.net.URISyntaxException | IllegalArgumentException e) {
                        // not a file: leave it out
                    }
                }
            }
        }
        path.add(System.getProperty("java.class.path"));
        command.add("-classpath");
        command.add(String.join(java.io.File.pathSeparator, path));
        command.add(main.getName());
        command.addAll(List.of(args));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /** Whether the agent started (the JVM was given -javaagent with the stand-in jar). */
    static boolean started() {
        return started;
    }

    static List<String> configs() {
        return List.copyOf(configs);
    }

    static Map<String, Throwable> failures() {
        return Map.copyOf(failures);
    }

    /** The config names of the [[mixins]] entries of the mods.toml (on the class path, else standin.mods). */
    private static List<String> configNames(ClassLoader loader) {
        String text = null;
        try (InputStream in = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in != null) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
            // try the source tree
        }
        Path file = Path.of(System.getProperty("standin.mods", "src/main/resources/META-INF/neoforge.mods.toml"));
        try {
            if (text == null && Files.isRegularFile(file)) {
                text = Files.readString(file);
            }
        } catch (IOException ignored) {
            // no mods.toml: no configs
        }
        List<String> names = new ArrayList<>();
        if (text == null) {
            return names;
        }
        String section = "";
        for (String raw : text.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                section = line.replaceAll("[\\[\\]\\s]", "");
            } else if (section.equals("mixins") && line.startsWith("config") && line.contains("=")) {
                names.add(line.substring(line.indexOf('=') + 1).strip().replaceAll("^\"|\"$", ""));
            }
        }
        return names;
    }

    /** Hands each class of the application class loader to the Mixin transformer, one at a time. */
    private record Hook(IMixinTransformer transformer, ClassLoader loader) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader from, String name, Class<?> redefined, ProtectionDomain domain,
                                byte[] bytes) {
            if (from != loader || name == null || redefined != null || OWN.stream().anyMatch(name::startsWith)) {
                return null;
            }
            String dotted = name.replace('/', '.');
            MixinHost.loaded(dotted);
            synchronized (this) {
                try {
                    byte[] out = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM would drop a thrown error silently and load the class unchanged: keep and say why.
                    failures.put(dotted, t);
                    System.err.println("[mixin] FAILED on " + dotted + ": " + t);
                    return null;
                }
            }
        }
    }
}

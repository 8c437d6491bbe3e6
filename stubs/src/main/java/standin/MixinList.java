// The stand-in host's start: lists each mixin the mod's mixin configs name, as applied or skipped (with why).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Reads mixin config files (their package and their common and client mixin lists) and tells, for each
 * mixin, whether the Mixin library applied it to its targets. A target class not loaded yet is loaded
 * now (not initialised), as the library's own audit does, so that every mixin has had its chance.
 */
final class MixinList {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String PSEUDO = "Lorg/spongepowered/asm/mixin/Pseudo;";

    private MixinList() {
    }

    /** Prints one line a mixin; what failed is added to the problems. */
    static void print(List<String> configs, ClassLoader loader, boolean client, PrintStream out, List<String> problems) {
        if (configs.isEmpty()) {
            out.println("== mixins: (no mixin config)");
            return;
        }
        out.println("== mixins" + (MixinAgent.started() ? " (applied by the Mixin library as each class loads):"
                : ": not applied (the JVM was started without -javaagent:<the stand-in jar>)"));
        for (String config : configs) {
            JsonObject json = load(config, loader);
            if (json == null) {
                out.println("   " + config + " (not found)");
                problems.add("mixin config " + config + " not found");
                continue;
            }
            String pkg = json.has("package") ? json.get("package").getAsString() : "";
            out.println("   " + config + ":");
            for (String name : names(json.getAsJsonArray("mixins"))) {
                out.println("     " + state(pkg + "." + name, config + ":" + name, name, loader, true, problems));
            }
            // Only the config's "mixins" and "client" lists are read here. The Mixin library also
            // reads a "server" list and applies it on a dedicated server, but mixins named only
            // there are not listed.
            for (String name : names(json.getAsJsonArray("client"))) {
                out.println("     " + state(pkg + "." + name, config + ":" + name, name, loader, client, problems));
            }
        }
    }

    /** "applied  Name -> target" or "skipped  Name: why" or "FAILED   Name: why". */
    private static String state(String mixin, String applied, String name, ClassLoader loader, boolean onThisSide, List<String> problems) {
        ClassNode node = read(mixin, loader);
        if (node == null) {
            problems.add("mixin " + mixin + " is not built");
            return "FAILED   " + name + ": its class is not built";
        }
        List<String> targets = new ArrayList<>();
        boolean pseudo = false;
        for (AnnotationNode a : annotations(node)) {
            if (a.desc.equals(PSEUDO)) {
                pseudo = true;
            } else if (a.desc.equals(MIXIN) && a.values != null) {
                for (int i = 0; i < a.values.size(); i += 2) {
                    if (a.values.get(i).equals("value")) {
                        for (Object t : (List<?>) a.values.get(i + 1)) {
                            targets.add(((Type) t).getClassName());
                        }
                    } else if (a.values.get(i).equals("targets")) {
                        for (Object t : (List<?>) a.values.get(i + 1)) {
                            targets.add(((String) t).replace('/', '.'));
                        }
                    }
                }
            }
        }
        if (!onThisSide) {
            for (String target : targets) {
                if (MixinHost.appliedTo(target).contains(applied)) {
                    problems.add("client mixin " + name + " applied to " + target + " on the server");
                    return "FAILED   " + name + ": a client mixin, applied on the server";
                }
            }
            return "skipped  " + name + ": a client mixin, and this is the server";
        }
        if (!MixinAgent.started()) {
            return "listed   " + name + " -> " + String.join(", ", targets);
        }
        List<String> done = new ArrayList<>();
        for (String target : targets) {
            if (loader.getResource(target.replace('.', '/') + ".class") == null) {
                if (pseudo) {
                    return "skipped  " + name + ": its target " + target
                            + " is absent (@Pseudo: the mod it belongs to is not loaded)";
                }
                problems.add("mixin " + name + ": its target " + target + " is missing");
                return "FAILED   " + name + ": its target " + target + " is missing";
            }
            try {
                Class.forName(target, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                // the failure below tells why
            }
            Throwable failed = MixinAgent.failures().get(target);
            if (!MixinHost.appliedTo(target).contains(applied)) {
                String why = failed != null ? failed.toString() : "not applied";
                problems.add("mixin " + name + " on " + target + ": " + why);
                return "FAILED   " + name + " on " + target + ": " + why;
            }
            done.add(target);
        }
        return "applied  " + name + " -> " + String.join(", ", done);
    }

    private static List<AnnotationNode> annotations(ClassNode node) {
        List<AnnotationNode> all = new ArrayList<>();
        if (node.visibleAnnotations != null) {
            all.addAll(node.visibleAnnotations);
        }
        if (node.invisibleAnnotations != null) {
            all.addAll(node.invisibleAnnotations);
        }
        return all;
    }

    /** The mixin's class file, read without loading it (a mixin class can't be loaded directly). */
    private static ClassNode read(String className, ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                return null;
            }
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
            return node;
        } catch (IOException e) {
            return null;
        }
    }

    private static JsonObject load(String config, ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in != null) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException | RuntimeException ignored) {
            // not readable
        }
        return null;
    }

    private static List<String> names(JsonArray array) {
        List<String> names = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                names.add(e.getAsString());
            }
        }
        return names;
    }
}

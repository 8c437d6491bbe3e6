// The stand-in host's start: the Mixin library's service for this host (class bytes, side, resources, log).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.IConsumer;

/**
 * The Mixin service of the stand-in host (registered in META-INF/services): classes and their bytes
 * come from the application class loader, the side is the one {@code standin.dist} names (CLIENT
 * unless "server"), and the mixins applied are recorded for the start's list.
 */
public final class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider,
        IClassTracker, IMixinAuditTrail {
    private static IMixinTransformerFactory factory;
    private static IConsumer<MixinEnvironment.Phase> phases;
    /** Each class the application class loader defined since the agent started. */
    private static final Set<String> loaded = ConcurrentHashMap.newKeySet();
    /** Target class to the mixins applied to it. */
    private static final Map<String, Set<String>> applied = new ConcurrentHashMap<>();
    private static final Set<String> invalid = ConcurrentHashMap.newKeySet();

    /** The library's transformer, made from the factory it offered this service at its bootstrap. */
    static IMixinTransformer transformer() {
        if (factory == null) {
            throw new IllegalStateException("the Mixin library offered no transformer factory");
        }
        return factory.createTransformer();
    }

    /**
     * The game is ready for the default phase's configs (the library starts in its pre-init phase); the
     * side is the dist's, as the library's own detection knows no side for this host.
     */
    static void enterDefaultPhase() {
        if (phases == null) {
            throw new IllegalStateException("the Mixin library wired no phase switch to this service");
        }
        phases.accept(MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getDefaultEnvironment().setSide(
                "server".equalsIgnoreCase(System.getProperty("standin.dist")) ? MixinEnvironment.Side.SERVER
                        : MixinEnvironment.Side.CLIENT);
    }

    static void loaded(String className) {
        loaded.add(className);
    }

    /** The mixins ("config:Mixin") applied to this target so far. */
    static Set<String> appliedTo(String target) {
        return applied.getOrDefault(target, Set.of());
    }

    private static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }

    @Override
    public String getName() {
        return "Stand-in host";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory f) {
            factory = f;
        }
    }

    /** Keeps the library's phase switch for {@link #enterDefaultPhase}. */
    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    /** No other class transformers run here. */
    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return this;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_25;
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Log(name);
    }

    // ---------------------------------------------------------------- classes and their bytes

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, ClassReader.EXPAND_FRAMES);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }

    /** Reads the class file from the class loader (no other transformer runs here). */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        String path = name.replace('.', '/') + ".class";
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    // ---------------------------------------------------------------- loaded classes and what was applied

    @Override
    public void registerInvalidClass(String className) {
        invalid.add(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
        return loaded.contains(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        return invalid.contains(className) ? "INVALID" : "";
    }

    /** Keeps "config:Mixin" (the library names a mixin by its config and its name in it, then its mod). */
    @Override
    public void onApply(String className, String mixinName) {
        String mixin = mixinName.contains(" ") ? mixinName.substring(0, mixinName.indexOf(' ')) : mixinName;
        applied.computeIfAbsent(className.replace('/', '.'), c -> ConcurrentHashMap.newKeySet()).add(mixin);
    }

    @Override
    public void onPostProcess(String className) {
    }

    @Override
    public void onGenerate(String className, String generatorName) {
    }

    // ---------------------------------------------------------------- the library's other services

    /** Boots nothing more: this service needs no set-up before the library asks for it. */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override
        public String getName() {
            return "Stand-in host";
        }

        @Override
        public String getServiceClassName() {
            return MixinHost.class.getName();
        }

        @Override
        public void bootstrap() {
        }
    }

    /** The library's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key) {
            return (T) values.get(((Key) key).name());
        }

        @Override
        public synchronized void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            return value != null ? value.toString() : defaultValue;
        }
    }

    /** The library's log: warnings and errors go to standard error as "[mixin] ..."; the rest is dropped. */
    private static final class Log extends LoggerAdapterAbstract {
        Log(String name) {
            super(name);
        }

        @Override
        public String getType() {
            return "stand-in";
        }

        @Override
        public void catching(Level level, Throwable t) {
            log(level, "caught", t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            StringBuilder text = new StringBuilder();
            int arg = 0;
            int at = 0;
            for (int i = message.indexOf("{}"); i >= 0; i = message.indexOf("{}", at)) {
                text.append(message, at, i).append(arg < params.length ? String.valueOf(params[arg++]) : "{}");
                at = i + 2;
            }
            text.append(message.substring(at));
            Throwable t = params.length > arg && params[params.length - 1] instanceof Throwable th ? th : null;
            print(level, text.toString(), t);
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            print(level, message, t);
        }

        private void print(Level level, String message, Throwable t) {
            if (level != Level.FATAL && level != Level.ERROR && level != Level.WARN) {
                return;
            }
            System.err.println("[mixin] " + level + ": " + message + (t != null ? " (" + t + ")" : ""));
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            return t;
        }
    }
}

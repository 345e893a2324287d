// Stand-in for the game's mod loader: it weaves the mod's mixin configuration into the game's stand-in
// classes with the real Mixin library as they load, and runs the game and the mod inside one class
// loader, so that both see the same woven classes.
package host.loader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class ModLoader {
    /** The game's, the mod's and the host example's packages: these load woven, the rest from the parent. */
    private static final List<String> WOVEN = List.of("net.minecraft.", "com.viaversion.", "net.raphimc.", "demo.");
    private static final ClassLoader PARENT = ModLoader.class.getClassLoader();
    private static IMixinTransformer transformer;
    private static ClassLoader loader;

    private ModLoader() {
    }

    /** Boots Mixin with the mod's configuration once and returns the loader that the game runs in. */
    public static synchronized ClassLoader loader() {
        if (loader != null) return loader;
        System.setProperty("mixin.service", Service.class.getName());
        MixinBootstrap.init();
        // The mixin configuration is one fixed name in this stub, unlike a real mod loader, which
        // reads the configurations that each mod lists in its own metadata.
        Mixins.addConfiguration("viafabricplus.mixins.json");
        // The side is always CLIENT in this stub, while a real mod loader sets it from whether the
        // game runs as a client or as a dedicated server.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            // Mixins are applied only from the default phase on, and nothing else moves there.
            final Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin environment did not start", e);
        }
        transformer = ((Service) MixinService.getService()).transformer();
        loader = new Woven();
        return loader;
    }

    /** Runs the main method of a class inside the woven loader, as the game is started. */
    public static void launch(final String mainClass, final String[] args) throws ReflectiveOperationException {
        loader().loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static byte[] bytes(final String name) throws ClassNotFoundException {
        try (InputStream in = PARENT.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (final IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Child first for the woven packages, so the woven copy is the only one the game and the mod see. */
    private static final class Woven extends ClassLoader {
        private Woven() {
            super(PARENT);
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null && WOVEN.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
                if (type == null) {
                    final byte[] woven = transformer.transformClassBytes(name, name, bytes(name));
                    type = defineClass(name, woven, 0, woven.length);
                }
                if (resolve) resolveClass(type);
                return type;
            }
        }
    }

    /** Mixin's view of this loader: where classes, their bytes and resources come from. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        private IMixinTransformer transformer() {
            return getInternal(IMixinTransformerFactory.class).createTransformer();
        }

        @Override
        public String getName() {
            return "ModLoader";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return null;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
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
        public InputStream getResourceAsStream(final String name) {
            return PARENT.getResourceAsStream(name);
        }

        @Override
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(final String name) throws ClassNotFoundException {
            return findClass(name, true);
        }

        @Override
        public Class<?> findClass(final String name, final boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, loader());
        }

        @Override
        public Class<?> findAgentClass(final String name, final boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, PARENT);
        }

        @Override
        public ClassNode getClassNode(final String name) throws ClassNotFoundException {
            return getClassNode(name, true);
        }

        @Override
        public ClassNode getClassNode(final String name, final boolean runTransformers) throws ClassNotFoundException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(final String name, final boolean runTransformers, final int readerFlags) throws ClassNotFoundException {
            final ClassNode node = new ClassNode();
            new ClassReader(bytes(name)).accept(node, readerFlags);
            return node;
        }
    }

    /** Mixin's global properties, kept in memory. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override
        public IPropertyKey resolveKey(final String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(final IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        public void setProperty(final IPropertyKey key, final Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(final IPropertyKey key, final T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(final IPropertyKey key, final String defaultValue) {
            final Object value = values.get(key);
            return value == null ? defaultValue : value.toString();
        }

        private record Key(String name) implements IPropertyKey {
        }
    }
}

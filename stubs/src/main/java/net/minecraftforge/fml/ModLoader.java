// Stand-in for net.minecraftforge.fml.ModLoader (Forge 47), written for this project's stand-in host.
// Finds the mods as Forge does (the class path entries that hold META-INF/mods.toml, scanned for
// @Mod classes), constructs each with its loading context, then runs the loading steps on the mod bus.
// A JVM loads its mods once, for one side.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static ModLoader loaded;

    private final Dist dist;
    private final IEventBus modBus = new EventBus();
    private final List<Class<?>> modClasses;
    private final List<Object> mods = new ArrayList<>();
    private EntityRenderersEvent.RegisterRenderers renderers;

    private ModLoader(Dist dist) {
        this.dist = dist;
        this.modClasses = scanModClasses();
    }

    /** Loads the mods for the given side, or returns those this JVM has loaded already. */
    public static synchronized ModLoader load(Dist dist) {
        if (loaded == null) {
            loaded = new ModLoader(dist);
            loaded.run();
        } else if (loaded.dist != dist) {
            throw new IllegalStateException("Mods are already loaded for " + loaded.dist);
        }
        return loaded;
    }

    private void run() {
        FMLEnvironment.dist = dist;
        for (Class<?> type : modClasses) {
            if (type.isAnnotationPresent(Mod.class)) {
                try {
                    // All mods share the one bus passed here, where Forge gives each mod container
                    // its own bus.
                    mods.add(type.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBus)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Failed to construct mod " + type.getName(), e);
                }
            }
        }
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new SpawnPlacementRegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            renderers = new EntityRenderersEvent.RegisterRenderers();
            modBus.post(renderers);
        }
    }

    /** Every class of the mod files, for annotation-driven loaders such as the voice chat mod's. */
    public List<Class<?>> modClasses() {
        return modClasses;
    }

    public List<Object> mods() {
        return mods;
    }

    /** On the client, the renderer registration event as the mods filled it. */
    public EntityRenderersEvent.RegisterRenderers renderers() {
        return renderers;
    }

    private static List<Class<?>> scanModClasses() {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                for (String name : classNames(tomls.nextElement())) {
                    // Every class in each mod file is loaded here, uninitialized, whereas Forge
                    // reads the class files to find @Mod without loading them.
                    classes.add(Class.forName(name, false, loader));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return classes;
    }

    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class"))
                        .forEach(name -> names.add(toClassName(name)));
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class"))
                        .forEach(file -> names.add(toClassName(root.relativize(file).toString().replace(File.separatorChar, '/'))));
            }
        }
        return names;
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}

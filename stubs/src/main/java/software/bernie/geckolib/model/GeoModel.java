// Stand-in for software.bernie.geckolib.model.GeoModel (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");
    /**
     * Parsed JSON per location, shared by all models; unlike GeckoLib, which bakes files when
     * resources reload, the stub reads each file from the classpath on first use and keeps it.
     */
    private static final Map<ResourceLocation, JsonObject> FILES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** Host side: the geometry file, read once; a missing or malformed file throws, naming it. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return BAKED.computeIfAbsent(location, loc -> {
            JsonArray geometries = load(loc).getAsJsonArray("minecraft:geometry");
            if (geometries == null || geometries.isEmpty()) {
                throw new IllegalStateException("No geometry in model file: " + loc);
            }
            // Only the first geometry is kept, and of each cube only its origin and size; pivots,
            // rotations, UVs and bone nesting are dropped, unlike GeckoLib's baked model.
            JsonObject geometry = geometries.get(0).getAsJsonObject();
            List<String> bones = new ArrayList<>();
            List<double[]> cubes = new ArrayList<>();
            JsonArray boneArray = geometry.getAsJsonArray("bones");
            for (JsonElement boneElement : boneArray == null ? new JsonArray() : boneArray) {
                JsonObject bone = boneElement.getAsJsonObject();
                bones.add(bone.get("name").getAsString());
                JsonArray cubeArray = bone.getAsJsonArray("cubes");
                for (JsonElement cubeElement : cubeArray == null ? new JsonArray() : cubeArray) {
                    JsonArray origin = cubeElement.getAsJsonObject().getAsJsonArray("origin");
                    JsonArray size = cubeElement.getAsJsonObject().getAsJsonArray("size");
                    cubes.add(new double[] {origin.get(0).getAsDouble(), origin.get(1).getAsDouble(), origin.get(2).getAsDouble(),
                            size.get(0).getAsDouble(), size.get(1).getAsDouble(), size.get(2).getAsDouble()});
                }
            }
            String identifier = geometry.getAsJsonObject("description").get("identifier").getAsString();
            return new BakedGeoModel(identifier, List.copyOf(bones), List.copyOf(cubes));
        });
    }

    /**
     * Host side: runs every controller of the animatable for one frame at the given tick, with the
     * animation lengths from this model's animation file.
     */
    public void handleAnimations(T animatable, double tick) {
        ResourceLocation file = getAnimationResource(animatable);
        for (AnimationController<?> controller : animatable.getAnimatableInstanceCache().getManager()
                .getAnimationControllers().values()) {
            controller.process(tick, name -> getAnimationLength(file, name));
        }
    }

    /** Host side: the animation's length in ticks (0 when it has none); an unknown name is warned about. */
    public double getAnimationLength(ResourceLocation file, String animationName) {
        JsonObject animations = load(file).getAsJsonObject("animations");
        JsonElement animation = animations == null ? null : animations.get(animationName);
        if (animation == null) {
            if (warned.add(file + "#" + animationName)) {
                LOGGER.warn("Could not find animation: {} in animation file {}", animationName, file);
            }
            return 0;
        }
        JsonElement length = animation.getAsJsonObject().get("animation_length");
        // Seconds to ticks: an animation_length of 1.5 gives 30; with no animation_length the stub
        // gives 0, where GeckoLib works the length out from the keyframes.
        return length == null ? 0 : length.getAsDouble() * 20;
    }

    private static JsonObject load(ResourceLocation location) {
        return FILES.computeIfAbsent(location, loc -> {
            String path = "assets/" + loc.getNamespace() + "/" + loc.getPath();
            InputStream in = GeoModel.class.getClassLoader().getResourceAsStream(path);
            if (in == null) {
                throw new IllegalStateException("Resource not found: " + loc + " (" + path + ")");
            }
            try (in) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Unable to read " + loc + ": " + e.getMessage(), e);
            }
        });
    }
}

/*
 * Boots a client-side world and checks how a dweller is drawn: which render layers the renderer
 * emits under different light, and which GeckoLib animation its controller selects as movement and
 * behaviour change. Each frame sets the dweller's velocity, ticks the server once and renders, so
 * the controller is evaluated from state the tick just produced. Every animation name recorded
 * along the way is finally looked up in the animation JSON in the resources.
 */
package com.nordara.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordara.mod.TestWorld;
import com.nordara.mod.client.renderer.DwellerRenderer;
import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.entity.DwellerEntity.BehaviorType;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.core.animation.AnimationController;

class DwellerRendererTest {
    @TempDir
    File dir;
    TestWorld world;
    EntityRenderDispatcher client;

    @BeforeEach
    void boot() {
        // Dist.CLIENT makes the boot register renderers, and the dispatcher is built from the
        // renderers the mods provide.
        world = TestWorld.boot(dir, Dist.CLIENT);
        client = EntityRenderDispatcher.fromEvent(world.host.mods.renderers());
        // Day time 1000 is daylight, the starting state for the glow checks.
        world.level.setDayTime(1000L);
    }

    /**
     * Renders one frame into a recording buffer and reduces each draw to "renderType texture" in
     * draw order, so layer lists compare as plain strings.
     */
    private List<String> draw(DwellerEntity dweller) {
        RecordingBufferSource buffers = new RecordingBufferSource();
        client.render(dweller, 0.0F, buffers);
        return buffers.getDraws().stream().map(draw -> draw.renderType() + " " + draw.texture()).toList();
    }

    private static final String BASE = "entity_cutout_no_cull nordara:textures/entity/dweller.png";
    private static final String EYES = "entity_cutout_no_cull nordara:textures/entity/dweller_glowmask.png";
    private static final String GLOW = "eyes nordara:textures/entity/dweller_glowmask.png";

    @Test
    void theClientDrawsTheDwellerWithItsEyeLayerAndTheGlowOnlyInTheDark() {
        DwellerEntity dweller = world.dweller(BehaviorType.STALK_CHASE, 0.5D, 64.0D, 0.5D);
        assertInstanceOf(DwellerRenderer.class, client.getRenderer(dweller));
        // By day only the base texture and the glowmask drawn as a cutout layer appear.
        assertEquals(List.of(BASE, EYES), draw(dweller));

        // Time 13000 is night and adds the eyes-type glow layer; at 23001 the glow is gone again.
        world.level.setDayTime(13000L);
        assertEquals(List.of(BASE, EYES, GLOW), draw(dweller));
        world.level.setDayTime(23001L);
        assertEquals(List.of(BASE, EYES), draw(dweller));

        // A stone slab at y 70 over the dweller at y 64 darkens its spot in daytime and brings the
        // glow back, so the glow follows the light at the dweller and not only the clock.
        world.level.fill(-2, 70, -2, 2, 70, 2, Blocks.STONE);
        assertEquals(List.of(BASE, EYES, GLOW), draw(dweller));
    }

    @Test
    void theAnimationFollowsTheDwellersStateAndEveryNameIsInTheAnimationFile() throws Exception {
        DwellerEntity dweller = world.dweller(BehaviorType.STALK_CHASE, 0.5D, 64.0D, 0.5D);
        AnimationController<?> controller = dweller.getAnimatableInstanceCache().getManager().getAnimationControllers().get("controller");
        List<String> played = new ArrayList<>();
        // The saved RunType picks which run animation this dweller uses: 0 gives running, any
        // other value running2.
        String run = dweller.m_20240_(new net.minecraft.nbt.CompoundTag()).m_128451_("RunType") == 0 ? "running" : "running2";

        // Speeds 0, 0.2 and 0.6 step through idle, walking and the walk_run transition; a second
        // frame at 0.6 shows the transition has ended and the run animation plays.
        assertEquals("idle", frame(dweller, controller, 0.0D, played));
        assertEquals("walking", frame(dweller, controller, 0.2D, played));
        assertEquals("walk_run", frame(dweller, controller, 0.6D, played));
        assertEquals(run, frame(dweller, controller, 0.6D, played));
        // A 10-tick pounce preparation overrides movement with the crawl transition; the 12 ticks
        // after it outlast the preparation before the behaviour is switched to CRAWL.
        dweller.beginPouncePrep(10);
        assertEquals("walk/run_crawl", frame(dweller, controller, 0.0D, played));
        world.tick(12);
        dweller.setBehaviorType(BehaviorType.CRAWL);
        assertEquals("crawling", frame(dweller, controller, 0.2D, played));
        dweller.setBehaviorType(BehaviorType.STALK_CHASE);
        // Going back from CRAWL to STALK_CHASE plays the transition out of the crawl.
        assertEquals("crawl_run/walk", frame(dweller, controller, 0.2D, played));

        // A stone column at x 2 beside the dweller, with velocity into it and upward, sets up a
        // climb, so after one tick the climb transition is current.
        world.level.fill(2, 64, -1, 2, 70, 1, Blocks.STONE);
        dweller.m_6021_(1.5D, 65.0D, 0.5D);
        dweller.m_20334_(0.3D, 0.4D, 0.0D);
        world.tick(1);
        render(dweller, played, controller);
        assertEquals("walk/run_climb", controller.getCurrentAnimationName());

        // The attacker stands one block from the player along z with both angles zeroed; the
        // attack must succeed and the last name played must be one of the two attack variants.
        ServerPlayer player = world.join("Steve", 0.5D, 3.5D);
        DwellerEntity attacker = world.dweller(BehaviorType.STALK_CHASE, 0.5D, 64.0D, 2.5D);
        attacker.m_146922_(0.0F);
        attacker.m_5618_(0.0F);
        assertTrue(attacker.m_7327_(player));
        render(attacker, played, attacker.getAnimatableInstanceCache().getManager().getAnimationControllers().get("controller"));
        assertTrue(List.of("attack_walk", "attack_run").contains(played.get(played.size() - 1)), played::toString);

        DwellerEntity stare = world.dweller(BehaviorType.STARE, 40.5D, 64.0D, 40.5D);
        world.tick(1);
        AnimationController<?> stareController = stare.getAnimatableInstanceCache().getManager().getAnimationControllers().get("controller");
        render(stare, played, stareController);
        // A STARE dweller with no other input plays idle2 after one tick.
        assertEquals("idle2", stareController.getCurrentAnimationName());

        DwellerEntity peek = world.dweller(BehaviorType.PEEK, -40.5D, 64.0D, -40.5D);
        // Watching must be set before peek plays one of its two peek animations.
        peek.setPeekWatching(true);
        world.tick(1);
        AnimationController<?> peekController = peek.getAnimatableInstanceCache().getManager().getAnimationControllers().get("controller");
        render(peek, played, peekController);
        assertTrue(List.of("peeking", "peeking2").contains(peekController.getCurrentAnimationName()));

        // Every name collected from all four controllers must be a key under animations in the
        // resource file, so a name that differs between code and JSON fails here.
        JsonObject animations;
        try (InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/assets/nordara/animations/dweller.animation.json"),
                StandardCharsets.UTF_8)) {
            animations = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
        }
        played.forEach(name -> assertTrue(animations.has(name), name));
    }

    /** One server tick with the dweller pushed along x at the given speed, then one drawn frame. */
    private String frame(DwellerEntity dweller, AnimationController<?> controller, double speed, List<String> played) {
        // Only x speed is set; the y component is carried over so a fall or climb in progress is
        // kept.
        dweller.m_20334_(speed, dweller.m_20184_().f_82480_, 0.0D);
        world.tick(1);
        render(dweller, played, controller);
        return controller.getCurrentAnimationName();
    }

    /**
     * Only the last name the controller has played after this render is recorded, so names played
     * and replaced within the same frame are never checked against the file.
     */
    private void render(DwellerEntity dweller, List<String> played, AnimationController<?> controller) {
        draw(dweller);
        List<String> names = controller.getPlayedAnimations();
        played.add(names.get(names.size() - 1));
    }
}

/*
 * Each test boots a world, joins players who switch alerts on, and ticks the server while pinning
 * the day time to a field before every tick, so a test picks day or night once and the clock never
 * moves on. Results are read two ways: alert messages scanned from a player's inbox by prefix, and
 * key=value lines in the debug log parsed with regular expressions for decision, reason, context,
 * chance, roll and game time. The tests cover where an encounter places a dweller, the daytime
 * check rhythm, context classification, limits on behaviour history, the single-dweller cap and
 * rejection near water.
 */
package com.nordara.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.nordara.mod.TestWorld;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encounters as the server's player ticks drive them, read from the alerts of a player who turned them on and
 * from the debug log. A 1×2 pocket in the stone is a cave where encounters start but can never materialize.
 */
class DwellerEncounterSpawnHandlerTest {
    /**
     * Captures the behaviour name and the delay in seconds from an encounter-start alert.
     */
    private static final Pattern STARTED = Pattern.compile("encounter started: (\\w+) in (\\d+)s");
    @TempDir
    File dir;
    private TestWorld w;
    /**
     * Applied before every tick by tick(); 6000 is midday, and night tests set 18000 before
     * joining anyone.
     */
    private long dayTime = 6000L;

    @BeforeEach
    void boot() {
        w = TestWorld.boot(dir);
    }

    @Test
    void surfaceEncounterAtNightSpawnsADwellerOutOfViewWithAlertsAndLogLines() throws IOException {
        dayTime = 18000L;
        // A spectator who never turned alerts on, to show alerts reach only players who asked for
        // them.
        ServerPlayer quiet = w.server.joinPlayer("Quiet", 2);
        quiet.m_143403_(GameType.SPECTATOR);
        ServerPlayer p = join("Alex", 0.5, 64, 0.5);
        // The fixed view gives the out-of-view check in encounter a stable direction to measure
        // against.
        p.setView(37.0F, 20.0F);
        encounter(p, 64);
        assertTrue(quiet.messages().isEmpty(), "a player without alerts gets none");
        String log = String.join("\n", log());
        for (String line : List.of("decision=ALLOW reason=encounter_started context=surface",
                "decision=SPAWNED reason=finalize_spawn behavior=", "decision=ALLOW reason=encounter_materialized")) {
            assertTrue(log.contains(line), line);
        }
        // Each roll logged under encounter_chance for the surface must be at or above the logged
        // chance of 0.35.
        Matcher roll = Pattern.compile("reason=encounter_chance context=surface chance=0.35 roll=([\\d.]+)").matcher(log);
        while (roll.find()) {
            assertTrue(Double.parseDouble(roll.group(1)) >= 0.35, roll.group());
        }
    }

    @Test
    void caveEncounterByDaySpawnsTheDwellerInsideTheCave() {
        // Clears a room from y 30 to 33 across x -66 to 66 and z -66 to 1, wide enough for the
        // cave distance range in encounter, which reaches 64.7 blocks.
        w.level.fill(-66, 30, -66, 66, 33, 1, Blocks.AIR);
        ServerPlayer p = join("Cave", 0.5, 30, 0.5);
        // Floor y 30 is the cleared floor, which encounter checks against the dweller's feet.
        DwellerEntity dweller = encounter(p, 30);
        assertFalse(w.level.m_45527_(dweller.m_20183_().m_7494_()), "under the cave roof");
    }

    @Test
    void surfaceChecksByDayFailEvery1200Or2400TicksNeverThreeShortInARow() throws IOException {
        ServerPlayer p = join("Day", 0.5, 64, 0.5);
        // The +1 offset makes the first gap count from the next tick, and it too must come out at
        // exactly 1200 or 2400.
        long last = w.level.m_46467_() + 1;
        List<Long> gaps = new ArrayList<>();
        for (int check = 0; check < 40; check++) {
            // Waiting 2401 ticks is one more than the longest allowed gap, so a missed check fails
            // the await.
            await(p, "spawn check failed: surface daytime", 2401);
            gaps.add(w.level.m_46467_() - last);
            last = w.level.m_46467_();
        }
        // Each gap is 1200 or 2400 ticks, and no three gaps in a row sum to 3600, which with these
        // values happens only when all three are 1200.
        for (int i = 0; i < gaps.size(); i++) {
            assertTrue(gaps.get(i) == 1200 || gaps.get(i) == 2400, "gaps " + gaps);
            assertFalse(i >= 2 && gaps.get(i) + gaps.get(i - 1) + gaps.get(i - 2) == 3600, "three short gaps: " + gaps);
        }
        // Both lengths must occur across 40 checks, so the spacing is not stuck at one value.
        assertTrue(gaps.contains(1200L) && gaps.contains(2400L), "gaps " + gaps);
        // Every one of the 40 failures has its own log line, with surface=true and night=false.
        assertEquals(40, log().stream().filter(l -> l.contains("decision=REJECT reason=encounter_surface_daytime surface=true night=false")).count());
    }

    @Test
    void contextIsCaveUnderCoverWhenDeepOrBelowSeaLevelElseSurface() throws IOException {
        // Five players 200 blocks apart: a closed pocket at y 30; a shaft at x 200 open from y 50
        // up to the ground at 63; one stone block at y 67 above a player at 64; one at y 75 above
        // a player at 64; and a shaft at x 800 capped by stone at y 53 above a player at 50.
        pocket(0, 0);
        w.level.fill(200, 50, 0, 200, 63, 0, Blocks.AIR);
        w.level.fill(400, 67, 0, 400, 67, 0, Blocks.STONE);
        w.level.fill(600, 75, 0, 600, 75, 0, Blocks.STONE);
        w.level.fill(800, 50, 0, 800, 63, 0, Blocks.AIR);
        w.level.fill(800, 53, 0, 800, 53, 0, Blocks.STONE);
        String[][] cases = {{"0", "30", "cave"}, {"200", "50", "surface"}, {"400", "64", "surface"}, {"600", "64", "cave"}, {"800", "50", "cave"}};
        for (String[] c : cases) {
            join("P" + c[0], Integer.parseInt(c[0]) + 0.5, Integer.parseInt(c[1]), 0.5);
        }
        // 2401 ticks give every player at least one check; a daytime surface rejection is logged
        // without a context field, so that reason alone stands for surface.
        tick(2401);
        List<String> log = log();
        for (String[] c : cases) {
            // Lines are matched by the logged block position, which holds the integer part of the
            // coordinates the player was joined at.
            String line = log.stream().filter(l -> l.contains(" pos=" + c[0] + ", " + c[1] + ", 0 ")).findFirst().orElseThrow();
            String context = line.contains("reason=encounter_surface_daytime") ? "surface" : line.replaceAll(".* context=(\\w+) .*", "$1");
            assertEquals(c[2], context, line);
        }
    }

    @Test
    void behaviourHistoryHoldsPerSessionAndLogoutClearsScheduleHistoryAndPending() throws IOException {
        ServerPlayer p = join("Hist", 0.5, 30, 0.5);
        // The pocket makes every start a cave start that never materializes, so starts keep coming
        // and each one shows a behaviour choice.
        pocket(0, 0);
        List<List<String>> sessions = new ArrayList<>(List.of(new ArrayList<>()));
        // After two stalk_chase starts the player logs out and back in, until the first start after that is a
        // third stalk_chase, which only a cleared history allows.
        boolean freshRepeat = false;
        // At least 40 starts are read, then more until a fresh repeat is seen; 200 starts is the
        // cap before the test gives up.
        for (int starts = 0; starts < 40 || !freshRepeat; starts++) {
            assertTrue(starts < 200, "no stalk_chase right after a logout that followed two");
            List<String> session = sessions.get(sessions.size() - 1);
            String behaviour = started(p).group(1);
            // A fresh repeat is a stalk_chase as the first start of any session after the first.
            freshRepeat |= session.isEmpty() && sessions.size() > 1 && behaviour.equals("stalk_chase");
            session.add(behaviour);
            if (!freshRepeat && session.size() >= 2 && session.subList(session.size() - 2, session.size()).equals(List.of("stalk_chase", "stalk_chase"))) {
                p = rejoin(p);
                sessions.add(new ArrayList<>());
            }
        }
        // Within one session: no behaviour three times running, peek and stare never back to back,
        // and stare at most once in any four consecutive starts.
        for (List<String> s : sessions) {
            for (int i = 1; i < s.size(); i++) {
                assertFalse(i >= 2 && s.get(i).equals(s.get(i - 1)) && s.get(i).equals(s.get(i - 2)), "third repeat: " + s);
                assertFalse(passive(s.get(i)) && passive(s.get(i - 1)), "passive twice: " + s);
                assertFalse(s.get(i).equals("stare") && s.subList(Math.max(0, i - 3), i).contains("stare"), "stare cooldown: " + s);
            }
        }
        // In the cave the logged chance is 0.60, and every logged roll must be at or above it.
        Matcher roll = Pattern.compile("context=cave chance=0.60 roll=([\\d.]+)").matcher(String.join("\n", log()));
        while (roll.find()) {
            assertTrue(Double.parseDouble(roll.group(1)) >= 0.60, roll.group());
        }
    }

    @Test
    void noEncounterStartsOrMaterializesWhileADwellerIsLoaded() throws IOException {
        ServerPlayer p = join("Busy", 0.5, 30, 0.5);
        pocket(0, 0);
        // An encounter is started first, so one is pending when the dweller appears.
        started(p);
        // The dweller stands 2000 blocks from the player, so the block applies to a loaded dweller
        // anywhere in the level, not just one nearby.
        DwellerEntity dweller = w.dweller(DwellerEntity.BehaviorType.STALK_CHASE, 2000.5, 64, 0.5);
        tick(400);
        assertTrue(log().stream().anyMatch(l -> l.contains("decision=REJECT reason=encounter_already_loaded")));
        int lines = log().size();
        // Across a further 2401 ticks not one encounter_ line is logged, so neither checks nor
        // passes run while the dweller stays loaded.
        tick(2401);
        assertFalse(dweller.m_213877_());
        assertTrue(log().subList(lines, log().size()).stream().noneMatch(l -> l.contains("reason=encounter_")), "no check ran");
    }

    @Test
    void candidatesNearWaterAreRejectedOnSixPasses100TicksApart() throws IOException {
        dayTime = 18000L;
        // A 13 by 13 grid of water blocks, 10 apart, is set into the ground at y 62 across x and z
        // -60 to 60, so candidate spots around the player keep landing near water.
        for (int x = -60; x <= 60; x += 10) {
            for (int z = -60; z <= 60; z += 10) {
                w.level.m_46597_(new BlockPos(x, 62, z), Blocks.WATER.m_49966_());
            }
        }
        ServerPlayer p = join("Wet", 0.5, 64, 0.5);
        started(p);
        assertEquals("encounter failed: encounter_water_nearby", await(p, "encounter failed: ", 900));
        List<String> log = log();
        long start = time(log.stream().filter(l -> l.contains("reason=encounter_started")).findFirst().orElseThrow());
        List<String> passes = log.stream().filter(l -> l.contains("reason=encounter_water_nearby") || l.contains("reason=encounter_materialize_failed")).toList();
        assertEquals(6, passes.size(), String.join("\n", passes));
        // The first pass comes 140 to 320 ticks after the start and the rest follow exactly 100
        // ticks apart, so the last one is at most 320 + 5 × 100 = 820 ticks in, inside the
        // 900-tick await. Passes one to five log retry=1 to 5, the sixth logs the last reason, and
        // every pass shows attempt=36.
        long first = time(passes.get(0)) - start;
        assertTrue(first >= 140 && first <= 320, "first pass after " + first);
        for (int i = 0; i < 6; i++) {
            assertEquals(time(passes.get(0)) + 100L * i, time(passes.get(i)));
            assertTrue(passes.get(i).contains(i < 5 ? "retry=" + (i + 1) + "; attempt=36 " : "lastReason=encounter_water_nearby; attempt=36 "), passes.get(i));
        }
        // After the failed encounter no dweller is left loaded.
        assertFalse(DwellerEntity.hasLoadedDweller(w.level));
    }

    /** Ticks until p's encounter spawns a dweller; checks the alerts and where the dweller stands. */
    private DwellerEntity encounter(ServerPlayer p, int floorY) {
        Matcher started = started(p);
        int seconds = Integer.parseInt(started.group(2));
        // Start delays are 7 to 16 seconds, and the 330-tick wait covers the longest, 16 × 20 =
        // 320 ticks, with 10 to spare.
        assertTrue(seconds >= 7 && seconds <= 16, started.group());
        String spawned = await(p, "dweller spawned: ", 330);
        // There must be exactly one dweller within 1000 blocks, and its behaviour and block
        // position must match the spawn alert word for word.
        List<DwellerEntity> all = w.level.m_6443_(DwellerEntity.class, new AABB(-1000, -64, -1000, 1000, 320, 1000), e -> true);
        assertEquals(1, all.size());
        DwellerEntity d = all.get(0);
        String behaviour = d.getBehaviorType().name().toLowerCase();
        assertEquals("dweller spawned: " + behaviour + " at " + d.m_20183_().m_123344_(), spawned);
        assertEquals(MobSpawnType.NATURAL, d.getSpawnType());
        // The horizontal offset to the dweller and the horizontal look direction, both normalized,
        // give the cosine of the angle between where the player looks and where the dweller
        // stands.
        Vec3 to = new Vec3(d.m_20185_() - p.m_20185_(), 0, d.m_20189_() - p.m_20189_());
        Vec3 view = p.m_20252_(1.0F);
        double dot = new Vec3(view.f_82479_, 0, view.f_82481_).m_82541_().m_82526_(to.m_82541_());
        double distance = to.m_82553_();
        boolean crawl = behaviour.equals("crawl");
        // The allowed distance depends on the started behaviour and the one that spawned: a crawl
        // start that spawned as crawl stands 7 to 12 blocks away, a crawl start that spawned as
        // something else 33.3 to 48.7, peek and stare 17.3 to 36.7, and any other start 31.3 to
        // 48.7 on the surface or up to 64.7 in the cave.
        double[] range = switch (started.group(1)) {
            case "crawl" -> crawl ? new double[]{7, 12} : new double[]{33.3, 48.7};
            case "peek", "stare" -> new double[]{17.3, 36.7};
            default -> new double[]{31.3, floorY == 64 ? 48.7 : 64.7};
        };
        assertTrue(distance >= range[0] && distance <= range[1], started.group(1) + "/" + behaviour + " at " + distance);
        // Out of view means a cosine of at most 0.35, about 69 degrees or more off the look
        // direction; a crawl must be behind, at -0.65 or less, about 130 degrees or more.
        assertTrue(dot <= (crawl ? -0.65 : 0.35), "out of view: " + dot);
        BlockPos feet = d.m_20183_();
        // The feet must be exactly on floorY, 64 for the surface and 30 for the cave.
        assertEquals(floorY, feet.m_123342_());
        assertTrue(w.level.m_8055_(feet.m_7495_()).m_60783_(w.level, feet.m_7495_(), Direction.UP));
        assertTrue(w.level.m_45772_(d.m_20191_()) && w.level.m_6425_(feet).m_76178_());
        return d;
    }

    /**
     * Saves the player's data, logs out for 3000 ticks, joins again under the same name and
     * reloads that data; the log must then stay unchanged for 1199 ticks, so a returning player
     * waits at least 1200 ticks before a check or pass.
     */
    private ServerPlayer rejoin(ServerPlayer p) throws IOException {
        CompoundTag tag = p.m_20240_(new CompoundTag());
        w.server.logout(p);
        tick(3000);
        int lines = log().size();
        ServerPlayer back = w.server.joinPlayer(p.m_6302_(), 2);
        back.m_20258_(tag);
        tick(1199);
        assertEquals(lines, log().size(), "a player back from a logout has no check or pass before 1,200 ticks");
        return back;
    }

    /**
     * Every player made here turns spawn alerts on, which await relies on to see starts and
     * spawns.
     */
    private ServerPlayer join(String name, double x, double y, double z) {
        ServerPlayer p = w.server.joinPlayer(name, 2);
        p.m_6021_(x, y, z);
        w.server.runCommand(p, "dweller spawnalerts on");
        return p;
    }

    private void pocket(int x, int z) {
        w.level.fill(x, 30, z, x, 31, z, Blocks.AIR);
    }

    private static boolean passive(String behaviour) {
        return behaviour.equals("peek") || behaviour.equals("stare");
    }

    /**
     * The 200,000-tick ceiling leaves room for many missed chance rolls; matches() requires the
     * whole alert to fit the pattern.
     */
    private Matcher started(ServerPlayer p) {
        Matcher m = STARTED.matcher(await(p, "encounter started: ", 200_000));
        assertTrue(m.matches(), m.toString());
        return m;
    }

    /**
     * Reads only messages that arrive after the call, one tick at a time, and returns the first
     * one with the prefix; other messages passed over here are not seen by a later call.
     */
    private String await(ServerPlayer p, String prefix, int maxTicks) {
        int seen = p.messages().size();
        for (int i = 0; i < maxTicks; i++) {
            tick(1);
            while (seen < p.messages().size()) {
                String line = p.messages().get(seen++).getString();
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
        }
        // fail always throws; the return just lets it stand as the method's last statement.
        return fail("no '" + prefix + "' in " + maxTicks + " ticks");
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Setting the day time before each tick keeps the clock on the chosen value.
            w.level.setDayTime(dayTime);
            w.server.tick();
        }
    }

    private List<String> log() throws IOException {
        File file = w.server.m_129971_("logs/nordara-spawn-debug.log");
        // The log file exists only once something has been logged, so an absent file reads as no
        // lines.
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }

    private static long time(String line) {
        // Pulls the gameTime value out of a log line; a line without it makes parseLong throw.
        return Long.parseLong(line.replaceAll(".* gameTime=(\\d+) .*", "$1"));
    }
}

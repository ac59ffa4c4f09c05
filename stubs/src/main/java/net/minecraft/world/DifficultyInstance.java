// Stand-in for net.minecraft.world.DifficultyInstance (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world;

public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }

    /** getEffectiveDifficulty. */
    public float m_19056_() {
        return effectiveDifficulty;
    }
}

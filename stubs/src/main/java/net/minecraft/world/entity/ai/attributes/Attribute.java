// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String id;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String id, double defaultValue, double min, double max) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    /** getDefaultValue. */
    public double m_22082_() {
        return defaultValue;
    }

    /** sanitizeValue. */
    public double m_6740_(double value) {
        // A NaN stays NaN here; the game's ranged attribute gives the minimum.
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public String toString() {
        return id;
    }
}

// Stand-in for net.minecraft.util.Mth (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.util;

public class Mth {
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** wrapDegrees. */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static float m_14118_(float a, float b) {
        return m_14177_(b - a);
    }

    /**
     * Exact Math.atan2 here; the game's version is a table-based approximation, so results can
     * differ slightly.
     */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static float m_14148_(float current, float target, float maxStep) {
        float diff = m_14118_(current, target);
        return current + Math.max(-maxStep, Math.min(maxStep, diff));
    }
}

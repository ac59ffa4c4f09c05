// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void m_128359_(String key, String value) {
        tags.put(key, value);
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, (byte) (value ? 1 : 0));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, value);
    }

    /** Host side: putDouble, used by the entity save path. */
    public void m_128347_(String key, double value) {
        tags.put(key, value);
    }

    /** Host side: putFloat. */
    public void m_128350_(String key, float value) {
        tags.put(key, value);
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public int m_128451_(String key) {
        return tags.get(key) instanceof Number n ? n.intValue() : 0;
    }

    /** Host side: getDouble. */
    public double m_128459_(String key) {
        return tags.get(key) instanceof Number n ? n.doubleValue() : 0.0D;
    }

    /** Host side: getFloat. */
    public float m_128457_(String key) {
        return tags.get(key) instanceof Number n ? n.floatValue() : 0.0F;
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }

    public boolean m_128471_(String key) {
        return tags.get(key) instanceof Number n && n.byteValue() != 0;
    }

    @Override
    public String toString() {
        // Prints Java map text, {a=1}, not the game's SNBT, {a:1}.
        return tags.toString();
    }
}

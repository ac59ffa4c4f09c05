// Stand-in for net.minecraft.core.Position (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.core;

public interface Position {
    double m_7096_();

    double m_7098_();

    double m_7094_();
}

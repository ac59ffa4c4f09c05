// Stand-in for net.minecraft.network.chat.Component (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** getString: the plain text. */
    String getString();
}

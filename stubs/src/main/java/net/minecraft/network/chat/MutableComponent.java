// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;
    private String color;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    /** Host side: the text colour, as withStyle(ChatFormatting) sets it; null for plain text. */
    public MutableComponent withColor(String color) {
        this.color = color;
        return this;
    }

    public String color() {
        return color;
    }

    @Override
    public String toString() {
        return text;
    }
}

// Stand-in for net.minecraft.world.level.pathfinder.Path (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level.pathfinder;

import java.util.List;

public class Path {
    private final List<Node> nodes;
    private final boolean reached;
    private int nextNodeIndex;

    /**
     * No target position is taken or kept, unlike Minecraft's Path.
     */
    public Path(List<Node> nodes, boolean reached) {
        this.nodes = nodes;
        this.reached = reached;
    }

    public void m_77374_() {
        nextNodeIndex++;
    }

    public Node m_77375_(int index) {
        return nodes.get(index);
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public int m_77398_() {
        return nodes.size();
    }

    /** getNextNodeIndex. */
    public int m_77399_() {
        return nextNodeIndex;
    }

    public boolean m_77403_() {
        return reached;
    }
}

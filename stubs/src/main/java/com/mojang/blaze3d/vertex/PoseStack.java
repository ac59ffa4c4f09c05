// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Minecraft 1.20.1), written for this project's stand-in host.
// The mod only passes it through, so it carries no state here.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}

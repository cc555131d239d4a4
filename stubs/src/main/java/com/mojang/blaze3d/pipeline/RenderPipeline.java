// Stand-in for Minecraft's render pipeline handle (nothing renders).
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
}

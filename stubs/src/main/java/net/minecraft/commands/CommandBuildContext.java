// Stand-in for Minecraft's command build context (registries for argument types; none are needed here).
package net.minecraft.commands;

public final class CommandBuildContext {
}

// Stand-in for Minecraft's world list: shows the world folders under saves/ and returns to its parent.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;
import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen parent;

    public SelectWorldScreen(Screen parent) {
        super(Component.translatable("selectWorld.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                b -> minecraft.setScreen(parent)).bounds(width / 2 + 82, height - 28, 72, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Lists the folders under saves by name; Minecraft's list reads each world's data and
        // sorts by last played.
        File[] worlds = new File(minecraft.gameDirectory, "saves").listFiles(File::isDirectory);
        if (worlds == null) return;
        Arrays.sort(worlds);
        for (int i = 0; i < worlds.length; i++) graphics.text(font, worlds[i].getName(), width / 2 - 100, 48 + i * 12, 0xFFFFFFFF);
    }
}

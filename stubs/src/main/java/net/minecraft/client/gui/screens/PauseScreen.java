// Stand-in for Minecraft's pause menu: back to the game, or save and leave the world.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"),
                b -> minecraft.setScreen(null)).bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"),
                b -> minecraft.clearClientLevel(new TitleScreen())).bounds(width / 2 - 102, height / 4 + 104, 204, 20).build());
    }
}

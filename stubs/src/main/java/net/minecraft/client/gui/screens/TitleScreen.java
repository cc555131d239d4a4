// Stand-in for Minecraft's title screen: the way to the world list, and quitting.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        // Only singleplayer and quit exist; Minecraft's title screen also offers multiplayer,
        // options and more.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"),
                b -> minecraft.setScreen(new SelectWorldScreen(this))).bounds(width / 2 - 100, height / 4 + 48, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"),
                b -> minecraft.stop()).bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}

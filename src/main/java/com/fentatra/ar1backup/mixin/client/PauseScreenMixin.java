/*
 * Adds, at the end of the pause screen's init, a 60×20 button that opens BackupListScreen with the
 * pause screen as its parent. The button appears only when the client hosts an integrated
 * singleplayer server. Its position comes from the pauseButtonPosition setting, with MIDDLE_RIGHT
 * when the config is not loaded. Corner and bottom spots are computed from the screen size. The
 * middle spots sit beside the vanilla button with translation key menu.returnToGame, which is why
 * the hook runs at TAIL, after that button exists among the children.
 */
package com.fentatra.ar1backup.mixin.client;

import com.fentatra.ar1backup.AR1Backup;
import com.fentatra.ar1backup.GuiLocalization;
import com.fentatra.ar1backup.client.BackupListScreen;
import com.fentatra.ar1backup.config.ModConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class PauseScreenMixin extends Screen {

    /**
     * Exists only so the class can extend Screen and reach width, height, minecraft and children.
     */
    protected PauseScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void addBackupButton(CallbackInfo ci) {
        // Multiplayer clients get no button at all.
        if (!this.minecraft.hasSingleplayerServer()) {
            return;
        }

        var config = AR1Backup.CONFIG;
        var pos = config == null
                ? null
                : config.pauseButtonPosition;

        if (pos == null) {
            pos = ModConfig.PauseButtonPosition.MIDDLE_RIGHT;
        }

        // These starting values are the TOP_LEFT spot, and they also apply when a middle position
        // cannot find the return button.
        int x = 5;
        int y = 5;
        int buttonWidth = 60;
        int buttonHeight = 20;

        switch (pos) {
            // For a screen 427 wide, x = 427 - 5 - 60 = 362, leaving a 5-pixel right margin.
            case TOP_RIGHT -> x = this.width - 5 - buttonWidth;
            // height - 32 puts the 20-pixel button 12 pixels above the bottom edge.
            case BOTTOM_LEFT -> y = this.height - 32;
            case BOTTOM_RIGHT -> {
                x = this.width - 5 - buttonWidth;
                y = this.height - 32;
            }
            case BOTTOM_CENTER ->  {
                x = (this.width / 2) - (buttonWidth / 2);
                y = this.height - 32;
            }
            // Searches the widgets built by vanilla init for the return button by its translation
            // key. If none is found, x and y stay at 5,5. The button is placed 4 pixels to either
            // side of it: for a return button at x = 100, MIDDLE_LEFT gives 100 - 60 - 4 = 36.
            case MIDDLE_LEFT, MIDDLE_RIGHT -> {
                Button returnButton = null;
                for (var child : this.children()) {
                    if (child instanceof Button btn) {
                        if (btn.getMessage().getContents() instanceof TranslatableContents tc) {
                            if (tc.getKey().equals("menu.returnToGame")) {
                                returnButton = btn;
                                break;
                            }
                        }
                    }
                }
                if (returnButton != null) {
                    y = returnButton.getY();
                    if (pos == ModConfig.PauseButtonPosition.MIDDLE_LEFT) {
                        x = returnButton.getX() - buttonWidth - 4;
                    } else {
                        x = returnButton.getX() + returnButton.getWidth() + 4;
                    }
                }
            }
        }

        // GuiLocalization already returns the translated text, so it is wrapped as a literal
        // component rather than a translatable one.
        this.addRenderableWidget(Button.builder(
                Component.literal(GuiLocalization.get("text.ar1backup.gui.menu_button")),
                button -> this.minecraft.setScreen(new BackupListScreen(this))
        ).bounds(x, y, buttonWidth, buttonHeight).build());
    }
}

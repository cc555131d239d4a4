/*
 * Adds, at the end of the world-selection screen's init, a 60×20 button that opens
 * BackupListScreen with that screen as its parent. It is placed by the worldListButtonPosition
 * setting, with TOP_RIGHT when the config is not loaded. Unlike the pause-screen hook, it has no
 * singleplayer check and no lookup of existing widgets.
 */
package com.fentatra.ar1backup.mixin.client;

import com.fentatra.ar1backup.AR1Backup;
import com.fentatra.ar1backup.GuiLocalization;
import com.fentatra.ar1backup.client.BackupListScreen;
import com.fentatra.ar1backup.config.ModConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SelectWorldScreen.class)
public abstract class SelectWorldScreenMixin extends Screen {

    protected SelectWorldScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void addBackupButton(CallbackInfo ci) {
        ModConfig config = AR1Backup.CONFIG;
        var pos = config == null
                ? null
                : config.worldListButtonPosition;

        if (pos == null) {
            pos = ModConfig.WorldListButtonPosition.TOP_RIGHT;
        }

        int x = 5;
        int y = 5;
        int buttonWidth = 60;
        int buttonHeight = 20;

        // TOP_RIGHT is relative to the centre: for a width of 427, x = 213 + 104 = 317 and y = 22.
        // TOP_LEFT matches no case and keeps 5,5.
        switch (pos) {
            case TOP_RIGHT -> {
                x = (this.width / 2) + 104;
                y = 22;
            }
            // height - 32 leaves 12 pixels below the button.
            case BOTTOM_LEFT -> y = this.height - 32;
            case BOTTOM_RIGHT -> {
                x = this.width - 5 - buttonWidth;
                y = this.height - 32;
            }
        }

        this.addRenderableWidget(Button.builder(
                Component.literal(GuiLocalization.get("text.ar1backup.gui.backups_button")),
                button -> this.minecraft.setScreen(new BackupListScreen(this))
        ).bounds(x, y, buttonWidth, buttonHeight).build());
    }
}

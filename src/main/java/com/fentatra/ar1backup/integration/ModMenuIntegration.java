/*
 * Lets Mod Menu open this mod's settings by giving it a factory that passes the current parent
 * screen to CustomConfigScreenFactory.createConfigScreen.
 */
package com.fentatra.ar1backup.integration;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The factory is evaluated lazily, on each call.
        return parent -> CustomConfigScreenFactory.createConfigScreen(parent);
    }
}

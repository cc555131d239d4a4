// Stand-in for Minecraft's key binding: counts presses of its key until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    /** Every registered mapping. */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private static final int KEY_F1 = 290;

    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.keyCode = keyCode;
    }

    /** A press of the key with this code, as the keyboard reports it while no screen is open. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.keyCode == keyCode) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        if (keyCode >= KEY_F1 && keyCode < KEY_F1 + 25) return Component.literal("F" + (keyCode - KEY_F1 + 1));
        return Component.literal("Key " + keyCode);
    }

    public record Category(String id) {
        public static final Category MISC = new Category("misc");
    }
}

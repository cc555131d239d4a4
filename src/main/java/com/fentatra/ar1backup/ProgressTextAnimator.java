/*
 * Paces a six-stage progress display and builds a shimmering text label. tickProgressLevel moves a
 * shared stage counter up at most one stage per call, and only after the current stage has been
 * shown long enough; finishProgressLevels then steps on to stage 6 with blocking sleeps.
 * resetProgressLevel restarts the counter and both clocks, including the one that sets the phase
 * of getAnimatedText. All state is static and shared by every caller.
 */
package com.fentatra.ar1backup;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ARGB;

public class ProgressTextAnimator {

    /**
     * Lower bound of each stage, at index stage - 1, matching the thresholds in
     * getLevelFromPercent.
     */
    private static final int[] LEVEL_PERCENT = {0, 17, 33, 50, 67, 83};

    private static final long LEVEL_MIN_DISPLAY_MS = 150L;
    // Минимальное отображение ЭТАПА 6
    private static final long LEVEL_6_DISPLAY_MS = 200L;

    private static final long STEP_MS = 70L;
    private static final long PAUSE_MS = 20L;
    private static final int TAIL_COUNT = 8;

    private static final AtomicInteger currentLevel = new AtomicInteger(1);
    private static volatile long levelStartTime = System.currentTimeMillis();
    private static volatile long animationStartTime = System.currentTimeMillis();

    /**
     * The dwell time belongs to the stage being entered, so entering stage 6 waits 200 ms, not
     * 150.
     */
    private static long getMinDisplayTimeForLevel(int level) {
        return (level == 6) ? LEVEL_6_DISPLAY_MS : LEVEL_MIN_DISPLAY_MS;
    }

    public static int getLevelFromPercent(int percent) {
        if (percent < 17) return 1;
        else if (percent < 33) return 2;
        else if (percent < 50) return 3;
        else if (percent < 67) return 4;
        else if (percent < 83) return 5;
        else return 6;
    }

    public static int getLevelPercent(int level) {
        // Clamping means stage 0 gives 0 and stage 9 gives 83.
        if (level < 1) level = 1;
        if (level > 6) level = 6;
        return LEVEL_PERCENT[level - 1];
    }

    public static void resetProgressLevel() {
        currentLevel.set(1);
        levelStartTime = System.currentTimeMillis();
        animationStartTime = System.currentTimeMillis();
    }

    /**
     * Even when percent jumps, this moves one stage at a time: at stage 2 with 90 percent, a call
     * made 150 ms after entering stage 2 moves only to 3. The sender gets the stage on every call,
     * whether it changed or not.
     */
    public static void tickProgressLevel(int percent, Consumer<Integer> sender) {
        int targetLevel = getLevelFromPercent(percent);
        long now = System.currentTimeMillis();
        int current = currentLevel.get();
        if (targetLevel > current) {
            if (now - levelStartTime >= getMinDisplayTimeForLevel(current + 1)) {
                currentLevel.incrementAndGet();
                levelStartTime = now;
            }
        }
        sender.accept(currentLevel.get());
    }

    /**
     * Blocks the caller: from stage 3 it sends 4, 5 and 6, sleeping 150, 150 and 200 ms after
     * each. An interrupt restores the flag and stops early.
     */
    public static void finishProgressLevels(Consumer<Integer> sender) {
        while (currentLevel.get() < 6) {
            currentLevel.incrementAndGet();
            int level = currentLevel.get();
            sender.accept(level);
            long delay = getMinDisplayTimeForLevel(level);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Uses percent directly, not the paced counter, so it can run ahead of what tickProgressLevel
     * reports.
     */
    public static Component getLevelComponent(int percent) {
        int level = getLevelFromPercent(percent);
        String levelKey = switch (level) {
            case 1 -> "text.ar1backup.level.1";
            case 2 -> "text.ar1backup.level.2";
            case 3 -> "text.ar1backup.level.3";
            case 4 -> "text.ar1backup.level.4";
            case 5 -> "text.ar1backup.level.5";
            default -> "text.ar1backup.level.6";
        };
        return Component.translatable(levelKey);
    }

    /**
     * For 10 characters a cycle is (10 + 8) * 70 + 20 = 1280 ms. At 1000 ms into a cycle, step is
     * 14, which is past the end, so nothing is white and the tail covers positions 13 down to 6,
     * of which only 9 to 6 exist. In the last 20 ms of a cycle, leader stays -1 and all the text
     * is base gray.
     */
    public static MutableComponent getAnimatedText(Component baseTranslated) {
        String base = baseTranslated.getString();
        if (base.isEmpty()) return Component.literal("").withColor(ARGB.opaque(0xAAAAAA));

        int length = base.length();
        int totalSteps = length + TAIL_COUNT;
        long cycleMs = totalSteps * STEP_MS + PAUSE_MS;
        long elapsed = System.currentTimeMillis() - animationStartTime;
        long pos = elapsed % cycleMs;

        int sparkleIndex = -1;
        int leader = -1;

        if (pos < totalSteps * STEP_MS) {
            int step = (int) (pos / STEP_MS);
            leader = step;
            if (step < length) sparkleIndex = step;
        }

        int[] tails = new int[TAIL_COUNT];
        for (int i = 0; i < TAIL_COUNT; i++) {
            tails[i] = leader - 1 - i;
        }

        MutableComponent result = Component.empty();
        for (int i = 0; i < length; i++) {
            char ch = base.charAt(i);
            // The white highlight takes priority; tails[0] is the brightest tail character, one
            // behind the leader.
            if (i == sparkleIndex) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0xFFFFFF)));
            } else if (i == tails[0]) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0xE4E4E4)));
            } else if (i == tails[1]) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0xD8D8D8)));
            } else if (i == tails[2]) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0xCCCCCC)));
            } else if (i == tails[3]) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0xC0C0C0)));
            } else if (i == tails[4]) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0xB4B4B4)));
            } else if (i == tails[5]) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0xA8A8A8)));
            } else if (i == tails[6]) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0x9C9C9C)));
            } else if (i == tails[7]) {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0x909090)));
            } else {
                result.append(Component.literal(String.valueOf(ch)).withColor(ARGB.opaque(0x888888)));
            }
        }
        return result;
    }
}

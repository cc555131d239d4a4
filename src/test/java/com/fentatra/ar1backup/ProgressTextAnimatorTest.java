/*
 * Checks the static mapping between percent and the six display levels, and the pacing of
 * tickProgressLevel, which passes levels to a callback one step at a time.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The six progress levels that backup and restore progress is shown in. */
class ProgressTextAnimatorTest {
    @Test
    void percentMapsOntoSixLevelsAndBack() {
        // Percents outside 0 to 100 clamp to levels 1 and 6; levels change at 17, 50 and 83.
        int[][] cases = {{-5, 1}, {16, 1}, {17, 2}, {49, 3}, {50, 4}, {82, 5}, {83, 6}, {150, 6}};
        for (int[] c : cases) assertEquals(c[1], ProgressTextAnimator.getLevelFromPercent(c[0]), "percent " + c[0]);
        assertEquals(0, ProgressTextAnimator.getLevelPercent(0));
        assertEquals(33, ProgressTextAnimator.getLevelPercent(3));
        assertEquals(83, ProgressTextAnimator.getLevelPercent(9));
    }

    @Test
    void levelsAdvanceOneAtATimeAfterTheirMinimumDisplayTime() throws InterruptedException {
        List<Integer> sent = new ArrayList<>();
        ProgressTextAnimator.resetProgressLevel();
        ProgressTextAnimator.tickProgressLevel(100, sent::add);
        // The sleep outlasts level 1's minimum time, so the next tick sends 2; the immediate
        // second tick sends 2 again, and finishProgressLevels sends 3 to 6.
        Thread.sleep(170);
        ProgressTextAnimator.tickProgressLevel(100, sent::add);
        ProgressTextAnimator.tickProgressLevel(100, sent::add);
        ProgressTextAnimator.finishProgressLevels(sent::add);
        assertEquals(List.of(1, 2, 2, 3, 4, 5, 6), sent);
    }
}

/*
 * Drives a fresh game through its screen and level transitions using only the harness. Each test
 * presses keys the way a player would, then reads GameCanvas fields by reflection and samples
 * screen pixels. The press helper waits until no state is pending and nothing is loading, so every
 * assertion sees a finished transition. Each test starts its own harness, which resets the
 * in-memory record store, so no save carries over from one test to the next.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** The transitions run() carries out: start-up, menus, level start and end, game end, exit. */
public class FlowTest {
    /**
     * Key codes as keyPressed receives them; in these menus UP and DOWN move the highlight and
     * SELECT confirms.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6;

    /**
     * 42 and 35 are the character codes of '*' and '#', and 48 + d is digit d, so tens 0 and units
     * 5 send 42, 35, 48, 53, 42; each key goes through press, so the harness waits for idle after
     * every key.
     */
    static void cheat(GameHarness g, int tens, int units) throws Exception {
        int[] keys = { 42, 35, 48 + tens, 48 + units, 42 };
        for (int k : keys) g.press(k);
    }

    /**
     * Counts the distinct RGB values in x from x0 to x1 and y from y0 to y1, both ends exclusive;
     * more than one value shows the area is not one flat colour, without pinning exact pixels.
     */
    static int colours(BufferedImage img, int x0, int y0, int x1, int y1) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) seen.add(img.getRGB(x, y));
        return seen.size();
    }

    /** Moves the main-menu highlight to the item and selects it. */
    static void select(GameHarness g, int item) throws Exception {
        while (g.num("highlightIndex") != item) g.press(DOWN);
        // The select key goes through press, so its transition is complete before the caller reads
        // any state.
        g.press(SELECT);
    }

    @Test
    public void startUpReachesTheMainMenuAndTheHighlightWraps() throws Exception {
        // The record store is empty here, which is why selecting item 0 later starts a new game at
        // level 0.
        GameHarness g = GameHarness.start();
        assertEquals(-1, g.num("screenState"));
        assertEquals(0, g.num("currentScreen"));
        assertEquals(88, g.num("offsetY"));            // doors open
        assertNull(g.get("backgroundImage"));          // splash gone
        assertTrue(colours(g.screen(), 0, 34, 176, 160) > 1);
        // From item 0, UP wraps to item 4, and DOWN from item 4 wraps back to item 0.
        g.press(UP);
        assertEquals(4, g.num("highlightIndex"));
        g.press(DOWN);
        assertEquals(0, g.num("highlightIndex"));
        g.press(DOWN);
        assertEquals(1, g.num("highlightIndex"));
    }

    @Test
    public void continueWithoutSaveStartsANewGameAndResumesTheSavedLevelAfterQuitting() throws Exception {
        GameHarness g = GameHarness.start();
        select(g, 0);
        assertEquals(0, g.num("currentLevel"));
        assertEquals(1, g.num("currentScreen"));
        assertEquals(1, g.num("controlMode"));
        BufferedImage play = g.screen();
        assertTrue(colours(play, 0, 44, 176, 142) > 2);   // the 3-D view is drawn

        cheat(g, 9, 5);                                  // weapon 1 unlocked, filled and in hand
        cheat(g, 9, 0);
        g.press(55);
        cheat(g, 0, 5);                                  // * # 0 5 *: jump to level 5
        assertEquals(5, g.num("currentLevel"));
        assertEquals(1, g.num("currentScreen"));

        g.press(LEFT_SOFT);                              // the two-choice screen over the level
        assertEquals(-4, g.num("screenState"));
        assertEquals(0, g.num("currentScreen"));
        g.press(DOWN);
        g.press(SELECT);                                 // quit to the main menu
        assertEquals(-1, g.num("screenState"));
        assertEquals(0, g.num("currentScreen"));

        // Continue reads the save made when level 5 started, not the live fields, so the level,
        // weapon and rounds here come from the record store.
        select(g, 0);                                    // continue
        assertEquals(5, g.num("currentLevel"));
        assertEquals(1, g.num("currentScreen"));
        assertEquals("the saved weapon in hand", 1, g.num("heldWeapon"));
        assertEquals(64, g.num("ammoCount"));
    }

    @Test
    public void inGameMenuResumesPlay() throws Exception {
        GameHarness g = GameHarness.start();
        select(g, 1);
        assertEquals(0, g.num("currentLevel"));
        g.press(LEFT_SOFT);
        assertEquals(-4, g.num("screenState"));
        g.press(SELECT);
        assertEquals(1, g.num("currentScreen"));
        assertEquals(1, g.num("paintMode"));
        assertEquals(0, g.num("currentLevel"));
    }

    @Test
    public void anImageScreenOpensAndCloses() throws Exception {
        GameHarness g = GameHarness.start();
        g.press(DOWN);
        g.press(DOWN);
        BufferedImage menu = g.screen();
        int before = menu.getRGB(88, 100);
        g.press(SELECT);
        assertEquals(2, g.num("screenState"));
        assertEquals(1, g.num("softKeyLabel"));
        assertNotEquals(before, g.screen().getRGB(88, 100));
        g.press(SELECT);
        assertEquals(-1, g.num("screenState"));
        assertEquals(2, g.num("highlightIndex"));
        assertEquals(before, g.screen().getRGB(88, 100));
    }

    @Test
    public void aWonLevelShowsTheStatsThenTheNextLevelLoadsAndIsSaved() throws Exception {
        GameHarness g = GameHarness.start();
        select(g, 1);
        cheat(g, 9, 1);                                  // ends the level won
        assertEquals(-3, g.num("screenState"));
        assertEquals(1, g.num("levelResult"));
        assertEquals(0, g.num("currentScreen"));
        g.press(SELECT);
        assertEquals(1, g.num("currentLevel"));
        assertEquals(1, g.num("currentScreen"));
        assertEquals(0, g.num("controlMode"));           // level 1 flies
        // Byte is needed because reflection sets a byte field only from a Byte; level 7 is planted
        // so that reading 1 back proves loadRms took the level from the save.
        g.set("currentLevel", (byte) 7);
        assertTrue((Boolean) g.call("loadRms"));
        assertEquals(1, g.num("currentLevel"));
    }

    @Test
    public void aLostLevelIsRetried() throws Exception {
        GameHarness g = GameHarness.start();
        select(g, 1);
        // Health is lowered before the loss, so the 100 read after the retry shows the level-start
        // save was restored rather than the values kept.
        g.set("playerHealth", (short) 40);
        cheat(g, 9, 2);                                  // ends the level lost
        assertEquals(-3, g.num("screenState"));
        assertEquals(-1, g.num("levelResult"));
        g.press(SELECT);
        assertEquals(0, g.num("currentLevel"));
        assertEquals(1, g.num("currentScreen"));
        assertEquals(100, g.num("playerHealth"));         // the level-start save
        assertEquals(0, g.num("fadeLevel"));
        assertFalse((Boolean) g.get("hintVisible"));
    }

    @Test
    public void theFinalLevelWonEndsOnTheMenuWithTheSaveDeleted() throws Exception {
        GameHarness g = GameHarness.start();
        select(g, 1);
        // Jumps to level 9; winning it loads level 10, and winning level 10 leaves currentLevel at
        // 11 on the stats screen, where selecting returns to the menu with no save left.
        cheat(g, 0, 9);
        assertEquals(9, g.num("currentLevel"));
        cheat(g, 9, 1);
        g.press(SELECT);
        assertEquals(10, g.num("currentLevel"));
        cheat(g, 9, 1);
        assertEquals(11, g.num("currentLevel"));
        assertEquals(-3, g.num("screenState"));
        g.press(SELECT);
        assertEquals(-1, g.num("screenState"));
        assertEquals(0, g.num("currentScreen"));
        assertEquals(0, g.num("currentLevel"));
        assertFalse((Boolean) g.call("loadRms"));
    }
}

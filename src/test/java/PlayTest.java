import static org.junit.Assert.*;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play jobs, played with keys on one running game. Each test jumps to its level with
 * the level cheat (a fresh load of that map) and arranges only what it states; reflection sets a
 * field only to arrange what the act starts from (lower health, a clip's last round, less time left,
 * weapons locked), never to make a result.
 * Map facts (read through the loaders): every first-person map starts the player at cell 516
 * (row 16, col 4) facing east in a room of rows 12-22, cols 2-12, whose east wall is column 13.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Negative codes are directions, fire and the right soft key; 55 is '7', and 49, used below,
     * is '1'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RSOFT = -7, KEY7 = 55;
    /**
     * One game is shared by all tests, and NAME_ASCENDING fixes the order in which each test
     * inherits the state the last one left.
     */
    static GameHarness g;

    @BeforeClass
    public static void newGame() throws Exception {
        g = GameHarness.start();
        g.press(DOWN);
        g.press(FIRE);                                   // main menu item 1: new game, level 0
        assertEquals(0, n("currentLevel"));
        assertEquals(1, n("currentScreen"));
    }

    // ---------------------------------------------------------------- play helpers
    static int n(String f) throws Exception { return g.num(f); }
    static Object f(String f) throws Exception { return g.get(f); }
    static void until(long ms, Callable<Boolean> c) throws Exception { g.waitFor(ms, c); }

    /**
     * Holds the key until the condition holds or ms pass, and always releases it. A timeout
     * reports position, heading and state.
     */
    static void holdUntil(int key, long ms, Callable<Boolean> c) throws Exception {
        g.canvas.keyPressed(key);
        try {
            until(ms, c);
        } catch (AssertionError e) {
            throw new AssertionError("key " + key + " held " + ms + " ms: at " + n("posX") + "," + n("posY") + " heading "
                    + n("heading") + ", animFrame " + n("currentScreen") + ", animStage " + n("bannerStage"));
        } finally {
            g.canvas.keyReleased(key);
        }
    }

    /** Typed as a player types it: * # d d * (the level codes then load the level). */
    static void cheat(int code) throws Exception {
        // Keys go in with no 150 ms hold, followed by one idle wait for the load the code starts;
        // for example 5 gives 42 35 48 53 42.
        for (int k : new int[] {42, 35, 48 + code / 10, 48 + code % 10, 42}) { g.canvas.keyPressed(k); g.canvas.keyReleased(k); }
        g.waitIdle(20000);
    }

    /** Level n freshly loaded and playing, health full, its weapon up; a stats screen, banner or panel is left first. */
    static void play(int level) throws Exception {
        // Each leftover screen or pause is left first, so the cheat keys reach play.
        if (n("currentScreen") == 0 && n("screenState") == -3) g.press(FIRE);
        if ((Boolean) f("gamePaused")) { g.press(FIRE); until(3000, () -> !(Boolean) f("gamePaused")); }
        // At most three tries, so a banner that will not close fails the asserts below instead of
        // looping.
        for (int i = 0; i < 3 && n("bannerStage") > 0; i++) { g.press(FIRE); Thread.sleep(800); }
        cheat(level);
        assertEquals(level, n("currentLevel"));
        assertEquals(1, n("currentScreen"));
        // Cheat 99 sets health to 100.
        if (n("playerHealth") < 100) cheat(99);
        // Tests start with no weapon animation under way.
        until(2000, () -> n("weaponAction") == 0);
    }

    static void turnTo(int h) throws Exception {
        // Up to three tries, since a held key can run past the heading and need a turn back.
        for (int i = 0; i < 3 && n("heading") != h; i++) {
            // Takes the shorter way round, with d in 0..359: from 350 to 30 gives 40, a left turn;
            // from 30 to 350 gives 320, a right turn.
            int d = ((h - n("heading")) % 360 + 360) % 360;      // left turns add 15 a frame, right turns subtract
            // Also stops if play ends during the turn, and the assert below is then skipped.
            holdUntil(d <= 180 ? LEFT : RIGHT, 5000, () -> n("heading") == h || n("currentScreen") != 1);
            Thread.sleep(150);
        }
        if (n("currentScreen") == 1) assertEquals(h, n("heading"));
    }

    static void walkUntil(long ms, Callable<Boolean> c) throws Exception { holdUntil(UP, ms, c); }

    /** Key 7 until the weapon is in hand with rounds (the cycle visits every unlocked weapon with rounds). */
    static void wield(int w) throws Exception {
        // A weapon in hand with no rounds still counts as not wielded; five presses is more than
        // one full cycle of four weapons.
        for (int i = 0; i < 5 && (n("heldWeapon") != w || n("ammoCount") <= 0); i++) {
            g.press(KEY7);
            until(4000, () -> n("weaponAction") == 0);
        }
        assertEquals(w, n("heldWeapon"));
    }

    /** One shot: the fire key (800 ms after the last shot), then the weapon cycle to its end. */
    static void fire() throws Exception {
        // 850 ms rather than 800 leaves a margin, so the press is not refused as too early.
        until(2000, () -> System.currentTimeMillis() > (Long) f("lastShotTime") + 850);
        g.canvas.keyPressed(FIRE);
        // Kept down until the shot has started, so a short press is not missed between frames.
        until(1000, () -> n("weaponAction") == 1);
        g.canvas.keyReleased(FIRE);
        until(4000, () -> n("weaponAction") == 0);
    }

    static int cell(String name, int i) throws Exception {
        Object a = f(name);
        // Reads one element whether the field is an int, short or byte array.
        return a instanceof int[] ? ((int[]) a)[i] : a instanceof short[] ? ((short[]) a)[i] : ((byte[]) a)[i];
    }

    /**
     * One row per weapon: index 1 is the clip, 2 the clip size, 3 the reserve cap and 4 the
     * reserve, as the asserts below read them.
     */
    static byte[][] weapons() throws Exception { return (byte[][]) f("weaponStats"); }

    // ---------------------------------------------------------------- pixel helpers
    static int diff(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        int d = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) if (a.getRGB(x, y) != b.getRGB(x, y)) d++;
        return d;
    }

    static int count(BufferedImage a, int rgb, int x0, int y0, int x1, int y1) {
        int c = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) if ((a.getRGB(x, y) & 0xFFFFFF) == rgb) c++;
        return c;
    }

    /**
     * Rows 45 to 142, where the 3-D view is drawn.
     */
    static int viewDiff(BufferedImage a, BufferedImage b) { return diff(a, b, 0, 45, 176, 143); }

    /** Pixels of the health bar's filled part (row 148, 144 px for 100). */
    static int healthBar(BufferedImage a) { return count(a, 0xFB0203, 16, 148, 160, 149); }

    // ---------------------------------------------------------------- the jobs
    @Test
    public void a_walkingMovesUntilAWallStopsAndTurningChangesTheView() throws Exception {
        play(0);
        int x0 = n("posX"), y0 = n("posY");
        assertEquals(0, n("heading"));                      // east; the wall ahead is column 13 (x -384)
        BufferedImage start = g.screen();
        // An array so the lambda keeps the previous reading between calls.
        int[] last = {Integer.MIN_VALUE};
        g.canvas.keyPressed(UP);
        try {
            // First the walk must be under way; then two readings 300 ms apart being equal means
            // the wall holds the player.
            until(3000, () -> n("posX") > x0 + 200);
            until(8000, () -> { int x = n("posX"); boolean still = x == last[0]; last[0] = x; Thread.sleep(300); return still; });
        } finally { g.canvas.keyReleased(UP); }
        int x = n("posX");
        // The wall is at x -384, and the player stops 45 to 128 units short of it.
        assertTrue("stopped in front of the wall: " + x, x > -384 - 128 && x <= -384 - 45);
        assertEquals(y0, n("posY"));
        // 16 * 32 + 12 = 524: row 16, column 12, the cell before the wall.
        assertEquals(16 * 32 + 12, n("currentTile"));
        BufferedImage atWall = g.screen();
        assertTrue("the wall is drawn nearer", viewDiff(start, atWall) > 1000);

        turnTo(90);                                          // left: north
        // Turning on the spot leaves the position unchanged.
        assertEquals(x, n("posX"));
        assertTrue("the turned view differs", viewDiff(atWall, g.screen()) > 1000);
    }

    @Test
    public void b_weapon0FiresAtLevelStartKey7SwitchesTheWeaponFiringSpendsAmmunitionAndReloads() throws Exception {
        play(0);                                             // no key 7: weapon 0 comes up as the level starts
        assertEquals(0, n("heldWeapon"));
        assertEquals(999, n("ammoCount"));
        // More than 1800 of the 47 x 43 = 2021 pixels in the bottom-right corner.
        assertTrue("weapon 0 drawn", count(g.screen(), 0x444444, 129, 100, 176, 143) > 1800);   // its block, bottom right
        int clip0 = weapons()[0][1];
        fire();
        assertEquals("weapon 0 spends nothing", 999, n("ammoCount"));
        assertEquals(clip0, weapons()[0][1]);

        cheat(95);                                           // weapon 1 unlocked
        cheat(90);                                           // and filled: clip 8, reserve 56
        BufferedImage before = g.screen();
        g.press(KEY7);
        until(4000, () -> n("weaponAction") == 0);
        assertEquals("key 7 switches to the next weapon", 1, n("heldWeapon"));
        // 8 in the clip plus 56 in reserve.
        assertEquals(64, n("ammoCount"));
        assertTrue("weapon and rounds drawn anew", diff(before, g.screen(), 0, 90, 176, 208) > 100);   // below the level hint

        fire();
        assertEquals(7, weapons()[1][1]);
        assertEquals(56, weapons()[1][4]);
        assertEquals(63, n("ammoCount"));
        // The game's own table is changed, since weapons() returns its array; ammoCount 57 matches
        // 1 + 56.
        weapons()[1][1] = 1;                                 // arranged: the last round in the clip
        g.set("ammoCount", (short) 57);
        fire();
        // Firing the last round refills the clip from the reserve: 56 - 8 leaves 48, and 8 + 48 =
        // 56 are shown.
        assertEquals("reloaded from the reserve", 8, weapons()[1][1]);
        assertEquals(48, weapons()[1][4]);
        assertEquals(56, n("ammoCount"));

        g.press(KEY7);                                       // weapons 2 and 3 are locked: back to 0
        until(4000, () -> n("weaponAction") == 0);
        assertEquals(0, n("heldWeapon"));
        assertEquals(999, n("ammoCount"));
    }

    @Test
    public void c_pickUpsRefillAmmunitionAndHealthAndDisappear() throws Exception {
        play(0);                                             // items: ammo (type 0) at cell 644, health (type 2) at 647
        // Maps a cell to its element index; the element's type says what the item is.
        int ammo = cell("cellTileIndex", 644), health = cell("cellTileIndex", 647);
        assertEquals(0, cell("elementTypes", ammo));
        assertEquals(2, cell("elementTypes", health));
        wield(0);
        // With the reserve emptied, the 8 rounds of the pick-up stand out in the total.
        weapons()[1][4] = 0;                                 // arranged: weapon 1's reserve empty, health 40
        g.set("playerHealth", (short) 40);
        int rounds = weapons()[1][1], items = n("levelItems");

        // 644 is row 20, column 4, straight south of the start cell 516 (row 16, column 4).
        turnTo(270);                                         // south, the ammo item straight ahead
        BufferedImage ahead = g.screen();
        short[] b = ((short[][]) f("bounds"))[ammo];
        // A point inside the drawn item: its x, and row bounds[3] + 43 plus half its height.
        int colour = ahead.getRGB(b[0], b[3] + 43 + cell("heights", ammo) / 2) & 0xFFFFFF;
        assertTrue("the item is drawn", count(ahead, colour, 0, 45, 176, 143) > 10);
        // -3 marks a cell that still holds its item.
        walkUntil(5000, () -> cell("cellTypes", 644) != -3);
        // The pick-up adds 8 rounds to weapon 1, counted over clip and reserve.
        assertEquals(rounds + 8, weapons()[1][1] + weapons()[1][4]);
        assertEquals(-1, cell("elementTypes", ammo));
        assertEquals(items + 1, n("levelItems"));

        // 647 is three columns east of 644 in the same row.
        turnTo(0);                                           // east, to the health item
        int bar = healthBar(g.screen());
        walkUntil(5000, () -> cell("cellTypes", 647) != -3);
        // 40 + 50 = 90.
        assertEquals(90, n("playerHealth"));
        assertEquals(-1, cell("elementTypes", health));
        // 50 health points are 72 bar pixels; 50 leaves a margin.
        assertTrue("the health bar grows", healthBar(g.screen()) > bar + 50);

        turnTo(180);                                         // back west: where the ammo item stood
        // A taken item is no longer drawn, so none of its colour is left in the view.
        assertEquals(0, count(g.screen(), colour, 0, 45, 176, 143));
    }

    /**
     * Index into enemyElements of the nearest enemy whose timer is under 20, or -1 if there is
     * none.
     */
    static int nearestEnemy() throws Exception {
        short[][] pos = (short[][]) f("positions");
        short[] map = (short[]) f("enemyElements");
        byte[] life = (byte[]) f("enemyTimers");
        int best = -1;
        double bd = 1e9;
        for (int u = 0; u < map.length; u++) {
            double d = Math.hypot(pos[0][map[u]] - n("posX"), pos[1][map[u]] - n("posY"));
            if (life[u] < 20 && d < bd) { bd = d; best = u; }
        }
        return best;
    }

    /** Faces the nearest living enemy (to the 15-degree step), walks up to it, then fires or waits. */
    static void engage(int reach, boolean shoot) throws Exception {
        int e = ((short[]) f("enemyElements"))[nearestEnemy()];
        short[][] pos = (short[][]) f("positions");
        int dx = pos[0][e] - n("posX"), dy = pos[1][e] - n("posY");
        // Rounds the angle to a multiple of 15, the turning step: 37 degrees gives 30, and -100
        // gives -105 + 360 = 255.
        turnTo((int) (Math.round(Math.toDegrees(Math.atan2(dy, dx)) / 15) * 15 + 360) % 360);
        // Short 300 ms steps, so the caller aims again between steps as the enemy moves.
        if (Math.hypot(dx, dy) > reach) g.hold(UP, 300);
        else if (shoot) fire();
        else Thread.sleep(200);
    }

    /** Enemy u drawn by the game's own enemy drawing, centred at screen x, into a blank 176x100 image. */
    static int[] drawnAt(int u, int x) throws Exception {
        ((short[][]) f("bounds"))[((short[]) f("enemyElements"))[u]][0] = (short) x;
        Image img = Image.createImage(176, 100);
        Graphics gr = img.getGraphics();
        Method m = GameCanvas.class.getDeclaredMethod("drawEntry", Graphics.class, DirectGraphics.class, int.class);
        m.setAccessible(true);
        m.invoke(g.canvas, gr, DirectUtils.getDirectGraphics(gr), u);
        int[] rgb = new int[176 * 100];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 100);
        return rgb;
    }

    @Test
    public void d_enemiesTakeDamageDieAreCountedAndTheirHitsEndTheLevelLost() throws Exception {
        play(2);                                             // 1.m: two enemies walk the middle room, open to ours at (16,13)
        BufferedImage full = g.screen();
        g.press(RSOFT);                                      // paused: the world holds still
        until(2000, () -> n("panelState") == 2);
        int near = nearestEnemy(), e = ((short[]) f("enemyElements"))[near];
        ((short[][]) f("bounds"))[e][1] = 40;                // arranged: 40 wide, 50 high, before every wall
        ((short[][]) f("bounds"))[e][3] = 0;
        ((short[]) f("heights"))[e] = 50;
        ((short[]) f("depthTable"))[e] = -30000;
        int[] whole = drawnAt(near, 88), cut = drawnAt(near, 10);  // columns 68..107, and -10..29
        // Rows 43..92 hold the 50-high enemy. Cut columns 0..29 must equal whole columns 78..107:
        // the centres 10 and 88 differ by 78.
        int drawn = 0, moved = 0;
        for (int y = 43; y < 93; y++)
            for (int x = 0; x < 30; x++) {
                // A pixel that differs from the corner background is part of the enemy.
                if (whole[y * 176 + x + 78] != whole[0]) drawn++;
                if (cut[y * 176 + x] != whole[y * 176 + x + 78]) moved++;
            }
        assertTrue("the enemy is drawn", drawn > 0);
        assertEquals("cut by the left edge, its columns stay in place", 0, moved);
        // Key 1 ends the pause.
        g.press(49);
        until(2000, () -> !(Boolean) f("gamePaused"));
        walkUntil(8000, () -> n("posX") > -200);             // into the middle room
        cheat(95);
        cheat(90);
        wield(1);
        short[][] stats = (short[][]) f("enemyStats");
        int[] hp = new int[stats.length];
        for (int u = 0; u < hp.length; u++) hp[u] = stats[u][0];
        int kills = n("totalKills"), score = n("levelScore");
        long end = System.currentTimeMillis() + 30000;
        boolean damaged = false;
        while (n("levelKills") == 0 && System.currentTimeMillis() < end) {
            engage(450, true);
            if (n("playerHealth") < 40) cheat(99);            // the fight goes on: the health cheat
            // Damage means hit points are lowered but not yet at 0.
            for (int u = 0; u < hp.length; u++) damaged |= stats[u][0] < hp[u] && stats[u][0] > 0;
        }
        assertTrue("an enemy took damage", damaged);
        assertEquals("and died", 1, n("levelKills"));
        assertEquals(kills + 1, n("totalKills"));
        // A kill adds at least 25 points.
        assertTrue("its score was added", n("levelScore") >= score + 25);

        end = System.currentTimeMillis() + 30000;
        while (n("playerHealth") == 100 && System.currentTimeMillis() < end) engage(200, false);
        assertTrue("an enemy hit lowers health", n("playerHealth") < 100);
        assertTrue("the health bar shrinks", healthBar(g.screen()) < healthBar(full));
        g.set("playerHealth", (short) 1);                     // arranged: one point of health left
        end = System.currentTimeMillis() + 30000;
        while (n("levelResult") == 0 && System.currentTimeMillis() < end) engage(200, false);
        assertEquals("a death ends the level lost", -1, n("levelResult"));
        assertEquals(0, n("playerHealth"));

        until(5000, () -> n("screenState") == -3 && n("pendingState") == -1);   // the stats screen
        assertEquals(1, n("levelKills"));
        BufferedImage s = g.screen();                            // counters right-aligned at x 155: kills row 84, score row 106
        assertTrue("the kill counter drawn", count(s, 0xFFFFFF, 149, 84, 155, 93) > 0);
        // A two-digit score has a digit in the cell 6 to 12 px left of x 155.
        assertTrue("the kill's score drawn (two digits)", count(s, 0xFFFFFF, 143, 106, 149, 115) > 0);
        g.press(FIRE);                                       // retry the level
        assertEquals(2, n("currentLevel"));
        assertEquals(1, n("currentScreen"));
        assertEquals(0, n("levelResult"));
        assertTrue(n("playerHealth") > 0);
    }

    @Test
    public void e_aTerminalPageIsTypedScrolledConfirmedAndItsDoorOpensWhenWalkedInto() throws Exception {
        play(0);                                             // terminal (type-11 obstacle) at cell 425 (row 13, col 9)
        int t = cell("cellTileIndex", 425);
        assertEquals(-30, cell("cellTypes", 425));
        byte[][] palette = (byte[][]) f("terminals");
        int page = palette[t][4];
        BufferedImage before = g.screen();
        // 30 degrees aims north-east from the start toward the terminal at row 13, column 9.
        turnTo(30);
        walkUntil(6000, () -> n("bannerStage") > 0);
        assertEquals(425, n("currentTile"));
        assertEquals(page, n("bannerPage"));
        byte[][][] text = (byte[][][]) f("pages");
        List<Integer> stages = new ArrayList<Integer>();
        boolean partly = false;
        long end = System.currentTimeMillis() + 10000;
        // Records each stage once, as it changes, until stage 1.
        while (n("bannerStage") != 1 && System.currentTimeMillis() < end) {
            int st = n("bannerStage");
            if (stages.isEmpty() || stages.get(stages.size() - 1) != st) stages.add(st);
            // Read under the canvas lock; during stage 4, text[0] differing from the page means
            // typing is still in progress.
            synchronized (g.canvas) { partly |= st == 4 && !Arrays.deepEquals(text[page], text[0]); }
            Thread.sleep(10);
        }
        stages.add(n("bannerStage"));
        // 2 rising, 4 typing, 1 waiting for confirmation; stage 3 follows the confirmation.
        assertEquals("rising, typing, waiting", Arrays.asList(2, 4, 1), stages);
        assertTrue("typed glyph by glyph", partly);
        assertTrue("the whole page typed", Arrays.deepEquals(text[page], text[0]));
        assertTrue("the banner is drawn", diff(before, g.screen(), 0, 145, 176, 208) > 1000);

        int rows = text[page].length, shown = n("panelSize");
        // firstLine is the top row shown, so at the end it is rows - panelSize.
        assertEquals(rows - shown, n("firstLine"));         // typed to its end, last lines in view
        g.press(UP);
        assertEquals(rows - shown - 1, n("firstLine"));
        g.press(DOWN);
        g.press(DOWN);
        assertEquals(rows - shown, n("firstLine"));         // scrolling stops at the last line

        g.press(FIRE);                                       // confirm
        assertEquals(3, n("bannerStage"));
        until(3000, () -> n("bannerStage") == 0);
        assertEquals(1, n("mapState"));                   // this terminal's action: the minimap on,
        int d = cell("cellTileIndex", 653);                  // and door 653 (row 20, col 13) opens on contact
        assertEquals(2, cell("doorKinds", d));
        assertEquals(4, cell("doorStates", d));            // still closed

        turnTo(270);                                         // down column 9 to the middle of row 20 (y -576),
        walkUntil(6000, () -> n("posY") <= -560);           // then east into the door
        turnTo(0);
        walkUntil(6000, () -> cell("doorStates", d) == 1); // walked into: it starts opening
        // Column 12, the cell west of door column 13.
        assertEquals(12, n("currentTile") % 32);             // held in front of it
        // Copied from the live screen while the door is still opening.
        BufferedImage closed = new BufferedImage(g.live().getColorModel(), g.live().copyData(null), false, null);
        until(3000, () -> cell("doorStates", d) == 2);     // open
        assertTrue("the open door is drawn", viewDiff(closed, g.screen()) > 500);
        walkUntil(5000, () -> n("currentTile") % 32 > 13);  // and the player walks through
    }

    @Test
    public void f_flightHitsSteeringAndTheCountdownWins() throws Exception {
        play(1);
        assertEquals(0, n("controlMode"));
        int t0 = n("elapsedMillis");
        until(20000, () -> n("playerHealth") < 100);         // the first object comes straight at the player
        assertTrue("a hit lowers health", n("playerHealth") < 100);
        assertTrue("the health bar shrinks", healthBar(g.screen()) < 144);

        int x0 = n("posX"), y0 = n("posY");
        g.canvas.keyPressed(RIGHT);
        // Captured with the key still down, for comparison with a frame after release.
        BufferedImage banking = g.screen();
        Thread.sleep(300);
        g.canvas.keyReleased(RIGHT);
        assertTrue("right steers", n("posX") != x0);
        Thread.sleep(300);
        assertTrue("the craft is drawn banking", diff(banking, g.screen(), 0, 145, 176, 208) > 50);
        g.hold(UP, 600);
        assertTrue("up steers", n("posY") != y0);
        // elapsedMillis counts down on this level and fell by more than 1 s since t0.
        assertTrue("counting down", n("elapsedMillis") < t0 - 1000);

        // clockBase is the deadline, and elapsedMillis is clockBase minus now.
        g.set("clockBase", System.currentTimeMillis() + 1500);   // arranged: 1.5 s left
        until(5000, () -> n("levelResult") != 0);
        assertEquals("the countdown at 0 wins", 1, n("levelResult"));
        // The countdown stops at 0 and does not go below.
        assertEquals(0, n("elapsedMillis"));
        until(5000, () -> n("screenState") == -3 && n("pendingState") == -1);
    }

    @Test
    public void g_theRightSoftKeyPausesAndAnyKeyResumesWithTheClockKept() throws Exception {
        play(0);
        Thread.sleep(500);
        BufferedImage live = g.screen();
        g.press(RSOFT);
        assertTrue((Boolean) f("gamePaused"));
        until(2000, () -> n("panelState") == 2);               // panel open
        int kept = n("elapsedMillis");
        BufferedImage panel = g.screen();
        assertTrue("the panel is drawn", viewDiff(live, panel) > 500);
        Thread.sleep(1000);
        assertEquals(kept, n("elapsedMillis"));
        g.press(49);                                         // any key
        until(2000, () -> !(Boolean) f("gamePaused"));
        int after = n("elapsedMillis");
        // Within 600 ms of the paused value, so the paused second is not counted.
        assertTrue("the clock resumes where it stopped: " + kept + " -> " + after, after >= kept && after < kept + 600);
        assertTrue("the panel is gone", viewDiff(panel, g.screen()) > 500);
        Thread.sleep(1000);
        assertTrue("and runs on", n("elapsedMillis") > after + 500);
    }

    @Test
    public void h_theTimedLevelCountsDownAndATimeItemAdds30s() throws Exception {
        play(5);                                             // 4.m: the clock stands at 120 s until its page is confirmed
        assertEquals(120000, n("elapsedMillis"));
        cheat(93);                                           // all targets down: page 8 opens
        until(10000, () -> n("bannerStage") == 1);
        assertEquals("stopped so far", 120000, n("elapsedMillis"));
        g.press(FIRE);                                       // confirmed: the countdown starts
        assertEquals(1, n("clockMode"));
        Thread.sleep(1200);
        int left = n("elapsedMillis");
        // 1.2 s after confirming, between 110 and 119.5 s are left.
        assertTrue("counting down: " + left, left < 119500 && left > 110000);
        int shown = 0, hidden = 0;                           // the HUD clock blinks while counting down
        for (int i = 0; i < 30; i++) {
            // Sampled every 50 ms for 1.5 s; white pixels in x 73..104, rows 20..28 mean the clock
            // is shown.
            if (count(g.live(), 0xFFFFFF, 73, 20, 105, 29) > 0) shown++; else hidden++;
            Thread.sleep(50);
        }
        assertTrue("blinks: " + shown + "/" + hidden, shown >= 5 && hidden >= 5);

        turnTo(270);                                         // the time item: cell 585 (row 18, col 9)
        walkUntil(3000, () -> n("currentTile") / 32 == 18);
        turnTo(0);
        // The deadline before the pick-up.
        long deadline = (Long) f("clockBase");
        walkUntil(5000, () -> cell("cellTypes", 585) != -3);
        assertEquals("30 s added", deadline + 30000, f("clockBase"));
        Thread.sleep(200);
        long shownLeft = deadline + 30000 - System.currentTimeMillis();
        // The time shown follows the new deadline to within 500 ms.
        assertTrue(Math.abs(n("elapsedMillis") - shownLeft) < 500);
    }

    @Test
    public void i_cheatCodesForWeaponsAmmunitionAndHealthAct() throws Exception {
        play(0);
        wield(0);
        byte[] valid = (byte[]) f("weaponUnlocked");
        // -1 marks a weapon locked; cheats 95 to 97 set 1.
        for (int w = 1; w <= 3; w++) { valid[w] = -1; weapons()[w][1] = 0; weapons()[w][4] = 0; }   // arranged: locked, empty
        g.set("playerHealth", (short) 30);
        BufferedImage a = g.screen();
        // x of each weapon's indicator dot, sampled 2 px in on row 23.
        int[] dotX = {0, 59, 112, 124};
        for (int w = 1; w <= 3; w++) assertEquals(0x9F9F9F, a.getRGB(dotX[w] + 2, 23) & 0xFFFFFF);   // grey: locked

        // 95, 96 and 97 unlock weapons 1, 2 and 3, leaving weapon 0 as it was.
        for (int code = 95; code <= 97; code++) cheat(code);
        assertEquals(Arrays.toString(new byte[] {valid[0], 1, 1, 1}), Arrays.toString(valid));
        BufferedImage b = g.screen();
        for (int w = 1; w <= 3; w++) assertEquals(0xB60909, b.getRGB(dotX[w] + 2, 23) & 0xFFFFFF); // red: unlocked, empty

        // 90, 94 and 98 fill weapons 1, 2 and 3 to their clip size and reserve cap.
        for (int code : new int[] {90, 94, 98}) cheat(code);
        byte[][] t = weapons();
        for (int w = 1; w <= 3; w++) {
            assertEquals(t[w][2], t[w][1]);                  // clip full
            assertEquals(t[w][3], t[w][4]);                  // reserve at its cap
        }
        BufferedImage c = g.screen();
        for (int w = 1; w <= 3; w++) assertEquals(0x05A014, c.getRGB(dotX[w] + 2, 23) & 0xFFFFFF); // green: rounds

        int bar = healthBar(c);
        cheat(99);
        assertEquals(100, n("playerHealth"));
        // 144 px is the whole bar, at 100 health.
        assertEquals(144, healthBar(g.screen()));
        assertTrue(bar < 144);
    }
}

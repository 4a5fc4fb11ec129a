/*
 * Checks that saveLevel stores the level, time, totals, health, held weapon and each weapon's
 * unlock flag, clip and reserve, and that loadRms brings them all back after every one has been
 * overwritten. After deleteSavedLevel, loadRms must return false. Anything printed to System.err
 * or System.out during the run fails the test.
 */
import static org.junit.Assert.*;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The save that Continue rests on (saveLevel, loadRms, deleteSavedLevel). */
public class SaveTest {
    /**
     * These are per-weapon tables for weapons 0 to 3. None of their entries equals 1, the fill
     * used for the overwrite, so each restored byte shows the load worked.
     */
    private static final byte[] VALID = { 0, 0, -1, 0 };
    private static final byte[] CLIP = { 0, 5, 7, 3 };
    private static final byte[] RESERVE = { 99, 17, 0, 11 };

    /**
     * With fill -1, the unlock flag, clip (index 1) and reserve (index 4) of each weapon come from
     * the three tables; any other fill writes that one byte everywhere.
     */
    private static void setState(GameHarness g, int level, long time, int score, int items, int kills,
            int health, int weapon, int fill) throws Exception {
        g.set("currentLevel", (byte) level);
        g.set("totalTime", time);
        g.set("totalScore", score);
        g.set("totalItems", items);
        g.set("totalKills", kills);
        g.set("playerHealth", (short) health);
        g.set("heldWeapon", (byte) weapon);
        byte[] valid = (byte[]) g.get("weaponUnlocked");
        byte[][] ammo = (byte[][]) g.get("weaponStats");
        for (int w = 0; w < 4; w++) {
            valid[w] = fill < 0 ? VALID[w] : (byte) fill;
            ammo[w][1] = fill < 0 ? CLIP[w] : (byte) fill;
            ammo[w][4] = fill < 0 ? RESERVE[w] : (byte) fill;
        }
    }

    @Test
    public void savedGameComesBackUntilDeleted() throws Exception {
        GameHarness g = GameHarness.start();   // game thread idle at the main menu
        PrintStream err = System.err, out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true);
        System.setErr(capture);
        System.setOut(capture);
        try {
            g.call("initTables");
            // The time is above the int range, so the check on it also shows that totalTime keeps
            // all 64 bits.
            setState(g, 6, 5000000123L, 31000, 321, 45, 57, 3, -1);
            g.call("saveLevel");
            setState(g, 2, 9, 1, 2, 3, 100, 0, 1);   // every saved value changed

            assertTrue("loadRms finds the save", (Boolean) g.call("loadRms"));
            assertEquals(6, g.num("currentLevel"));
            assertEquals(5000000123L, ((Long) g.get("totalTime")).longValue());
            assertEquals(31000, g.num("totalScore"));
            assertEquals(321, g.num("totalItems"));
            assertEquals(45, g.num("totalKills"));
            assertEquals(57, g.num("playerHealth"));
            assertEquals(3, g.num("heldWeapon"));
            byte[] valid = (byte[]) g.get("weaponUnlocked");
            byte[][] ammo = (byte[][]) g.get("weaponStats");
            for (int w = 0; w < 4; w++) {
                assertEquals("levelValid[" + w + "]", VALID[w], valid[w]);
                assertEquals("clip of weapon " + w, CLIP[w], ammo[w][1]);
                assertEquals("reserve of weapon " + w, RESERVE[w], ammo[w][4]);
            }

            g.call("deleteSavedLevel");
            assertFalse("no save after deleteSavedLevel", (Boolean) g.call("loadRms"));
        } finally {
            // Restored in finally so a failed assertion still leaves the real streams in place.
            System.setErr(err);
            System.setOut(out);
        }
        // Checked only after the streams are restored, so a failure message prints normally.
        assertEquals("nothing printed", "", printed.toString());
    }
}

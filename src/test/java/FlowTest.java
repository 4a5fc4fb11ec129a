import static org.junit.Assert.*;
import org.junit.Test;

public class FlowTest {
    @Test
    public void startUpReachesTheMainMenu() throws Exception {
        GameHarness g = GameHarness.start();
        assertEquals(-1, g.num("fadeState"));
        assertEquals(0, g.num("animFrame"));
        assertEquals(88, g.num("offsetY"));
        javax.imageio.ImageIO.write(g.screen(), "png", new java.io.File("target/menu.png"));
    }
}

/*
 * Starts the real MIDlet in MicroEmulator's headless host, with an in-memory record store and a
 * 240×320 screen. The test waits until the record has been loaded and the engine is back in its
 * home state with nothing running. It then checks the screen width and the 450-byte record, both
 * in memory and in the "jms" store. Finally it checks that game texts, labels and sprites were
 * never loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    @Test
    public void startLoadsThePackageThenTheLicenceStandInEndsTheMIDlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                MahjongMIDlet.class.getName()});
        TestHost.await("the game to start and end", 20000, new TestHost.Check() {
            public boolean done() {
                return ResourceManager.record != null && GameEngine.running == 0
                        && GameEngine.current == GameEngine.homeState;
            }
        });
        assertEquals(240, GameEngine.screenWidth);
        assertEquals(450, ResourceManager.record.length);
        // Opening with false fails if the store is missing, so this also proves that the run
        // created it.
        RecordStore rs = RecordStore.openRecordStore("jms", false);
        assertEquals(450, rs.getRecordSize(1));
        rs.closeRecordStore();
        assertSame(MahjongMIDlet.class, GameEngine.midlet.getClass());
        // nothing behind the check was loaded
        assertNull(GameScreen.texts);
        assertNull(MahjongGame.labels);
        assertNull(MahjongGame.sprites);
    }
}

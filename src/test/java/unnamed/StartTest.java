/*
 * Starts the MIDlet in the emulator and checks its 240 by 320 screen and the black fill. Ticks
 * must stop while paused, go on after resuming, and end after stopLoop.
 */
package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class StartTest
{
    @Test
    public void midletPaintsPausesResumesAndEnds() throws Exception
    {
        SDKMIDlet midlet = Emulator.start();
        assertEquals(240, Display.getDisplay(midlet).getCurrent().getWidth());
        assertEquals(320, Display.getDisplay(midlet).getCurrent().getHeight());
        Thread.sleep(500);

        // The renderer fills the screen black; the device's own background is white.
        int[] screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getData();
        // Index 160 * 240 + 120 is row 160, column 120 of the 240-wide image, its centre;
        // 0xff000000 is opaque black.
        assertEquals(0xff000000, screen[160 * 240 + 120]);
        assertTrue(GameRenderer.tickCount > 3);

        midlet.pauseGame();
        assertTrue(GameRenderer.held);
        Thread.sleep(300);
        int pausedAt = GameRenderer.tickCount;
        Thread.sleep(600);
        assertEquals(pausedAt, GameRenderer.tickCount);

        midlet.resumeGame();
        Thread.sleep(1200);
        assertTrue(GameRenderer.tickCount > pausedAt);
        // The pause spanned the 300 and 600 ms sleeps above.
        assertTrue(midlet.totalPausedTime >= 600);

        SDKMIDlet.stopLoop();
        Thread.sleep(500);
        int endedAt = GameRenderer.tickCount;
        Thread.sleep(300);
        assertEquals(endedAt, GameRenderer.tickCount);
    }
}

package unnamed;

/**
 * A fresh level that a test ticks by hand: the MIDlet runs in the emulator but is paused, so its
 * loop leaves the world alone.
 */
final class World
{
    static void fresh() throws InterruptedException
    {
        Emulator.start().pauseGame();
        Thread.sleep(300);
        GameRenderer.random.setSeed(1);
        GameRenderer.loadLevel(1);
        GameRenderer.stop();
    }

    static void ticks(int count)
    {
        for (int i = 0; i < count; i++)
        {
            GameRenderer.tick();
        }
    }
}

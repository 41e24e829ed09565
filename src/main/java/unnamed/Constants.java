package unnamed;

/**
 * Screen size the game is laid out for: a 240x320 portrait canvas.
 */
public interface Constants
{
    int WIDTH = 240;
    int HEIGHT = 320;
}

/*
 * Offsets taken 140 below Constants.HEIGHT and 20 below Constants.WIDTH.
 */
package unnamed;

public interface LayoutConstants
{
    int TOP_OFFSET = Constants.HEIGHT - 140;
    int BOTTOM_OFFSET = Constants.WIDTH - 20;
}

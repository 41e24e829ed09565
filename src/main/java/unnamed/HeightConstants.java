/*
 * HEIGHT_OFFSET is Constants.HEIGHT minus 184; GAP_SIZE derives from it.
 */
package unnamed;

public interface HeightConstants
{
    int HEIGHT_OFFSET = Constants.HEIGHT - 184;
}

/*
 * GAP_SIZE is HEIGHT_OFFSET divided by 25, truncated toward zero.
 */
package unnamed;

interface GapConstants
{
    int GAP_SIZE = HeightConstants.HEIGHT_OFFSET / 25;
}

/*
 * A fixed table of nine int values, read by index.
 */
package unnamed;

interface Palette
{
    int[] PALETTE_COLORS = new int[]{13421772, 9408399,
            6118749, 9895680, 9371453, 6291200, 12124160, 14483456, 16718362};
}

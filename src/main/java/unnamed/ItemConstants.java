/*
 * Copies Constants and Layout sizes; ITEM_B is Constants.HEIGHT minus 121.
 */
package unnamed;

interface ItemConstants
{
    int ITEM_A = Constants.WIDTH;
    int ITEM_B = Constants.HEIGHT - 89 - 32;
    int ITEM_C = Constants.WIDTH;
    int ITEM_D = Constants.WIDTH;
    int ITEM_E = Layout.itemHeight;
    int ITEM_F = Constants.WIDTH;
    int ITEM_G = Layout.itemWidth;
}

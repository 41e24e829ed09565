package unnamed;

/**
 * Size of one item cell in the screen layout.
 */
interface Layout
{
    int itemWidth = 32;
    int itemHeight = 32;
}

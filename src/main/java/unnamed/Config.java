package unnamed;

/**
 * Constants Entity reads through Config: the size of the view used for on-screen tests.
 */
interface Config {
    int viewWidth = Constants.WIDTH;
    int viewHeight = Constants.HEIGHT;
}

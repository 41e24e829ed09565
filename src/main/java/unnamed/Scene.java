/*
 * Scene lifecycle: init, pause, resume, per-frame update, paint, release, size and position.
 */
package unnamed;

public interface Scene
{
    void init();
    void pause();
    void resume();
    void update();
    void paint(Painter painter);
    void release();
    void setSize(int width, int height);
    void reset();
    void setPosition(int x, int y);
}

/*
 * Runs the MIDlet lifecycle and one render thread. The first startApp builds the full-screen
 * PlatformCanvas and starts the thread, and any later startApp resumes the game. While the static
 * running flag holds, run processes a frame, updates the canvas scene, repaints and sleeps until
 * the frame deadline; while paused it only polls. pauseGame and resumeGame add wall-clock paused
 * time to totalPausedTime. Shutdown is a handshake: destroyApp clears running, then waits for the
 * thread to release the scene and set renderStopped.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtil;
import unnamed.PlatformCanvas;
import unnamed.SoundManager;

public class SDKMIDlet extends MIDlet implements Runnable
{
    /**
     * Set by the constructor, so getProperty and other static users must run after the MIDlet is
     * created.
     */
    public static SDKMIDlet instance;

    /**
     * Static so stopLoop can end the render loop without holding the MIDlet.
     */
    private static boolean running = false;
    private boolean renderStopped;
    private boolean destroyRequested;

    private PlatformCanvas canvas;

    private int canvasWidth;
    private int canvasHeight;
    public boolean paused;
    private long pauseStartTime;
    public long totalPausedTime;
    private boolean started;

    public SDKMIDlet()
    {
        renderStopped = false;
        destroyRequested = false;

        canvas = null;

        paused = false;
        pauseStartTime = 0L;
        totalPausedTime = 0L;

        started = false;
        SDKMIDlet.instance = this;
    }

    protected void destroyApp(boolean unconditional)
    {
        if ((this.canvas != null) && (running))
        {
            running = false;
            this.destroyRequested = true;

            // Yields until run has released the scene and set renderStopped, so notifyDestroyed
            // comes after the release.
            while (!this.renderStopped)
            {
                Thread.yield();
            }
        }

        notifyDestroyed();
    }

    protected void pauseApp()
    {
        // pauseApp can arrive before startApp has built the canvas, and pauseGame dereferences it.
        if (this.canvas != null)
        {
            pauseGame();
        }
    }

    protected void startApp()
    {
        if (this.canvas == null)
        {
            GameUtil.initialize(this);

            this.canvas = new PlatformCanvas();

            this.canvas.setFullScreenMode(true);

            Display.getDisplay(this).setCurrent(this.canvas);

            // Sizes are read after full-screen mode is set, and run compares against them each
            // frame.
            this.canvasWidth = this.canvas.getWidth();
            this.canvasHeight = this.canvas.getHeight();

            Thread renderThread = new Thread(this);
            renderThread.start();
        }
        else
        {
            resumeGame();
        }
    }

    public final void resumeGame()
    {
        if (paused)
        {
            long now = System.currentTimeMillis();
            // Adds this pause's length; paused at 10000 ms and resumed at 12500 ms adds 2500.
            totalPausedTime += now - pauseStartTime;

            PlatformCanvas.restoreState();

            canvas.scene.pause();

            paused = false;
        }
    }

    public final void pauseGame()
    {
        if (!paused)
        {
            pauseStartTime = System.currentTimeMillis();

            if (canvas.scene != null)
            {
                canvas.scene.resume();
            }

            paused = true;

            SoundManager.getInstance().pauseAll();
        }
    }


    public void run()
    {
        SDKMIDlet mainInstance = this;

        // The canvas start and flag reset happen once per instance, even if run is entered again.
        if (!mainInstance.started)
        {
            mainInstance.started = true;

            mainInstance.canvas.start();

            running = true;

            mainInstance.renderStopped = false;
            mainInstance.destroyRequested = false;
        }

        while (running)
        {
            // No frame work while paused; the flag is rechecked every 500 ms.
            if (mainInstance.paused)
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch (Exception localException)
                {
                }
            }
            else
            {
                // The frame ends 83 ms from now.
                long frameDeadline = System.currentTimeMillis() + 83L;

                // On a size change the new size is stored and full-screen mode is switched off and
                // on to apply it again.
                if ((mainInstance.canvas.getWidth() !=
                     mainInstance.canvasWidth) ||
                             (mainInstance.canvas.getHeight() !=
                              mainInstance.canvasHeight))
                {
                    mainInstance.canvasWidth =
                            mainInstance.canvas.getWidth();
                    mainInstance.canvasHeight =
                            mainInstance.canvas.getHeight();
                    mainInstance.canvas.setFullScreenMode(false);
                    mainInstance.canvas.setFullScreenMode(true);
                }

                mainInstance.canvas.processing = true;

                mainInstance.canvas.processFrame();

                mainInstance.canvas.processing = false;


                // An exception from the scene update is swallowed and the loop goes on to repaint.
                try
                {
                    mainInstance.canvas.processing = true;
                    mainInstance.canvas.scene.update();
                    mainInstance.canvas.processing = false;
                }
                catch (Exception localException1)
                {
                }

                mainInstance.canvas.repaint();
                mainInstance.canvas.serviceRepaints();

                long sleepTime = frameDeadline -
                                 System.currentTimeMillis();


                try
                {
                    // At least 1 ms is slept even after an overrun, so the thread gives up the CPU
                    // between frames.
                    if (sleepTime < 1L)
                    {
                        sleepTime = 1L;
                    }

                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException localInterruptedException)
                {
                }
            }
        }
        // Release comes before renderStopped is set, which is the order destroyApp waits on.
        canvas.scene.release();
        renderStopped = true;

        // When stopLoop ended the loop, the thread finishes shutdown itself; running is already
        // false, so destroyApp skips its wait.
        if (!destroyRequested)
        {
            destroyApp(false);
        }
    }

    public static void stopLoop()
    {
        running = false;
    }

    public static String getProperty(String key)
    {
        return instance.getAppProperty(key);
    }
}

package com.ralranor.client;

/**
 * Stand-in for the game engine's applet shell (not part of this project): the mouse and key state
 * the game reads each frame, and its worker threads.
 */
public class RSApplet {

    /** True while Shift is held. */
    public static boolean shifting;

    /** The cursor in canvas pixels. */
    public int mouseX;
    public int mouseY;
    /** 1 while a button is held, 0 when released. */
    public int clickMode2;
    /** 1 on the frame a button went down (0 once consumed), and where it went down. */
    public int clickMode3;
    public int saveClickX;
    public int saveClickY;

    /** Runs {@code runnable} on a daemon thread of this priority. */
    public void startRunnable(Runnable runnable, int priority) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
    }
}

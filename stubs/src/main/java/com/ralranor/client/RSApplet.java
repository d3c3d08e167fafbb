package com.ralranor.client;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Stand-in for the game engine's applet shell (not part of this project): the canvas it owns, the
 * mouse and key state the game reads each frame, its frame loop and its worker threads.
 */
public class RSApplet implements Runnable, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

    /** The time one frame is given: 50 frames a second. */
    private static final long FRAME_NANOS = 20_000_000L;

    /** True while Shift is held. */
    public static boolean shifting;

    /** The canvas the game draws on; its listeners fill the state below. */
    final Canvas canvas = new Canvas();

    /** The cursor in canvas pixels. */
    public int mouseX;
    public int mouseY;
    /** 1 while a button is held, 0 when released. */
    public int clickMode2;
    /** 1 on the frame a button went down (0 once consumed), and where it went down. */
    public int clickMode3;
    public int saveClickX;
    public int saveClickY;
    /** Wheel notches turned in the last frame (down positive), as the press, from the turns not yet handed to a frame. */
    public int mouseWheel;
    private int wheelTurned;

    /** A press not yet handed to a frame, and where. */
    private int pressed;
    private int pressX;
    private int pressY;
    /** Typed characters waiting for the game, as a ring. */
    private final int[] keyQueue = new int[128];
    private int keyRead;
    private int keyWrite;
    private volatile boolean running;

    public RSApplet() {
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseWheelListener(this);
        canvas.addKeyListener(this);
        canvas.setFocusTraversalKeysEnabled(false);
        canvas.setIgnoreRepaint(true);
    }

    /** Runs {@code runnable} on a daemon thread of this priority. */
    public void startRunnable(Runnable runnable, int priority) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
    }

    /** Starts the frame loop on a thread of its own. */
    void startLoop() {
        running = true;
        startRunnable(this, Thread.NORM_PRIORITY);
    }

    void stopLoop() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            long start = System.nanoTime();
            try {
                cycle();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            long left = FRAME_NANOS - (System.nanoTime() - start);
            try {
                Thread.sleep(Math.max(1, left / 1_000_000L));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One pass of the loop: the press since the last pass becomes this frame's fresh click, then the game's frame. */
    void cycle() {
        synchronized (this) {
            clickMode3 = pressed;
            saveClickX = pressX;
            saveClickY = pressY;
            pressed = 0;
            mouseWheel = wheelTurned;
            wheelTurned = 0;
        }
        processFrame();
    }

    /** The game's work for one frame. */
    void processFrame() {
    }

    /** The next typed character, or -1 when none is waiting. */
    synchronized int readChar() {
        if (keyRead == keyWrite) {
            return -1;
        }
        int c = keyQueue[keyRead];
        keyRead = (keyRead + 1) % keyQueue.length;
        return c;
    }

    @Override
    public synchronized void keyTyped(KeyEvent e) {
        int next = (keyWrite + 1) % keyQueue.length;
        if (next != keyRead) {
            keyQueue[keyWrite] = e.getKeyChar();
            keyWrite = next;
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        shifting = e.isShiftDown();
    }

    @Override
    public void keyReleased(KeyEvent e) {
        shifting = e.isShiftDown();
    }

    @Override
    public synchronized void mousePressed(MouseEvent e) {
        mouseX = pressX = e.getX();
        mouseY = pressY = e.getY();
        pressed = 1;
        clickMode2 = 1;
        canvas.requestFocusInWindow();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        clickMode2 = 0;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        mouseMoved(e);
    }

    @Override
    public synchronized void mouseWheelMoved(MouseWheelEvent e) {
        mouseMoved(e);
        wheelTurned += e.getWheelRotation();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        mouseX = mouseY = -1;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }
}

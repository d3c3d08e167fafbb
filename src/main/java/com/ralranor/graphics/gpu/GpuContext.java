package com.ralranor.graphics.gpu;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.WGL;
import org.lwjgl.opengl.WGLEXTSwapControl;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.windows.GDI32;
import org.lwjgl.system.windows.PIXELFORMATDESCRIPTOR;
import org.lwjgl.system.windows.User32;
import org.lwjgl.system.windows.WindowsLibrary;

/**
 * An OpenGL 3.3 context. It is created on a hidden window of its own and made current on the game
 * canvas while one is attached.
 */
final class GpuContext {

    private long hwnd;
    private long hdc;
    private long hglrc;

    // The canvas window and its device context while it is attached.
    private long canvasHwnd;
    private long canvasHdc;

    /**
     * Assigned only after the context is current; construction fails before that leaves the field
     * unset and throws.
     */
    final GLCapabilities caps;
    final String description;

    // Create one on the current thread, and destroy it with destroy(): a GL context can only be current
    // on one thread at a time.
    private GpuContext() {
        try {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // A hidden 1 by 1 popup window gives the context a device context before any
                // canvas exists.
                hwnd = User32.CreateWindowEx(0, "STATIC", "Aragon GPU",
                    User32.WS_POPUP, 0, 0, 1, 1, 0L, 0L, WindowsLibrary.HINSTANCE, 0L);
                if (hwnd == 0L) throw new IllegalStateException("CreateWindowEx failed");

                hdc = User32.GetDC(hwnd);
                final PIXELFORMATDESCRIPTOR pfd = descriptor(stack);
                final int format = GDI32.ChoosePixelFormat(hdc, pfd);
                if (format == 0 || !GDI32.SetPixelFormat(hdc, format, pfd)) {
                    throw new IllegalStateException("No usable pixel format");
                }

                hglrc = WGL.wglCreateContext(hdc);
                // The context must be current before GL.createCapabilities, which reads function
                // pointers from it.
                if (hglrc == 0L || !WGL.wglMakeCurrent(hdc, hglrc)) {
                    throw new IllegalStateException("wglCreateContext failed");
                }

                caps = GL.createCapabilities();
                try {
                    if (GL.getCapabilitiesWGL().WGL_EXT_swap_control) {
                        // An interval of 0 turns vsync off, so swapBuffers does not wait for the
                        // display.
                        WGLEXTSwapControl.wglSwapIntervalEXT(0);
                    }
                } catch (RuntimeException ignored) {
                    // Without swap control the driver's own interval stays.
                }
                description = GL11C.glGetString(GL11C.GL_RENDERER) + ", OpenGL "
                    + GL11C.glGetString(GL11C.GL_VERSION);
                // Checked after the description is read, so the error message names the renderer
                // and version offered.
                if (!caps.OpenGL33) {
                    throw new IllegalStateException(
                        "OpenGL 3.3 is required, the driver offers " + description);
                }
            }
        } catch (RuntimeException | Error e) {
            // Frees any window, DC or context made before the failure, then rethrows the original
            // error.
            destroy();
            throw e;
        }
    }

    // Throws when this machine cannot run the GPU pipeline.
    static GpuContext create() {
        return new GpuContext();
    }

    /** Point the context at the game canvas. */
    void attach(long hwnd) {
        // Attaching the same canvas again is a no-op and keeps its device context.
        if (hwnd == canvasHwnd) return;
        // The previous canvas's DC is released first, so only one canvas DC is held at a time.
        detach();

        final long hdc = User32.GetDC(hwnd);
        if (hdc == 0L) throw new IllegalStateException("GetDC failed for the game canvas");

        // Only a canvas without a pixel format gets one of its own.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // A window's pixel format can be set only once, so a canvas that already has one keeps
            // it.
            if (GDI32.GetPixelFormat(hdc) == 0) {
                final PIXELFORMATDESCRIPTOR pfd = descriptor(stack);
                final int format = GDI32.ChoosePixelFormat(hdc, pfd);
                if (format == 0 || !GDI32.SetPixelFormat(hdc, format, pfd)) {
                    User32.ReleaseDC(hwnd, hdc);
                    throw new IllegalStateException("Could not set an OpenGL pixel format on the game canvas");
                }
            }
        }
        if (!WGL.wglMakeCurrent(hdc, hglrc)) {
            User32.ReleaseDC(hwnd, hdc);
            throw new IllegalStateException("wglMakeCurrent failed on the game canvas");
        }
        // Recorded only after wglMakeCurrent succeeds, so a failed attach leaves the context
        // detached.
        canvasHwnd = hwnd;
        canvasHdc  = hdc;

        // Turn the swap interval off on the canvas as well.
        try {
            if (GL.getCapabilitiesWGL().WGL_EXT_swap_control) {
                WGLEXTSwapControl.wglSwapIntervalEXT(0);
            }
        } catch (RuntimeException ignored) { }
    }

    void detach() {
        if (canvasHwnd == 0L) return;
        // The context moves back to the hidden window before the canvas DC is released, so it is
        // never current on a released DC.
        WGL.wglMakeCurrent(hdc, hglrc);
        User32.ReleaseDC(canvasHwnd, canvasHdc);
        canvasHwnd = 0L;
        canvasHdc  = 0L;
    }

    boolean attached() { return canvasHwnd != 0L; }

    /**
     * Only meaningful while attached; detached, canvasHdc is 0.
     */
    void swapBuffers() { GDI32.SwapBuffers(canvasHdc); }

    private static PIXELFORMATDESCRIPTOR descriptor(MemoryStack stack) {
        return PIXELFORMATDESCRIPTOR.calloc(stack)
            .nSize((short) PIXELFORMATDESCRIPTOR.SIZEOF)
            .nVersion((short) 1)
            .dwFlags(GDI32.PFD_DRAW_TO_WINDOW
                   | GDI32.PFD_SUPPORT_OPENGL
                   | GDI32.PFD_DOUBLEBUFFER)
            .iPixelType(GDI32.PFD_TYPE_RGBA)
            .cColorBits((byte) 32)
            .cDepthBits((byte) 24)
            .iLayerType(GDI32.PFD_MAIN_PLANE);
    }

    void destroy() {
        try { detach(); } catch (RuntimeException ignored) { }
        if (hglrc != 0L) {
            // The context must stop being current before it can be deleted.
            WGL.wglMakeCurrent(0L, 0L);
            WGL.wglDeleteContext(hglrc);
            hglrc = 0L;
        }
        if (hdc != 0L)  { User32.ReleaseDC(hwnd, hdc);  hdc = 0L; }
        if (hwnd != 0L) { User32.DestroyWindow(hwnd);   hwnd = 0L; }
        // Clears LWJGL's capabilities for this thread, so GL calls after destroy fail instead of
        // using stale pointers.
        GL.setCapabilities(null);
    }
}

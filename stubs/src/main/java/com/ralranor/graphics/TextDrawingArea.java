package com.ralranor.graphics;

/**
 * Stand-in for the game engine's bitmap font, which this project does not hold.
 */
public class TextDrawingArea {
}

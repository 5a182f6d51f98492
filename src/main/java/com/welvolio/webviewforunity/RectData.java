package com.welvolio.webviewforunity;

/** Position and size, in pixels, that the activity's handler reads for a close button or a move. */
public class RectData {
    public int x;
    public int y;
    public int w;
    public int h;

    public RectData(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}

package com.welvolio.webviewforunity;

/** A web view to open: where it goes, the page, and b, shouldOverrideUrlLoading's answer. */
public class WebViewData extends RectData {
    public String url;
    public boolean b;

    public WebViewData(int x, int y, int w, int h, String url, boolean b) {
        super(x, y, w, h);
        this.url = url;
        this.b = b;
    }
}

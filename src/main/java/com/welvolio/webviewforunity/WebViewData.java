package com.welvolio.webviewforunity;

/** A web view to open: where it goes, the page, and shouldOverrideUrlLoading's answer. */
public class WebViewData extends RectData {
    public String url;
    public boolean overrideUrlLoading;

    public WebViewData(int x, int y, int w, int h, String url, boolean overrideUrlLoading) {
        super(x, y, w, h);
        this.url = url;
        this.overrideUrlLoading = overrideUrlLoading;
    }
}

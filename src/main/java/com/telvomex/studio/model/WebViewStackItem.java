package com.telvomex.studio.model;

/**
 * A step of the settings WebView's back stack: a URL to reload, or JavaScript to run.
 */
public class WebViewStackItem {

    private String url;
    private String javascript;

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getJavascript() { return javascript; }

    public void setJavascript(String javascript) { this.javascript = javascript; }

    public boolean isJavascript() { return javascript != null; }
}

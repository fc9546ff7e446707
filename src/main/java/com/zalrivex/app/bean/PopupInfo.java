/*
 * Plain popup description; isRefreshWhenBack is a String, not a boolean.
 */
package com.zalrivex.app.bean;

public class PopupInfo {
    public int type;
    public String url;
    public String title;
    public String headerColor;
    public String isRefreshWhenBack;
}

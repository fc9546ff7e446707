/*
 * Plain holder for a share's link, text and image url.
 */
package com.zalrivex.app.bean;

public class ShareObject {
    public String ShareUrl;
    public String ShareContent;
    public String ImageUrl;
}

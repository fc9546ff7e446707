/*
 * Carries the settings and result of one image upload: the target url, photo type, crop flag,
 * image uri and size, the local path, and the response text. The constructor names the picture
 * after the current time in milliseconds. The shared static Instance starts as null until a caller
 * assigns one. Getters and setters cover most of the fields.
 */
package com.zalrivex.app.bean;

import android.net.Uri;

import java.util.Date;

public class UploadImageObject {
    /**
     * Starts null, so any code that reads Instance before something assigns it gets no object.
     */
    public static UploadImageObject Instance = null;
    public String httpUrl = "";
    public int photoType = 0;

    public int isCut = 0; //0-不剪切 1-进行剪切

    public Uri imageUri;
    public int imageWidth = 0;
    public int imageHeight = 0;

    /**
     * The constructor replaces "temp.jpg"; for example, a time of 12345 ms gives "12345.jpg".
     */
    private String pictureName = "temp.jpg";
    public String picPath = "";

    /**
     * Has no accessor, so it is read and written directly.
     */
    public String resultForUploadImage = "";
    public UploadImageObject(){
        Date date = new Date();
        pictureName = date.getTime() + ".jpg";
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public int getPhotoType() {
        return photoType;
    }

    public void setPhotoType(int photoType) {
        this.photoType = photoType;
    }

    public int getIsCut() {
        return isCut;
    }

    public void setIsCut(int isCut) {
        this.isCut = isCut;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public String getPictureName() {
        return pictureName;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}

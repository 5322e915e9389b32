/*
 * Holds one magazine's metadata for the kiosk screen: id, title, download source, year, two
 * timestamps, an update flag and a cached cover image. Accessors are plain reads and writes with
 * no validation.
 */
package com.lanvavio.anderlechtkiosk.androidapp.model;

import android.graphics.Bitmap;

public class Magazine {

    private String publishID;
    private String title;
    private String source;
    private int year;
    private long mTime;
    private long iconMTime;
    /**
     * Defaults to false. The home screen offers a re-download while this is true, and its unzip
     * task sets it to false after a successful unpack.
     */
    private boolean isOld;
    /**
     * Null until the home screen first selects this magazine. It then decodes cover.jpg from the
     * magazine's folder and caches it here.
     */
    private Bitmap cover;

    public Magazine() {
    }

    /**
     * Sets six fields through the setters, with loadMTime stored as mTime; isOld stays false and
     * cover stays null.
     */
    public Magazine(String publishID, String title, String source, int year, long loadMTime, long iconMTime) {
        setPublishID(publishID);
        setTitle(title);
        setSource(source);
        setYear(year);
        setMTime(loadMTime);
        setIconMTime(iconMTime);
    }

    public String getPublishID() {
        return publishID;
    }

    public void setPublishID(String publishID) {
        this.publishID = publishID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public long getMTime() {
        return mTime;
    }

    public void setMTime(long mTime) {
        this.mTime = mTime;
    }

    public long getIconMTime() {
        return iconMTime;
    }

    public void setIconMTime(long iconMTime) {
        this.iconMTime = iconMTime;
    }

    public boolean isOld() {
        return isOld;
    }

    public void setOld(boolean isOld) {
        this.isOld = isOld;
    }

    public Bitmap getCover() { return cover; }

    public void setCover(Bitmap cover) { this.cover = cover; }
}

/*
 * Carries one push message between the server reply, the service's store and its clients.
 * BrisatoControllerService fills it from JSON, and it crosses the binder as a Bundle through
 * getBundle and the Bundle constructor. The copy constructor, the Bundle constructor and getBundle
 * all cover the same seventeen fields, so a field added to one must be added to all three.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import java.io.File;

/**
 * One push message: update (types 4, 5), web page (1), recommended apk (2, 3) or install message (6).
 * Equal by id.
 */
public final class PushData {
    public static final int[] PUSH_DATA_TYPES = {1, 2, 3, 4, 5, 6};

    /**
     * -1 means no id; the Bundle constructor and the service's JSON mapping use the same default.
     */
    public long id = -1;
    public int type = -1;
    public int imgId;
    public int bigimgId;
    public int version;
    public String title;
    public String content;
    public String fullContent;
    public String url;
    public String packageName;
    public String md5Img;
    public String md5ImgBig;
    public String md5File;
    public long extime;
    /**
     * The package the data was fetched for; the service sets it, not the server reply.
     */
    public String belongPkg;
    public String filepath;
    public boolean nH;

    public PushData() {
    }

    public PushData(PushData d) {
        id = d.id;
        type = d.type;
        imgId = d.imgId;
        bigimgId = d.bigimgId;
        version = d.version;
        title = d.title;
        content = d.content;
        fullContent = d.fullContent;
        url = d.url;
        packageName = d.packageName;
        md5Img = d.md5Img;
        md5ImgBig = d.md5ImgBig;
        md5File = d.md5File;
        extime = d.extime;
        belongPkg = d.belongPkg;
        filepath = d.filepath;
        nH = d.nH;
    }

    /**
     * Absent keys give -1 for id and type, 0 for other numbers, null for strings and false for nH;
     * a null Bundle throws.
     */
    public PushData(Bundle b) {
        id = b.getLong("id", -1);
        type = b.getInt("type", -1);
        imgId = b.getInt("imgId");
        bigimgId = b.getInt("bigimgId");
        version = b.getInt("version");
        title = b.getString("title");
        content = b.getString("content");
        fullContent = b.getString("fullContent");
        url = b.getString("url");
        packageName = b.getString("packageName");
        md5Img = b.getString("md5Img");
        md5ImgBig = b.getString("md5ImgBig");
        md5File = b.getString("md5File");
        extime = b.getLong("extime");
        belongPkg = b.getString("belongPkg");
        filepath = b.getString("filepath");
        nH = b.getBoolean("nH");
    }

    public Bundle getBundle() {
        Bundle b = new Bundle();
        b.putLong("id", id);
        b.putInt("type", type);
        b.putInt("imgId", imgId);
        b.putInt("bigimgId", bigimgId);
        b.putInt("version", version);
        b.putString("title", title);
        b.putString("content", content);
        b.putString("fullContent", fullContent);
        b.putString("url", url);
        b.putString("packageName", packageName);
        b.putString("md5Img", md5Img);
        b.putString("md5ImgBig", md5ImgBig);
        b.putString("md5File", md5File);
        b.putLong("extime", extime);
        b.putString("belongPkg", belongPkg);
        b.putString("filepath", filepath);
        b.putBoolean("nH", nH);
        return b;
    }

    /** The token of the command-3 apk download task. */
    public String getDownloadFileToken() {
        // For example, id 42 gives push_apk:42.
        return "push_apk:" + id;
    }

    /** The downloaded big image of this data in unit, or null. */
    public String getBigImg(PushPkgUnit unit) {
        if (bigimgId > 0 && unit != null) {
            // bigImgDir is joined by plain concatenation, so it must end in a separator. For
            // bigimgId 7 this looks for <bigImgDir>7.png, the name the service downloads the image
            // under.
            File f = new File(unit.bigImgDir + bigimgId + ".png");
            if (f.exists())
                return f.getAbsolutePath();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PushData && ((PushData) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, which keeps hashCode
        // consistent with equals on id.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "PushData [id=" + id + ", type=" + type + ", version=" + version + ", packageName=" + packageName + ", belongPkg=" + belongPkg + "]";
    }
}

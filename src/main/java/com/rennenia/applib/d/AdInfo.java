/*
 * Holds one promoted app: its package name, the link opened on tap and the icon bitmap. All are
 * set in the constructor and have no setters.
 */
package com.rennenia.applib.d;

import android.graphics.Bitmap;

public class AdInfo {
    private String packageName;
    private Bitmap icon;
    private String link;

    public AdInfo(String packageName, String link, Bitmap icon){
        this.packageName = packageName;
        this.link = link;
        this.icon = icon;
    }

    public String getLink(){
        return link;
    }

    public Bitmap getIcon(){
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }
}

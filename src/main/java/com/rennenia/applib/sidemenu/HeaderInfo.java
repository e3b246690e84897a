/*
 * Holds what the side menu's header shows. The defaults are a dark gray background, white text and
 * a text size of -1. Builder sets only the icon and the text, both from resource ids, so the other
 * values always keep their defaults.
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * What the side menu's header shows. A text size of -1 keeps the layout's size.
 */
public class HeaderInfo {

    private int backgroundColor = Color.rgb(48, 48, 48);
    private int textColor = Color.WHITE;
    private float textSize = -1;
    private String text;
    private Drawable icon;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public Drawable getIcon() {
        return icon;
    }

    public float getTextSize() {
        return textSize;
    }

    public static class Builder {
        /**
         * build returns this same instance each time, so two calls give one shared object.
         */
        private HeaderInfo info = new HeaderInfo();

        public Builder(Context context, int iconResId, int textResId) {
            info.icon = context.getResources().getDrawable(iconResId);
            info.text = context.getString(textResId);
        }

        public HeaderInfo build() {
            return info;
        }
    }
}

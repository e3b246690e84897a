package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of the side menu: an icon and a text, with an optional counter.
 */
public class MenuItem {

    Drawable icon;
    String text;
    boolean counterVisible;

    public static class Builder {
        private MenuItem item = new MenuItem();

        public Builder(Context context, int iconResId, int textResId) {
            item.icon = context.getResources().getDrawable(iconResId);
            item.text = context.getString(textResId);
        }

        public Builder counterVisible(boolean visible) {
            item.counterVisible = visible;
            return this;
        }

        public MenuItem build() {
            return item;
        }
    }
}

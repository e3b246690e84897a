package com.rennenia.applib.sidemenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of the side menu's header.
 */
public class HeaderHolder {
    public View container;
    public TextView title;
    public ImageView icon;
}

// Stand-in for the swipemenulistview library (not served by any registry here): one button of a
// row's menu (background, width in px, title, title size in sp, title colour).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    Drawable background;
    int width = 200, titleSize = 16, titleColor = Color.WHITE;
    String title = "";

    public SwipeMenuItem(Context context) { }

    public void setBackground(Drawable background) { this.background = background; }
    public void setWidth(int width) { this.width = width; }
    public void setTitle(String title) { this.title = title; }
    public void setTitleSize(int titleSize) { this.titleSize = titleSize; }
    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }
}

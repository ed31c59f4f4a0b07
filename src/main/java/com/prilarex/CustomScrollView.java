package com.prilarex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolling and the touches on it to an OnScrollViewListener
 * (user_profile uses it to close the screen and to spring back to its resting offset).
 */
public class CustomScrollView extends ScrollView {
    private OnScrollViewListener onScrollViewListener;

    public interface OnScrollViewListener {
        void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt);
        void touchUp();
        void touchDown();
        void scrollUp();
        void scrollDown();
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
        this.onScrollViewListener = onScrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollViewListener != null) {
            onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
            // A growing offset moves the content up, i.e. the view scrolls down.
            if (t > oldt) onScrollViewListener.scrollDown();
            if (t < oldt) onScrollViewListener.scrollUp();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onScrollViewListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onScrollViewListener.touchDown();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onScrollViewListener.touchUp();
                    break;
                default:
            }
        }
        return super.onTouchEvent(ev);
    }
}

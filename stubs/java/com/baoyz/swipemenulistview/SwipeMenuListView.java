// Stand-in for the swipemenulistview library (not served by any registry here): a ListView whose
// rows show their menu (made by the SwipeMenuCreator) in a small popup over the row's right end when
// the row is swiped to the left or long-pressed; a tap on an item calls the OnMenuItemClickListener
// with (position, menu, index) and closes the popup unless the listener returns true.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator creator;
    private OnMenuItemClickListener menuListener;
    private float downX, downY;
    private boolean swiped;
    private final int slop;

    public SwipeMenuListView(Context context) { this(context, null); }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A long press opens the menu here as well; the library itself opens a row's menu only by
        // swiping the row.
        setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return showMenu(position);
            }
        });
    }

    public void setMenuCreator(SwipeMenuCreator creator) { this.creator = creator; }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) { menuListener = listener; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiped = false;
        } else if (swiped) {
            return true;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && downX - ev.getX() > 3 * slop
                && downX - ev.getX() > 2 * Math.abs(ev.getY() - downY)) {
            swiped = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // The menu appears in a popup over the row's right end, whereas in the library the
            // row's content slides left to uncover the menu inside the row.
            showMenu(pointToPosition((int) downX, (int) downY));
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean showMenu(final int position) {
        if (creator == null || position == INVALID_POSITION) return false;
        final SwipeMenu menu = new SwipeMenu(getContext());
        creator.create(menu);
        if (menu.items.isEmpty()) return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) row = this;
        int height = row.getHeight() > 0 ? row.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout bar = new LinearLayout(getContext());
        final PopupWindow popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            TextView button = new TextView(getContext());
            button.setText(item.title);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            button.setTextColor(item.titleColor);
            button.setBackground(item.background);
            button.setGravity(Gravity.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (menuListener == null || !menuListener.onMenuItemClick(position, menu, index)) popup.dismiss();
                }
            });
            bar.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(row, 0, -row.getHeight(), Gravity.END);
        return true;
    }
}

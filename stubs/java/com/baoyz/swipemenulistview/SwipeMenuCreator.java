// Stand-in for the swipemenulistview library (not served by any registry here): fills the menu
// SwipeMenuListView shows for a row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

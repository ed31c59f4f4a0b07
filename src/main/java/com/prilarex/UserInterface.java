package com.prilarex;

/**
 * Implemented by the screens that react to a tap on one of their items (user_profile).
 */
public interface UserInterface {
    void ItemClick(int position);
}

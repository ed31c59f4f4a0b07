// Stand-in for the crystalrangeseekbar library (not served by any registry here): the listener
// CrystalRangeSeekbar calls with the selected range, as menu_cliente and ricerca use it.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}

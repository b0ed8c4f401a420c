/*
 * Lets a list report whether one row, or all rows, are enabled.
 */
package com.garsalor.player;

public interface RecyclerViewItemEnabler {
    boolean getItemEnabled(int position);
    boolean isAllItemsEnabled();
}

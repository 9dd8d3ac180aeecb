/*
 * Stand-in for the com.luseen.spacenavigation bottom bar library, which no registry here serves:
 * the callbacks of the bar's centre button and items, as the app's activities implement them.
 */
package com.luseen.spacenavigation;

public interface SpaceOnClickListener {

    void onCentreButtonClick();

    /** An item that was not the selected one was tapped; it is now selected. */
    void onItemClick(int itemIndex, String itemName);

    /** The item already selected was tapped again. */
    void onItemReselected(int itemIndex, String itemName);
}

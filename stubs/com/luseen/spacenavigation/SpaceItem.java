/*
 * Stand-in for the com.luseen.spacenavigation bottom bar library, which no registry here serves:
 * one entry of the bar, a name handed back to the click listener and the icon shown for it.
 * Written from the app's calls only.
 */
package com.luseen.spacenavigation;

public class SpaceItem {

    final String name;
    final int iconRes;

    public SpaceItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }
}

/*
 * Stand-in for the com.luseen.spacenavigation bottom bar library, which no registry here serves:
 * a horizontal bar with one icon per added item and a centre button labelled "Scansiona".
 * Item views are children 0..n-1 in the order added (the app anchors views on getChildAt(0) and
 * getChildAt(1)); the centre button is always the last child.
 * Written from the app's calls only.
 */
package com.luseen.spacenavigation;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SpaceNavigationView extends LinearLayout {

    private static final float ALPHA_SELECTED = 1f;
    private static final float ALPHA_NOT_SELECTED = 0.6f;

    private final List<SpaceItem> items = new ArrayList<>();
    private final Button centreButton;
    private SpaceOnClickListener listener;
    private boolean centreButtonSelectable;
    /** Index of the selected item, -1 when none is. */
    private int selectedIndex = -1;

    public SpaceNavigationView(Context context) {
        this(context, null);
    }

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A coloured bar, so the app's white icons (day) and dark ones (night) both show.
        setBackgroundColor(0xFF1E88E5);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        centreButton = new Button(context);
        centreButton.setText("Scansiona");
        centreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (centreButtonSelectable) {
                    select(-1);
                    centreButton.setSelected(true);
                }
                if (listener != null) listener.onCentreButtonClick();
            }
        });
        addView(centreButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * The app never saves the bar's state into the bundle, so there is nothing to restore: the
     * bar starts with no item selected.
     */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        select(-1);
    }

    /** When selectable, a tap on the centre button takes the selection away from the items. */
    public void setCentreButtonSelectable(boolean selectable) {
        centreButtonSelectable = selectable;
    }

    public void setSpaceOnClickListener(SpaceOnClickListener spaceOnClickListener) {
        listener = spaceOnClickListener;
    }

    public void addSpaceItem(SpaceItem item) {
        final int index = items.size();
        items.add(item);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.iconRes);
        icon.setContentDescription(item.name);
        icon.setAlpha(ALPHA_NOT_SELECTED);
        icon.setClickable(true);
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpaceItem tapped = items.get(index);
                if (index == selectedIndex) {
                    if (listener != null) listener.onItemReselected(index, tapped.name);
                } else {
                    select(index);
                    if (listener != null) listener.onItemClick(index, tapped.name);
                }
            }
        });
        // Before the centre button, so item i stays child i.
        addView(icon, index, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private void select(int index) {
        selectedIndex = index;
        centreButton.setSelected(false);
        for (int i = 0; i < items.size(); i++) {
            View icon = getChildAt(i);
            icon.setSelected(i == index);
            icon.setAlpha(i == index ? ALPHA_SELECTED : ALPHA_NOT_SELECTED);
        }
    }
}

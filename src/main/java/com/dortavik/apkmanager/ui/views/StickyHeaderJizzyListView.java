/*
 * A StickyListHeadersListView with no added behaviour; its three constructors pass context,
 * attributes and default style straight to the parent, so the view inflates from layouts.
 */
package com.dortavik.apkmanager.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyHeaderJizzyListView extends StickyListHeadersListView {

    public StickyHeaderJizzyListView(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickyHeaderJizzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyHeaderJizzyListView(Context context) {
        super(context);
    }

}

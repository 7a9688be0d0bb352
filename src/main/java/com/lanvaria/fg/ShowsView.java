package com.lanvaria.fg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The shows overlay. MainActivity only hides it, so it holds nothing yet.
 */
public class ShowsView extends RelativeLayout {

    public ShowsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

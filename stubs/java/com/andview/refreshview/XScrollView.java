// Replacement for the XRefreshView library's XScrollView (com.andview.refreshview), written for
// this project from the app's calls; not the library's code.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that can sit inside an XRefreshView; the container reads its scroll position
 * through canScrollVertically, so nothing more is needed here.
 */
public class XScrollView extends ScrollView {
    public XScrollView(Context context) {
        super(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

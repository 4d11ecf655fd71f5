/*
 * Plain View with only the XML-inflation constructor, adding no drawing or measuring of its own.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StatusBarView extends View {
    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

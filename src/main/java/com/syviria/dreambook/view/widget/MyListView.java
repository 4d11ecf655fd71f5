/*
 * Measures a ListView, like MyGridView, at the full height of all its rows, and its onTouchEvent
 * always returns false, so the list does not handle touches itself and leaves them to its parent.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class MyListView extends ListView {
	
	public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {  
	  	super(context, attrs, defStyleAttr);  
	}
	  
	public MyListView(Context context, AttributeSet attrs) {  
	   super(context, attrs);  
	}  
	
	@Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  
                MeasureSpec.AT_MOST);  
        super.onMeasure(widthMeasureSpec, expandSpec);  
    } 
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 不处理触摸事件
		return false;
	}

}

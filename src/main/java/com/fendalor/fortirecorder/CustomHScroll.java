/*
 * A horizontal scroller that rests at a fixed offset and turns a drag into a page change when the
 * finger lifts. onLayout sets the resting offset from the window width, and onTouchEvent snaps
 * back to it on release, then calls page_right or page_left on m_parent if the drag went past
 * SWIPE_MIN_DISTANCE.
 */
package com.fendalor.fortirecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

public class CustomHScroll extends HorizontalScrollView {
	
	private static final int SWIPE_MIN_DISTANCE = 120;
	
	/**
	 * Must be set before any touch is released, because ACTION_UP calls it without a null check.
	 */
	public NotificationActivity m_parent = null;
	private int m_width = 0;
	
	public CustomHScroll(Context context) {
		super(context);
	}
	public CustomHScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomHScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	private void scrollIt() {
	   this.scrollTo( m_width, 0 );
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	
		WindowManager wm =
			(WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		m_width = FRecUtil.winWidth(display) - 50;

		// go to right offset
		scrollIt();
	}
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		boolean retval = true;
	    switch ( ev.getActionMasked() ) {

	    case MotionEvent.ACTION_UP:
	        int pos = this.getScrollX();
		    scrollIt();
	        // For example, a width of 1080 gives offset 1030: releasing at 1200 pages right, at
	        // 900 pages left, and at 1000 does neither.
	        if ( pos > m_width + SWIPE_MIN_DISTANCE )
	        {
	        	m_parent.page_right();
	        }
	        else if ( pos < m_width - SWIPE_MIN_DISTANCE )
	        {
	        	m_parent.page_left();
	        }
	        break;

	    default:
	    	retval = super.onTouchEvent( ev );
	    }
	    return(retval);
	}

}

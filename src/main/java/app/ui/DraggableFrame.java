/*
 * A frame that inflates layout ur and can be dragged vertically: its top margin follows the
 * finger's screen y. Touches are seen from onInterceptTouchEvent as well as onTouch, so moves are
 * tracked even when children consume them, and neither method ever claims the event. On release,
 * the margin is clamped between two-thirds of collapsedHeight and the screen height minus
 * collapsedHeight.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.config.BaseActivity;

import com.mayank.srilaprabhupadavani.R;

public class DraggableFrame extends FrameLayout implements View.OnTouchListener {
	public View dragHandle; public float touchStartY, startHeight; public int collapsedHeight, savedTopMargin;
	public DraggableFrame(Context context, AttributeSet attrs) {
		super(context, attrs);		
		addView(inflate(getContext(), R.layout.ur, null));
		setOnTouchListener(this);
		dragHandle = findViewById(R.id.drag_handle);
		// Three times the music control height.
		collapsedHeight = getResources().getDimensionPixelSize(R.dimen.musicControlHeight) * 3;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		onTouch(this, event);
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			touchStartY = event.getRawY();
			startHeight = getMeasuredHeight();
		}
		else if (touchStartY < BaseActivity.screenSize.y - startHeight + dragHandle.getHeight() * 2) {
			if (action == MotionEvent.ACTION_MOVE) {
				MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
				lp.topMargin = (int) event.getRawY();
				// A zero margin is not saved, so the last nonzero drag position is kept for the
				// release clamp.
				if (lp.topMargin != 0) savedTopMargin = lp.topMargin; 
				setLayoutParams(lp);
			}
			else if (action == MotionEvent.ACTION_UP) {
				// Example: collapsedHeight 300 and screen 2000 turn 150 into 200 and 1900 into
				// 1700, while 900 stays unchanged.
				savedTopMargin = savedTopMargin < collapsedHeight * 2/3 ? collapsedHeight * 2/3 : Math.min(savedTopMargin, BaseActivity.screenSize.y - collapsedHeight);
				MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
				lp.topMargin = savedTopMargin;
				setLayoutParams(lp);
			}
		}
		return false;
	}
}

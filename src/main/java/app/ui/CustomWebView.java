/*
 * A WebView whose touches go first to a GestureDetector supplied through setGestureDetector, and
 * reach normal WebView handling only when the detector does not consume them. Going back also
 * clears the shared BaseActivity2.pageLoaded flag.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import app.config.BaseActivity2;

public class CustomWebView extends WebView implements View.OnTouchListener {
	public GestureDetector gestureDetector;

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void goBack() {
		// Cleared before navigating, so any code reading the flag treats the previous page as not
		// yet loaded.
		BaseActivity2.pageLoaded = false;
		super.goBack();
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
								
		super.onScrollChanged(l, t, oldl, oldt);
	}


	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {		    
		// setGestureDetector must be called before the first touch reaches this view, because
		// gestureDetector starts out null.
		if (gestureDetector.onTouchEvent(event))
		{
		  return true;
		}
		else
		{
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {		 
		return false;
	}
	
	public void setGestureDetector(GestureDetector mGestureDetector) {
		gestureDetector = mGestureDetector;
	}

	
}

/*
 * A HorizontalScrollView that reports every scroll offset to the Context that created it. The
 * constructor also announces the view to that Context through onScrollViewAttached.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView{

	    public ScrollListener listener;

	 
	    public ObservableHorizontalScrollView(Context context,AttributeSet attrs) {
	        super(context,attrs);
	        // The cast throws ClassCastException if the creating Context does not implement
	        // ScrollListener.
	        listener = (ScrollListener)context;
	        listener.onScrollViewAttached(this);
	    }

	 
	    @Override
	    public void onScrollChanged (int l, int t, int oldl, int oldt){
	        // The listener is told before the superclass processes the change.
	        listener.onScrolled(l, t);
	        super.onScrollChanged(l, t, oldl, oldt);
	    }

	 
	    public interface ScrollListener {
	        public void onScrolled(int l, int t);
	        public void onScrollViewAttached(ObservableHorizontalScrollView view);
	    }
	}

/*
 * A GridView with two touch features. With a DragListener set, a press inside the left edge strip
 * of an item copies that item into a translucent overlay window. Later moves slide the overlay,
 * report each change of item to drag(from, to) and scroll the list near its top or bottom, and
 * release or cancel removes the overlay. With a ToolBarListener set, vertical finger movement is
 * passed on as pixel deltas so a header can resize. onInterceptTouchEvent records the state for
 * each gesture (lastRawY, offsets, scroll limits), and onTouchEvent then reads it.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import app.config.BaseActivity;

@SuppressLint({ "RtlHardcoded", "ClickableViewAccessibility" })
public class DragGridView extends GridView {

	// Receives vertical deltas in pixels. Returning false while the list is at its top makes
	// onTouchEvent scroll the list back to position 0.
	public interface ToolBarListener {
		boolean onDrag(int dy);
	}

	// Called with the old and new positions whenever the overlay moves over a different item. It
	// is also called once on a down that reaches onTouchEvent.
	public interface DragListener {

		void drag(int from, int to);

	}

	public final Rect dragRect = new Rect();

	public ImageView dragImage = null;
	public WindowManager windowManager;
	public WindowManager.LayoutParams dragParams;
	public float lastRawY;
	// dragPosition is the last reported item. The two limits are y values inside this view that
	// start auto-scrolling. The raw offsets are screen minus view coordinates and turn view
	// positions into overlay window positions.
	public int dragPosition, viewHeight, scrollDownLimit, scrollUpLimit, touchOffsetX, touchOffsetY, rawOffsetY, rawOffsetX;

	public final int touchSlop;
	public float edgeThreshold;

	public DragListener dragListener;
	public ToolBarListener toolBarListener;
	public Bitmap dragBitmap;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Width of the left strip where a drag can start: 60 times the scale factor, so 120 px at
		// factor 2.
		edgeThreshold = 60 * BaseActivity.scaleFactor;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {		
		if (toolBarListener != null)  {
			// Recorded on every down, even one a child then consumes, so the first delta in
			// onTouchEvent is measured from where the touch began.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) lastRawY = ev.getRawY();			
		}
		if (dragListener != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int) ev.getX(), y = (int) ev.getY();
				final int tappedPos = pointToPosition(x, y);
				// A press between items leaves all drag state unchanged.
				if (tappedPos == INVALID_POSITION) return super.onInterceptTouchEvent(ev);
				ViewGroup targetView = (ViewGroup) getChildAt(tappedPos - getFirstVisiblePosition());
				touchOffsetX = x - targetView.getLeft(); touchOffsetY = y - targetView.getTop();
				final int rawX = (int) ev.getRawX(), rawY = (int) ev.getRawY();
				rawOffsetX = rawX - x; rawOffsetY = rawY - y;
				// dragging starts only from the left edge of an item
				if (x < edgeThreshold) {						
					// Bitmap of the item's current drawing cache becomes the floating image.
					// clearDragView recycles it when the drag ends.
					targetView.setDrawingCacheEnabled(true);
					Bitmap bm = Bitmap.createBitmap(targetView.getDrawingCache());
					// Removes any overlay left from an earlier gesture before a new one is added.
					clearDragView();
					dragParams = new WindowManager.LayoutParams();
					dragParams.gravity = Gravity.TOP | Gravity.LEFT;
					// x - touchOffsetX is the item's left edge, so the overlay starts exactly over
					// the item.
					dragParams.x =  x - touchOffsetX + rawOffsetX;
					dragParams.y = y - touchOffsetY + rawOffsetY;
					dragParams.alpha = .5f;
					dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
					// FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the grid under
					// it.
					dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
					dragParams.format = PixelFormat.TRANSLUCENT;
					dragParams.windowAnimations = 0;
					Context context = getContext();
					ImageView v = new ImageView(context);
					v.setPadding(0, 0, 0, 0);
					v.setImageBitmap(bm);
					dragBitmap = bm;							
					windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					windowManager.addView(v, dragParams);
					dragImage = v;
					dragPosition = tappedPos;
					viewHeight = this.getHeight();
					// Example: viewHeight 900, y 100, slop 16 gives scrollUpLimit min(84, 300) =
					// 84 and scrollDownLimit max(116, 600) = 600. A drag that starts near the top
					// therefore does not scroll up until the finger passes above 84.
					int touchScrollUpMinY = y - touchSlop;
					int touchScrollDownMinY = y + touchSlop;
					scrollUpLimit = Math.min(touchScrollUpMinY, viewHeight / 3);
					scrollDownLimit = Math.max(touchScrollDownMinY,viewHeight * 2 / 3);
					// The drag state is now set, but the down event itself is not intercepted.
					return false;
				}
				else clearDragView();
			}
		}	
		return super.onInterceptTouchEvent(ev);
	}

	// Removes the overlay from the window and recycles its bitmap. Each part is null-checked, so
	// parts that are already cleared are skipped.
	public final void clearDragView() {
		if (dragImage != null) {
			dragImage.setVisibility(View.GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragImage);
			dragImage.setImageDrawable(null);
			dragImage = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// With no active overlay, events only go to toolbar handling and normal grid scrolling.
		if (dragListener == null || dragImage == null) {
			if (toolBarListener != null) {			
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
					// resize the header while the list is at its top
					if (getChildCount() > 0 && getFirstVisiblePosition() == 0 
							&& getChildAt(0).getY() >= BaseActivity.scaleFactor * -35) {
						int dy = (int) (ev.getRawY() - lastRawY);
						// While the header has not reached a size bound, the list is held at its
						// top, so the drag resizes the header instead of scrolling the list.
						if(!toolBarListener.onDrag(dy)) smoothScrollToPosition(0);
					}
					else
					{
						// Away from the top, only upward finger movement (falling rawY) is
						// forwarded, which can only shrink the header.
						if (getChildCount() > 0 && ev.getRawY() < lastRawY) {
							int dy = (int) (ev.getRawY() - lastRawY);
							toolBarListener.onDrag(dy);
						}	
					}
					// Updated for every handled action, so each delta is measured from the
					// previous event.
					lastRawY = ev.getRawY();
				}
			}
			return super.onTouchEvent(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The rect is read before clearDragView sets dragImage to null.
			dragImage.getDrawingRect(dragRect);
			clearDragView();			
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int x = (int) ev.getX(), y = (int) ev.getY();
			// The overlay stays at the left edge and follows the finger only vertically.
			dragParams.x = 0;
			dragParams.y = y - (touchOffsetY) + rawOffsetY;
			windowManager.updateViewLayout(dragImage, dragParams);
			int pos = pointToPosition(x, y);
			if (pos >= 0) {
				if (action == MotionEvent.ACTION_DOWN || pos != dragPosition) {
					if (dragListener != null) {
						dragListener.drag(dragPosition, pos);
					}
					dragPosition = pos;
				}
				// Once the finger reaches the middle third, each limit resets to its third of the
				// height, so the slop-based start limits apply only until then.
				if (y >= viewHeight / 3) {
					scrollUpLimit = viewHeight / 3;
				}
				if (y <= viewHeight * 2 / 3) {
					scrollDownLimit = viewHeight * 2 / 3;
				}
				int scrollAmount = 0;
				if (y > scrollDownLimit) {
					if (getLastVisiblePosition() < getCount() - 1) {
						// Example: viewHeight 900 and scrollDownLimit 600 scroll 16 px per event
						// when y > 750 and 4 px when y is 601 to 750. When the last item is
						// already visible, they scroll 1 px.
						scrollAmount = y > (viewHeight + scrollDownLimit) / 2 ? 16 : 4;
					}
					else {
						scrollAmount = 1;
					}
				}
				else if (y < scrollUpLimit) {
					// Below half of scrollUpLimit the list scrolls 16 px up, otherwise 4 px. It
					// does not scroll at all when the first item already sits at the top padding.
					scrollAmount = y < scrollUpLimit / 2 ? -16 : -4;
					if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop()) {
						scrollAmount = 0;
					}
				}
				if (scrollAmount != 0) {
					smoothScrollBy(scrollAmount, 30);
				}
			}
			break;
		}
		// Every event is consumed while an overlay exists.
		return true;
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}
	public void setToolBarListener(ToolBarListener l) {
		toolBarListener = l;
	}
}

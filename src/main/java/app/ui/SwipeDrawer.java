/*
 * A horizontal drawer that slides by setting its x: 0 is open, and about one screen width to the
 * side is closed. Right gravity sets gravityDirection to -1 and uses layout rd. Otherwise layout d
 * supplies a header that resizes from DragGridView drags and header drags, and whose left padding
 * follows the slide. onInterceptTouchEvent labels each gesture horizontal or vertical after 10 px,
 * and sends horizontal ones to onTouch, which moves the drawer with the finger and chooses open or
 * close on release. contentView is not set here and must be assigned before open, close or any
 * drag, because each of these changes its alpha.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.config.BaseActivity;

import com.mayank.srilaprabhupadavani.R;

public class SwipeDrawer extends RelativeLayout implements View.OnTouchListener {
	/**
	 * dragOffset is the drawer x minus the finger x at the down, so during a move the drawer x is
	 * the finger x plus dragOffset.
	 */
	public float touchDownX, touchDownY, dragOffset;
	public boolean pendingClick = false;
	public float contentAlpha = 1;
	/**
	 * dragState: 0 undecided, 1 horizontal, 2 vertical.
	 */
	public int dragState = 0, gravityDirection = 1, drawerWidth = 0;
	public View headerView, contentView;
	public ValueAnimator revealAnimator = new ValueAnimator();	
	public SwipeDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	public void open() {
		animate().x(0).setDuration(BaseActivity.animationDuration).start();
		contentView.animate().alpha(contentAlpha).setDuration(BaseActivity.animationDuration).start();
		if (gravityDirection == 1) {
			// Header padding animates from the current fraction of screen width to 0. Example: x
			// −540 on a 1080 screen starts at 0.5, which is 540 px of padding.
			revealAnimator.setFloatValues(Math.abs(getX()/BaseActivity.screenSize.x), 0);
			revealAnimator.setDuration(BaseActivity.animationDuration).start();
		}
	}
	public boolean isOpen() {
		// True at x = 0, the position open() moves to.
		return getX() == 0;
	}
	// Redraws the drawer's list, so its rows follow adapters rebuilt elsewhere.
	public void refresh() {
		((DragGridView) findViewById(R.id.drawerList)).invalidateViews();
	}
	public void hideImmediately() {
		// Jumps off-screen by its own width with no animation.
		animate().x(-getWidth()).setDuration(0).start();
		contentView.animate().alpha(0).setDuration(0).start();
	}
	public void close() {
		contentView.animate().alpha(0).setDuration(BaseActivity.animationDuration).start();
		// Closing leaves 2 × tenDp of the drawer visible at the screen edge it came from.
		if (gravityDirection == -1)
			animate().x(BaseActivity.screenSize.x + (-2) * BaseActivity.tenDp).
			setDuration(BaseActivity.animationDuration).start();
		else {
			animate().x(-BaseActivity.screenSize.x + (2)*BaseActivity.tenDp).
			setDuration(BaseActivity.animationDuration).start();
			// After the close animation, a pending click is replayed on the name view.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					if (pendingClick) findViewById(R.id.name).performClick();
				}
			}, BaseActivity.animationDuration);
		}
	}
	@SuppressLint("RtlHardcoded")
	public void setupViews() {
		if (getGravity() == Gravity.RIGHT) gravityDirection = -1;
		if (gravityDirection == -1) {
			addView(inflate(getContext(), R.layout.rd, null));
			drawerWidth = getResources().getDimensionPixelSize(R.dimen.r_drawer_width);
		}
		else {
			View drawerView = inflate(getContext(), R.layout.d, null);
			addView(drawerView);	
			drawerWidth = BaseActivity.drawerWidth;
			DragGridView drawerListView = (DragGridView) drawerView.findViewById(R.id.drawerList);
			headerView = drawerView.findViewById(R.id.dHeader);
			float headerHeight = getResources().getDimensionPixelSize(R.dimen.headerHeight);
			// Header height bounds are 30% and 120% of headerHeight. For example, 200 gives 60 to
			// 240.
			final int minHeaderHeight = (int) (1.2f * 0.25f * headerHeight);
			final int maxHeaderHeight = (int) (1.2f * headerHeight);
			final DragGridView.ToolBarListener toolBarListener = new DragGridView.ToolBarListener() {
				// resizes the header within its bounds; true when a bound is reached
				@Override
				public boolean onDrag(int dy) {					
					ViewGroup.LayoutParams lp = headerView.getLayoutParams();
					final int newHeight = lp.height + dy;
					// Example: height 100 with dy −50 becomes 60, the lower bound, and onDrag
					// returns true.
					lp.height = newHeight < minHeaderHeight ? minHeaderHeight : Math.min(newHeight, maxHeaderHeight);
					headerView.setLayoutParams(lp);					
					return lp.height == minHeaderHeight || lp.height == maxHeaderHeight;
				}					
			};
			drawerListView.setToolBarListener(toolBarListener);
			headerView.setOnTouchListener(new OnTouchListener() {
				public float lastY = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE: {	
						// lastY is updated after every event, so each move is a delta from the
						// previous event.
						int dy = (int) (event.getRawY() - lastY);
						toolBarListener.onDrag(dy);						
					}		
					break;
					}
					lastY = event.getRawY();
					return true;
				}
			});
		}
		setOnTouchListener(SwipeDrawer.this);
		revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				// The animated value is a fraction of screen width. 0 removes the padding.
				headerView.setPadding((int)(fraction * BaseActivity.screenSize.x), 0, 0, 0);
			}
		});
	}
	public void beginDrag() {
		// When not open, the drawer first slides to a peek position at drawerWidth − 2 × tenDp
		// from its edge. dragOffset is shifted so the following moves continue from that position.
		if (getX() != 0) {
			float valX = (-drawerWidth + 2*BaseActivity.tenDp) * gravityDirection;
			animate().x(valX)
			.setDuration(BaseActivity.animationDuration).start();
			// Content fades with the offset. Example: x −760 with drawerWidth 800 and contentAlpha
			// 1 gives alpha 0.05.
			contentView.animate().alpha(contentAlpha + valX * gravityDirection/drawerWidth).
			setDuration(BaseActivity.animationDuration).start();
			dragOffset += (BaseActivity.screenSize.x - drawerWidth + 2*BaseActivity.tenDp) * gravityDirection; 
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			dragState = 0;
			touchDownX = event.getRawX();
			touchDownY = event.getRawY();
			dragOffset = getX() - touchDownX;
			beginDrag();
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			if (dragState == 0) {
				// Horizontal is tested first, so a move over 10 px in both directions counts as
				// horizontal.
				dragState = Math.abs(event.getRawX() - touchDownX) > 10 ? 1 : Math.abs(event.getRawY() - touchDownY) > 10 ? 2 : 0;
			}
			else if (dragState == 1) {
				onTouch(SwipeDrawer.this, event);
				return true;
			}
		}
		else if (action == MotionEvent.ACTION_UP) {			
			// Vertical or undecided releases are not intercepted, so children still get their taps
			// and scrolls.
			if (dragState == 0 || dragState == 2) return false;
			{				
				onTouch(SwipeDrawer.this, event);
				return true;
			}			
		}
		return false;
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getRawX();
			dragOffset = getX() - touchDownX;	
			beginDrag();
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			float locX = event.getRawX() + dragOffset;		
			// Clamps x to ≤ 0 for left gravity and ≥ 0 for right gravity, so the drawer never
			// passes its open position.
			float valX = Math.min(0, locX*gravityDirection) * gravityDirection;
			view.animate().x(valX).setDuration(0).start();
			contentView.animate().alpha(contentAlpha + valX * gravityDirection/drawerWidth).
			setDuration(0).start();
			if (gravityDirection == 1) {
				headerView.setPadding((int) Math.abs(valX), 0, 0, 0);
			}
		}
		else if (action == MotionEvent.ACTION_UP) {			
			float x = event.getRawX();
			boolean startedNearEdge = true;			
			if (gravityDirection == 1) {
				if (touchDownX > drawerWidth) startedNearEdge = false;
			}
			else if (touchDownX < BaseActivity.screenSize.x - drawerWidth) {
				startedNearEdge = false;
			}
			// Open needs a start within drawerWidth of the drawer's edge. Then either a swipe over
			// 100 px toward open, or no swipe over 100 px toward close while |x| ≤ drawerWidth.
			// Every other release closes.
			if (startedNearEdge)
				if ((x - touchDownX) * gravityDirection > 100
						|| !((touchDownX - x) * gravityDirection > 100)
						&& !(Math.abs(getX()) > drawerWidth)) {
					open();
					return true;
				}
			close();		
		}
		// Every action is consumed.
		return true;
	}
}

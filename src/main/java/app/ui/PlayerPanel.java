/*
 * A bottom player panel whose height moves between musicControlHeight (mini player) and
 * bottomDrawerHeight (full controls). Every height change goes through setPanelHeight, which
 * clamps the height and cross-fades bottomBar against musicControls according to where the height
 * falls between the two bounds. Drags resize the panel directly. On release, the gesture picks the
 * mini player, the playback controls, or a tap that goes to the hosting Context, which must
 * implement PanelListener. showMiniPlayer uses slideAnimator, a bouncing collapse from full
 * height, when the panel is nearly full.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import app.config.BaseActivity;
import app.player.FullscreenListener;

import com.mayank.srilaprabhupadavani.R;

import java.util.Date;

public class PlayerPanel extends RelativeLayout implements View.OnTouchListener {
	public PanelListener listener;
	public float touchStartY;
	public long touchStartTime;
	/**
	 * animDuration is in ms. The bounce runs 8 times as long, 2000 ms.
	 */
	public int dragStartHeight, animDuration = 250, musicControlHeight, bottomDrawerHeight;
	public ValueAnimator slideAnimator = new ValueAnimator();
	/**
	 * Static, so each panel constructed overwrites the value for all panels: 5 scaled pixels.
	 */
	public static float dragThreshold = 10;
	public interface PanelListener {
		public void onTapped();
		public void onFullscreenVisible();
	}
	public PlayerPanel(final Context context, AttributeSet attrs) {
		super(context, attrs);		
		listener = (PanelListener)context;
		addView(inflate(getContext(), R.layout.b, null));
		setOnTouchListener(this);
		musicControls = findViewById(R.id.musicControls);
		bottomBar = findViewById(R.id.ui_bottom);
		dragThreshold = 5 * BaseActivity.scaleFactor;
		bottomDrawerHeight = getResources().getDimensionPixelSize(R.dimen.bottomDrawerHeight);
		musicControlHeight = getResources().getDimensionPixelSize(R.dimen.musicControlHeight);				
		// The bounce animator only gets its values, duration and listeners 800 ms after
		// construction.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				slideAnimator.setFloatValues(0, 1);
				slideAnimator.setDuration(animDuration * 8);
				slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {	
						// decaying bounce of the panel height
						float frac =animation.getAnimatedFraction(),
						f = 1-frac, r=1; 
						// r is 1 while f ≤ 0.6364 and then rises linearly to 2 at f = 1. For
						// example, (11·1 − 3)/4 = 2.
						if (f > 0.6363636f) r = (f*11-3)/4; 
						double func = Math.pow(f, ((r*r*12)/4));
						// y = f^(3r²)·sin²(3.5πf). At fraction 0, f = 1 and y = 1, so the height
						// clamps to full. At fraction 1, f = 0 and y = 0, so it ends at
						// musicControlHeight.
						float y = (float) (func * (Math.pow(Math.sin((f*(7*Math.PI)/2)),2)));
						setPanelHeight(getLayoutParams(), musicControlHeight + y * bottomDrawerHeight);
					}
				});
				slideAnimator.addListener(new FullscreenListener(PlayerPanel.this, context));
			}
		}, 800);		
		
	}
	private void animatePanelHeight(int finalHeight) {
		ValueAnimator animator = new ValueAnimator();
		// Linear move from the current measured height over animDuration.
		animator.setFloatValues(getMeasuredHeight(), finalHeight);
		animator.setDuration(animDuration);
		animator.setInterpolator(new LinearInterpolator());
		final ViewGroup.LayoutParams lp = getLayoutParams();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPanelHeight(lp, (Float) animation.getAnimatedValue());
			}
		});
		animator.start();		
	}
	
	public void showMiniPlayer() {
		musicControls.findViewById(R.id.playPause1).setVisibility(View.VISIBLE);
		// Below 98% of full height, the panel shrinks linearly. Near full height, the bounce plays
		// instead.
		if (getMeasuredHeight() < bottomDrawerHeight * 0.98) {
			animatePanelHeight(musicControlHeight);
		}
		else {
			slideAnimator.start();
		}
		// While blurredArte has alpha 0, onTouch ignores touches, so dragging only works after the
		// first showMiniPlayer.
		if (findViewById(R.id.blurredArte).getAlpha() == 0) {
			findViewById(R.id.blurredArte).animate().alpha(1).start();
			findViewById(R.id.blurredArte_).animate().alpha(1).start();
			findViewById(R.id.blurredArte).setVisibility(View.VISIBLE);
			findViewById(R.id.blurredArte_).setVisibility(View.VISIBLE);
		}
	}
	public void showPlaybackControls() {
		animatePanelHeight(bottomDrawerHeight);
		// playPause1 is hidden only once the growing animation has had its full duration.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {								
				musicControls.findViewById(R.id.playPause1).setVisibility(View.GONE);
			}
		}, animDuration);
	}
	public final void setPanelHeight(ViewGroup.LayoutParams layoutParams, float Ht) {
		// Clamps to [musicControlHeight, bottomDrawerHeight].
		if (Ht >= bottomDrawerHeight) Ht = bottomDrawerHeight;
		else if (Ht <= musicControlHeight) Ht = musicControlHeight;
		layoutParams.height = (int) Ht;		
		setLayoutParams(layoutParams);
		// Example: with bounds 100 and 500, Ht 300 gives both views alpha 0.5. At 500, bottomBar
		// is 1 and musicControls is 0.
		bottomBar.animate().alpha((Ht-musicControlHeight)/
				(bottomDrawerHeight-musicControlHeight)).setDuration(0).start();
		musicControls.animate().alpha((bottomDrawerHeight-Ht)/
				(bottomDrawerHeight-musicControlHeight)).setDuration(0).start();
	}
	public View musicControls, bottomBar;	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Touches are ignored until showMiniPlayer has first faded blurredArte in.
		if (findViewById(R.id.blurredArte).getAlpha() == 0) return false;
		ViewGroup.LayoutParams lp = getLayoutParams(); 
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		{			
			touchStartY = event.getRawY();
			touchStartTime = new Date().getTime();
			// The down grows the panel by 20 scaled pixels as feedback, and the drag starts from
			// that height.
			dragStartHeight = 20 * BaseActivity.scaleFactor + lp.height;			
			setPanelHeight(lp, dragStartHeight);
		}				
			break;
		case MotionEvent.ACTION_MOVE:
		{ 						
			// Moving the finger up (rawY falls) raises the height one-to-one.
			float Ht = dragStartHeight + touchStartY - event.getRawY();
			setPanelHeight(lp, Ht);	
		}
		break;
		case MotionEvent.ACTION_UP:
		{			
			final float touchEndY = event.getRawY();		
			// A press longer than 300 ms near the smallest height shows the mini player. Otherwise a
			// drag down beyond dragThreshold shows the mini player, a drag up the playback controls,
			// and anything shorter counts as a tap.
			if (new Date().getTime() - touchStartTime > 300 && 
					getMeasuredHeight() <= musicControlHeight + 20 * BaseActivity.scaleFactor) {
				showMiniPlayer();
			}
			else if (touchEndY - touchStartY > dragThreshold) {
				showMiniPlayer();
			}
			else if (touchStartY - touchEndY > dragThreshold) {
				showPlaybackControls();
			}
			else {
				if (findViewById(R.id.blurredArte).getAlpha() != 0)
					listener.onTapped();
			}
		}
		break;    	   
		default:
			// Other actions are left unconsumed.
			return false;
		}
		return true;
	}	
}

/*
 * A RelativeLayout that inflates a tab view holding a container and a divider bar, and turns
 * horizontal drags into tab changes with a flip animation. onInterceptTouchEvent fixes the drag
 * direction once the finger passes touchSlop; after that, horizontal moves and the release go to
 * onTouch. onTouch drags the container and divider with the finger, and on release either snaps
 * back or animates out and then, after animDuration, calls setTabButtons with the neighbouring
 * tab. setTabButtons plays the flip-in, stores currentTab, moves the divider to its resting offset
 * and notifies the hosting Context, which must implement SwipeListener.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.config.BaseActivity;

import com.mayank.srilaprabhupadavani.R;

public class SwipeTabLayout extends RelativeLayout implements View.OnTouchListener
{
	/**
	 * 0 means undecided, 1 horizontal (handled here) and 2 vertical (left to the children); it is
	 * reset on each ACTION_DOWN.
	 */
	public int swipeDirection 		= 0;
	/**
	 * Static, so it is shared by all instances and overwritten by each constructor.
	 */
	public static float  	touchSlop =10;
	public float 	downX 			= 0;
	public float 	downY 			= 0;
	public float 	grabOffset 		= 0;
	public Button 	divider;
	public View 	container;
	public int 	tabWidth;
	public int 	currentTab 		= -1;
	public int 	tabCount 		= 3;
	public int 	animDuration 	= 350;
	public float 	swipeProgress 	=0;
	public float 	baseTranslationX =0;
	public SwipeListener listener;
	public int 	pageId=0;
	
	public SwipeTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast throws ClassCastException if the Context does not implement SwipeListener.
		listener =(SwipeListener) context;
		
		
		touchSlop= BaseActivity.tenDp*2;
        
		
        addView(RelativeLayout.inflate(getContext(), R.layout.ut, null));

        setOnTouchListener(this);
        container = findViewById(R.id.container);
        divider = (Button) findViewById(R.id.divider);
        
        resizeTabs();
	}
	
	public void resizeTabs(){
		// The divider shrinks to one tab's share, e.g. 1/3 for three tabs; call this again after
		// changing tabCount so that tabWidth, an integer division of the screen width, matches.
		float ratio = 1f / tabCount;
		
		divider.animate().scaleX(ratio).start();
		
		tabWidth = (BaseActivity.screenSize.x  / tabCount);
	}
	
	 @Override
	    public boolean onInterceptTouchEvent(MotionEvent event) {
		 
		 
		 divider.animate().alpha(1).setDuration(0).start();
    	
    	if(pageId==7){
    		divider.animate().alpha(.5f).setDuration(500).start();
    	}
    	
		 int action = event.getAction();

		 if(action == MotionEvent.ACTION_DOWN){
	            
			 	listener.onSwipeStart();
	            swipeDirection = 0;
	            
	            downX= event.getRawX();
	            downY= event.getRawY();
	          
	            // grabOffset plus a later raw X gives the view's X shifted by the drag distance,
	            // which onTouch divides into swipeProgress.
	            grabOffset = getX() - downX;
	        }
	        if(action == MotionEvent.ACTION_MOVE) {
	        
	            if(swipeDirection == 0){
	                if(Math.abs(event.getRawX() - downX) > touchSlop){
	                    swipeDirection = 1;
	                }
	                else if(Math.abs(event.getRawY() - downY) > touchSlop){
	                    swipeDirection = 2;
	                }

	            }
	            else if(swipeDirection == 1){
	                // Returning true intercepts the gesture, so later events go straight to
	                // onTouch instead of the children.
	                return onTouch(this, event);
	            }
	            else if(swipeDirection == 2){
	                return false;
	            }
	        }
	        if(action==MotionEvent.ACTION_UP){
	            if(swipeDirection == 0 ||swipeDirection == 2){

	            }
	            else{
	                return onTouch(this, event);
	            }
	        }
		 
		 
			return false;	            

	      }
	
	 

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN){
            downX= event.getRawX();
            grabOffset = getX() - downX;
            return true;
        }
        if(action == MotionEvent.ACTION_MOVE) {
            // Example: getX() 0, a drag of 100 px right and drawerWidth 500 give 0.2, so the
            // container turns 18 degrees, scales to 0.8, fades to alpha 0.5 and moves 100 px,
            // while the divider shifts left by a fifth of a tab.
            swipeProgress = (grabOffset + event.getRawX())/ BaseActivity.drawerWidth;            
            
            divider.animate().translationX( baseTranslationX - (swipeProgress * BaseActivity.screenSize.x  / tabCount)).setDuration(0).start();
            container.animate().rotationY(90 * swipeProgress).scaleX(1f - Math.abs(swipeProgress)).scaleY(1f - Math.abs(swipeProgress)).alpha(.7f - Math.abs(swipeProgress)) .translationX(swipeProgress * BaseActivity.drawerWidth).setDuration(0).start();
            return true;
        }
        if(action==MotionEvent.ACTION_UP){
        	float currentX= event.getRawX();
        	// A release within twice touchSlop of the press counts as no swipe and restores the
        	// current tab.
        	if(Math.abs(currentX - downX) < (touchSlop*2)){
        		setTabButtons(currentTab);
        	}
        	
        	else{
	            // Otherwise progress is forced to ±0.9, so the container finishes nearly edge-on
	            // (81 degrees) at a tenth of its size.
	            swipeProgress = swipeProgress < 0 ? -0.90f : 0.90f;
	            
	            
	            divider.animate().translationX( baseTranslationX - (swipeProgress * BaseActivity.screenSize.x  / tabCount)).setDuration(animDuration).start();
	            container.animate().rotationY(90 * swipeProgress).scaleX(1f - Math.abs(swipeProgress)).scaleY(1f - Math.abs(swipeProgress)).alpha(.7f - Math.abs(swipeProgress)) .translationX(swipeProgress * BaseActivity.drawerWidth).setDuration(animDuration).start();
	
	            // after the swipe-out animation, move to the neighbouring tab in the swipe direction
	            getHandler().postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	
	                	// A right drag picks the previous tab with wrap-around, e.g. tab 0 of 3
	                	// becomes 2; a left drag picks the next.
	                	if(currentX - downX > touchSlop*2){
	                		setTabButtons((currentTab + tabCount - 1) % tabCount);
	                	}
	                	else if(downX - currentX > touchSlop*2){
	                		setTabButtons((currentTab + 1) % tabCount);
	                	}
	                	
	                	else{
	                		setTabButtons((currentTab));
	                	}
	                }
	            }, animDuration);
        	}
            return true;
        }
 
		return false;
	}
	
	public void setTabButtons(int tabSelected){
        // -1 keeps the current tab.
        final int newTab = tabSelected == -1 ? currentTab : tabSelected;
        
        ViewPropertyAnimator anim =container.animate();

        if(newTab == currentTab){//back to normal state
            anim.scaleX(1f).scaleY(1f).alpha(1f).rotationY(0).translationX(0).setDuration(animDuration).start();
        }
        else {
        	
        				// When newTab is the next tab, the container jumps to the right at -300
        				// degrees and turns to -360 as it slides in; otherwise it enters from the
        				// left, turning from 300 to 360.
        				if( (newTab +tabCount - 1 )  % tabCount == currentTab){
             
				                container.animate().rotationY(-300).translationX(BaseActivity.drawerWidth ).setDuration(0).start();
				                container.animate().scaleX(1f).scaleY(1f).alpha(1f).rotationY(-360).translationX(0).setDuration(animDuration).start();
             
				            }
				            else{
				                 
				            	container.animate().rotationY(300).translationX(-BaseActivity.drawerWidth ).setDuration(0).start();
				                container.animate().scaleX(1f).scaleY(1f).alpha(1f).rotationY(360).translationX(0).setDuration(animDuration).start();
				            }
        		
        			}


        currentTab = newTab;

        // This centres the divider on the tab: with a 1080 px screen and 3 tabs, tabs 0, 1 and 2
        // give -360, 0 and 360.
        baseTranslationX = ((-BaseActivity.screenSize.x + tabWidth) / 2f) + (currentTab * tabWidth);

        divider.animate().translationX(baseTranslationX).setDuration(animDuration).start();
        
        
        
        listener.onTabSelected(pageId, currentTab);
    }
	
	public interface SwipeListener{
        public void onSwipeStart();

        public void onTabSelected(int page, int index);
    }

}

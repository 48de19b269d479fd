/*
 * When an animation ends, this listener checks whether the fullscreen player view in the hosting
 * activity is visible and only then calls the player panel listener's onFullscreenVisible.
 */
package app.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.mayank.srilaprabhupadavani.R;

import app.ui.PlayerPanel;

/**
 * Notifies the player panel once the animation has finished and the fullscreen player is shown.
 */
public class FullscreenListener extends AnimatorListenerAdapter {
    public final PlayerPanel player;
    public final Context context;

    public FullscreenListener(PlayerPanel player, Context context) {
        this.player = player;
        this.context = context;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The context must be an Activity because it is cast to find the view; if the animation
        // leaves the view hidden or gone, nothing is called.
        if (((Activity) context).findViewById(R.id.fullscreen_player).getVisibility() == View.VISIBLE) {
            player.listener.onFullscreenVisible();
        }
    }
}

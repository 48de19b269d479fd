/*
 * Routes the chant notification's broadcasts to the player listener held in PlayerState, choosing
 * the call by the exact action string.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the four actions of the chant notification (id 101) and hands them to the player's
 * listener.
 */
public class receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast with no action, or one that arrives while no listener is registered, is
        // dropped.
        if (action == null || PlayerState.listener == null) return;
        switch (action) {
            // This action stops playback through the listener rather than pausing it.
            case "com.example.vaishnavasongs.pause_chant_with_sp1":
                PlayerState.listener.stopPlayback();
                break;
            case "com.example.vaishnavasongs.play_pause_chant_with_sp1":
                PlayerState.listener.toggleChant();
                break;
            // The boolean selects raising (true) or lowering (false) the volume.
            case "com.example.vaishnavasongs.sp_chant_vol_up1":
                PlayerState.listener.adjustVolume(true);
                break;
            case "com.example.vaishnavasongs.sp_chant_vol_down1":
                PlayerState.listener.adjustVolume(false);
                break;
        }
    }
}

/*
 * Relays the state of one playing ExoPlayer to a JavaScript status callback that stays open across
 * results. Reaching the ready state sends the id and duration. Reaching the end sends the current
 * offset and volume flagged with crossEnd. Both go through statusCallback, which must be set
 * before the player changes state.
 */
package lantanix.media;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

class MediaPlayerContext implements Player.Listener {
    public int id;
    MediaItemContext mediaItem;
    boolean isLoop;
    public ExoPlayer player;
    MediaSource mediaSource;
    Handler handler;
    CallbackContext statusCallback;

    private void updateState(boolean ended) {
        JSONObject ret = new JSONObject();
        try {
            // Positions and durations are converted from milliseconds to seconds, so 1500 ms is
            // reported as 1.5.
            ret.put("offset", ((double) player.getCurrentPosition()) / 1000);
            ret.put("volume", player.getVolume());
            if (ended) {
                ret.put("crossEnd", true);
            }
        } catch (JSONException e) {

        }
        // A JSONException is swallowed, so any keys added before it are still sent.
        PluginResult pr = new PluginResult(PluginResult.Status.OK, ret);
        // Keeping the callback lets the same JavaScript handler receive every later ready and
        // ended report.
        pr.setKeepCallback(true);
        statusCallback.sendPluginResult(pr);
    }


    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        if ((playbackState == Player.STATE_READY)) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("id", id);
                long duration = player.getDuration();
                if (C.TIME_UNSET != duration) {
                    ret.put("duration", ((double) duration) / 1000);
                }
            } catch (JSONException e) {

            }
            PluginResult pr = new PluginResult(PluginResult.Status.OK, ret);
            pr.setKeepCallback(true);
            statusCallback.sendPluginResult(pr);
        } else if ((playbackState == Player.STATE_ENDED)) {
            updateState(true);
        }
    }

}

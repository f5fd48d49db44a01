/*
 * Tracks one media item that is opened first in a separate probing player and reports its
 * readiness back to JavaScript. When that player reaches the ready state, the pending
 * readyCallback, if any, gets the item id and duration once. The probing player is then released,
 * its source is cleared and cachedFreeSources is replaced by an empty stack, so readyCallback has
 * to be set before the player becomes ready.
 */
package lantanix.media;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.Stack;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

class MediaItemContext implements Player.Listener {
    int id;
    String url;
    MediaSource firstMediaSource;
    MediaItem mediaItem;
    Stack<MediaSource> cachedFreeSources;
    ExoPlayer firstPlayer;
    CallbackContext readyCallback;

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        if ((playbackState == Player.STATE_READY)) {
            if (readyCallback != null) {
                // The callback is taken and the field cleared before replying, so a later ready
                // event cannot answer the same request twice.
                CallbackContext callback = readyCallback;
                readyCallback = null;
                JSONObject ret = new JSONObject();
                try {
                    ret.put("id", id);
                    long duration = this.firstPlayer.getDuration();
                    if (C.TIME_UNSET != duration) {
                        // Milliseconds become seconds, e.g. 2500 is sent as 2.5; an unknown
                        // duration leaves the key out.
                        ret.put("duration", ((double) duration) / 1000);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callback.success(ret);
            }
            // once ready, the probing player is no longer needed
            cachedFreeSources = new Stack<>();
            // Duration is read above while the player is still alive; only after the reply is it
            // released and dropped.
            if (null != firstPlayer) {
                firstPlayer.release();
                firstPlayer = null;
            }
            firstMediaSource = null;
        }
    }
}

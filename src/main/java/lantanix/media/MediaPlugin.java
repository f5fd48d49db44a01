/*
 * Lets the page load an audio URL, then start and stop any number of players for it; each action
 * is answered through the callback of the call that made it. load creates an item whose probe
 * player prepares the first source. play builds a new ExoPlayer for each call and reuses one of
 * the item's cached free sources when there is one. stop removes the player, releases it on its
 * own looper and returns its source to the item's cache. Ids count up from 1, separately for items
 * and for players, and the page passes them back as handles.
 */
package lantanix.media;

import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads, plays and stops audio for the page. Items and players are made on the UI thread; each
 * player's handler runs the later calls on the player's own looper.
 */
public class MediaPlugin extends CordovaPlugin {
    /**
     * Read and written in load, play and releaseAll, which the class doc places on the UI thread.
     */
    private final Map<Integer, MediaItemContext> items = new HashMap<>();
    /**
     * Concurrent because stop removes entries on the thread that runs execute, while play adds
     * entries on the UI thread.
     */
    private final Map<Integer, MediaPlayerContext> players = new ConcurrentHashMap<>();
    /**
     * Both counters are pre-incremented, so the first item and the first player get id 1, and 0 is
     * never handed out.
     */
    private int nextItemId;
    private int nextPlayerId;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("load")) {
            String url = args.getString(0);
            // The work moves to the UI thread, so returning true only means the action was
            // accepted; the answer comes later through callbackContext.
            cordova.getActivity().runOnUiThread(() -> load(url, callbackContext));
            return true;
        }
        if (action.equals("play")) {
            int itemId = args.getInt(0);
            // A missing second argument means the item plays once.
            boolean loop = args.optBoolean(1, false);
            cordova.getActivity().runOnUiThread(() -> play(itemId, loop, callbackContext));
            return true;
        }
        if (action.equals("stop")) {
            // The player is removed at once, so a second stop for the same id gets the error even
            // before the release has run.
            MediaPlayerContext playerContext = players.remove(args.getInt(0));
            if (playerContext == null) {
                callbackContext.error("no player " + args.getInt(0));
                return true;
            }
            // Release happens on the player's looper. The source is put back only once the item's
            // cache exists, and success is sent only after the release.
            playerContext.handler.post(() -> {
                playerContext.player.release();
                if (playerContext.mediaItem.cachedFreeSources != null) {
                    playerContext.mediaItem.cachedFreeSources.push(playerContext.mediaSource);
                }
                callbackContext.success();
            });
            return true;
        }
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    @Override
    public void onReset() {
        // Runs on WebView reset: the new page knows no id of the old page's players, so they and the
        // probes still open are released.
        releaseAll();
    }

    @Override
    public void onDestroy() {
        // Same cleanup as onReset.
        releaseAll();
    }

    /** Runs on the UI thread, the players' own looper. */
    private void releaseAll() {
        // Players are released before the map is cleared. Items stay in their map, but each probe
        // player is released and set to null so it is not released twice.
        for (MediaPlayerContext playerContext : players.values()) {
            playerContext.player.release();
        }
        players.clear();
        for (MediaItemContext item : items.values()) {
            if (item.firstPlayer != null) {
                item.firstPlayer.release();
                item.firstPlayer = null;
            }
        }
    }

    private MediaSource newSource(MediaItem mediaItem) {
        // Each call builds a fresh source from the item's MediaItem.
        return new DefaultMediaSourceFactory(cordova.getContext()).createMediaSource(mediaItem);
    }

    private void load(String url, CallbackContext callbackContext) {
        MediaItemContext item = new MediaItemContext();
        item.id = ++nextItemId;
        item.url = url;
        item.mediaItem = MediaItem.fromUri(url);
        item.firstMediaSource = newSource(item.mediaItem);
        item.readyCallback = callbackContext;
        // The probe player has the item as its listener. readyCallback, not a value returned here,
        // is what answers the load call.
        item.firstPlayer = new ExoPlayer.Builder(cordova.getContext()).build();
        item.firstPlayer.addListener(item);
        item.firstPlayer.setMediaSource(item.firstMediaSource);
        item.firstPlayer.prepare();
        // The item is stored right away, before its preparation finishes.
        items.put(item.id, item);
    }

    private void play(int itemId, boolean loop, CallbackContext callbackContext) {
        MediaItemContext item = items.get(itemId);
        if (item == null) {
            callbackContext.error("no item " + itemId);
            return;
        }
        MediaPlayerContext playerContext = new MediaPlayerContext();
        playerContext.id = ++nextPlayerId;
        playerContext.mediaItem = item;
        playerContext.isLoop = loop;
        // the item's free sources exist once its probe was ready
        boolean reuse = item.cachedFreeSources != null && !item.cachedFreeSources.isEmpty();
        // A source is reused only when the item's cache exists and is not empty; otherwise a new
        // source is built from the same MediaItem.
        playerContext.mediaSource = reuse ? item.cachedFreeSources.pop() : newSource(item.mediaItem);
        playerContext.statusCallback = callbackContext;
        playerContext.player = new ExoPlayer.Builder(cordova.getContext()).build();
        // stop posts the release to this handler, so the release runs on the player's application
        // looper.
        playerContext.handler = new Handler(playerContext.player.getApplicationLooper());
        // With loop, REPEAT_MODE_ONE repeats the single item; without it, REPEAT_MODE_OFF plays it
        // once.
        playerContext.player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        playerContext.player.addListener(playerContext);
        playerContext.player.setMediaSource(playerContext.mediaSource);
        playerContext.player.prepare();
        playerContext.player.play();
        // The player is registered only after play() is called, so stop cannot find it before
        // then.
        players.put(playerContext.id, playerContext);
    }
}

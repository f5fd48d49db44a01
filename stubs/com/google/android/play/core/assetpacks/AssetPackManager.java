// Stand-in for Play asset delivery's pack manager. There is no Play Store here: the packs the
// app's assets hold as asset_packs/<name>.data are install-time packs (storage method 1); any
// other pack cannot be fetched: its state query fails and a fetch ends in state 6 (failed).
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AssetPackManager {
    private final AssetManager m_assets;
    private final List<AssetPackStateUpdateListener> m_listeners = new ArrayList<AssetPackStateUpdateListener>();

    AssetPackManager(AssetManager assets) {
        m_assets = assets;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        m_listeners.add(listener);
    }

    /** No pack can be downloaded here, so each one fails. */
    public void fetch(List<String> packNames) {
        for (String name : packNames) {
            for (AssetPackStateUpdateListener listener : new ArrayList<AssetPackStateUpdateListener>(m_listeners)) {
                listener.onStateUpdate(new AssetPackState(name, 6, 0, 0));
            }
        }
    }

    /** Only installed packs are known; asking for another one fails. */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<String, AssetPackState>();
        for (String name : packNames) {
            if (getPackLocation(name) == null) {
                return Tasks.forException(new IOException("asset pack not available: " + name));
            }
            states.put(name, new AssetPackState(name, 4, 0, 0));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /** Nothing is downloaded here, so there is nothing to confirm. */
    public void showCellularDataConfirmation(Activity activity) {
    }

    /** Where an installed pack is, or null. */
    public AssetPackLocation getPackLocation(String packName) {
        try {
            InputStream in = m_assets.open("asset_packs/" + packName + ".data");
            in.close();
            return new AssetPackLocation(1, null);
        } catch (IOException e) {
            return null;
        }
    }

    /** Install-time packs live in the APK and cannot be removed. */
    public void removePack(String packName) {
    }
}

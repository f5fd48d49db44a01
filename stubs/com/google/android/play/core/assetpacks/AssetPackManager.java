// Stand-in for Play asset delivery's pack manager (obfuscated API as the app calls it). There is
// no Play Store here: the packs the app's assets hold as asset_packs/<name>.data are install-time
// packs (storage method 1); any other pack cannot be fetched: its state query fails and a fetch
// ends in state 6 (failed).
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

    /** registerListener */
    public void a(AssetPackStateUpdateListener listener) {
        m_listeners.add(listener);
    }

    /** fetch: no pack can be downloaded here, so each one fails. */
    public void b(List<String> packNames) {
        for (String name : packNames) {
            for (AssetPackStateUpdateListener listener : new ArrayList<AssetPackStateUpdateListener>(m_listeners)) {
                listener.onStateUpdate(new AssetPackState(name, 6, 0, 0));
            }
        }
    }

    /** getPackStates: only installed packs are known; asking for another one fails. */
    public Task<AssetPackStates> c(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<String, AssetPackState>();
        for (String name : packNames) {
            if (e(name) == null) {
                return Tasks.forException(new IOException("asset pack not available: " + name));
            }
            states.put(name, new AssetPackState(name, 4, 0, 0));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /** showCellularDataConfirmation: nothing is downloaded here, so there is nothing to confirm. */
    public void d(Activity activity) {
    }

    /** getPackLocation: where an installed pack is, or null. */
    public AssetPackLocation e(String packName) {
        try {
            InputStream in = m_assets.open("asset_packs/" + packName + ".data");
            in.close();
            return new AssetPackLocation(1, null);
        } catch (IOException e) {
            return null;
        }
    }

    /** removePack: install-time packs live in the APK and cannot be removed. */
    public void f(String packName) {
    }
}

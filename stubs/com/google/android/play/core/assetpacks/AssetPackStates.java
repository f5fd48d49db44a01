// Stand-in for Play asset delivery's states of several packs (obfuscated API as the app calls
// it): b() maps each pack name to its state.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public class AssetPackStates {
    private final Map<String, AssetPackState> m_states;

    AssetPackStates(Map<String, AssetPackState> states) {
        m_states = states;
    }

    public Map<String, AssetPackState> b() {
        return m_states;
    }
}

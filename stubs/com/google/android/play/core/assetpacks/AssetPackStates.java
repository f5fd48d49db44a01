// Stand-in for Play asset delivery's states of several packs, by pack name.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public class AssetPackStates {
    private final Map<String, AssetPackState> m_states;

    AssetPackStates(Map<String, AssetPackState> states) {
        m_states = states;
    }

    public Map<String, AssetPackState> packStates() {
        return m_states;
    }
}

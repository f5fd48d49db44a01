// Stand-in for Play asset delivery's pack state listener.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState assetPackState);
}

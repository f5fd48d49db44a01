// Stand-in for the Mimo ad SDK's reward video screen: it shows the placeholder creative, reports
// it shown, then (the video having played) complete; its close button or Back closes it.
package com.miui.zeus.mimo.sdk.ad.reward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.ad.mediation.internal.MimoAdService;

public class RewardVideoAdActivityNewPE extends Activity {
    /** The shown ad's side of the screen. */
    public interface Player {
        void shown();

        void clicked();

        void finished();

        void closed();
    }

    private static Player pending;
    private Player player;

    public static void play(Activity from, Player player) {
        pending = player;
        from.startActivity(new Intent(from, RewardVideoAdActivityNewPE.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = pending;
        pending = null;
        if (player == null) {
            finish();
            return;
        }
        setContentView(MimoAdService.frame(this, MimoAdService.IMAGE, v -> player.clicked(), "×", v -> close()));
        player.shown();
        MimoAdService.post(() -> {
            if (player != null) {
                player.finished();
            }
        });
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (player != null) {
            player.closed();
            player = null;
        }
        finish();
    }
}

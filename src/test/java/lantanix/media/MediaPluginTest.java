/*
 * Tests MediaPlugin on a short WAV of silence written to the cache directory. Each load answers an
 * item id and its duration; each play answers twice on the same callback, first a kept ready
 * answer, then an end answer, except for a looping player, which never ends. Stopping a player or
 * a page reset releases players, and the tests count answers per callback to show released players
 * stay silent.
 */
package lantanix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import lantanix.app.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {
    /** Writes a WAV of silence (8 kHz, mono, 16 bit) of the given length; returns its file URL. */
    static String wav(Context context, int millis) throws Exception {
        // At 8000 samples of 2 bytes per second there are 16 bytes per millisecond; 250 ms gives
        // 4000 data bytes, a 4044 byte file and a RIFF size of 4036.
        int bytes = 16 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        File file = new File(context.getCacheDir(), "silence.wav");
        Files.write(file.toPath(), b.array());
        // Returns the exec argument array itself: the file URI as its one element.
        return "[\"" + Uri.fromFile(file) + "\"]";
    }

    @Test
    public void loadAnswersTheItemIdAndDuration() throws Exception {
        AppHarness app = AppHarness.start();
        String args = wav(app.activity, 250);
        JSONObject item = app.await(app.exec("MediaPlugin", "load", args)).json();
        assertEquals(1, item.getInt("id"));
        assertEquals(0.25, item.getDouble("duration"), 1e-9);
        // A second load of the same file answers a new item id, 2, not the first item again.
        assertEquals(2, app.await(app.exec("MediaPlugin", "load", args)).json().getInt("id"));
    }

    @Test
    public void playersReportReadyAndEndLoopAndReuseFreedSources() throws Exception {
        AppHarness app = AppHarness.start();
        app.await(app.exec("MediaPlugin", "load", wav(app.activity, 250)));
        String first = app.exec("MediaPlugin", "play", "[1, false]");
        // The loop flag is left out here, and the player is expected to end like the non-looping
        // one.
        String second = app.exec("MediaPlugin", "play", "[1]");
        String loop = app.exec("MediaPlugin", "play", "[1, true]");
        AppHarness.Answer ready = app.await(first);
        assertTrue(ready.keep);
        assertEquals(1, ready.json().getInt("id"));
        assertEquals(0.25, ready.json().getDouble("duration"), 1e-9);
        assertEquals(2, app.await(second).json().getInt("id"));
        assertEquals(3, app.await(loop).json().getInt("id"));
        // Waits for the second answer of the first player: its end, at an offset of 0.25 s within
        // 10 ms.
        JSONObject end = app.await(first, 2, 10).json();
        assertTrue(end.getBoolean("crossEnd"));
        assertEquals(0.25, end.getDouble("offset"), 0.01);
        assertEquals(1.0, end.getDouble("volume"), 1e-9);
        assertTrue(app.await(second, 2, 10).json().getBoolean("crossEnd"));
        // the looping player plays on past its end
        for (int i = 0; i < 50; i++) {
            app.idle(10);
            Thread.sleep(2);
        }
        // The 50 rounds advance the looper clock 500 ms, twice the sound's length, yet the looping
        // player has still sent only its ready answer.
        assertEquals(1, app.answersOf(loop).size());

        // the stopped player's source is freed and serves the next play of the item
        assertTrue(app.await(app.exec("MediaPlugin", "stop", "[3]")).ok);
        String again = app.exec("MediaPlugin", "play", "[1, false]");
        // The player id keeps counting to 4 even though a freed source serves the play.
        assertEquals(4, app.await(again).json().getInt("id"));
        assertTrue(app.await(again, 2, 10).json().getBoolean("crossEnd"));
    }

    @Test
    public void aPageResetReleasesThePlayers() throws Exception {
        AppHarness app = AppHarness.start();
        String args = wav(app.activity, 250);
        app.await(app.exec("MediaPlugin", "load", args));
        String loop = app.exec("MediaPlugin", "play", "[1, true]");
        app.await(loop);
        String once = app.exec("MediaPlugin", "play", "[1]");
        // the page starts anew, as Cordova tells the plugins
        app.plugins.onReset();
        // The failure payload is a plain string, which the harness decodes as the answer's value.
        assertEquals("no player 1", app.await(app.exec("MediaPlugin", "stop", "[1]")).value);
        // a later player of the new page ends; the released ones say nothing more
        app.await(app.exec("MediaPlugin", "load", args));
        assertTrue(app.await(app.exec("MediaPlugin", "play", "[2]"), 2, 10).json().getBoolean("crossEnd"));
        assertEquals(1, app.answersOf(loop).size());
        assertTrue(app.answersOf(once).isEmpty());
    }
}

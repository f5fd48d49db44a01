package lantanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lantanix.plugins.xiaomi.UserAgreementActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the user's way (launcher, agreement accepted, MainActivity) and calls its plugins as
 * cordova.js's bridge does, reading their answers from the native-to-JS message queue.
 */
public final class AppHarness {
	/** One answer of a plugin to the page: its callback, status and decoded payload. */
	public static final class Answer {
		public String callbackId;
		public boolean ok;
		public boolean keep;
		public int status;
		public Object value;

		public JSONObject json() {
			return (JSONObject) value;
		}

		public JSONArray array() {
			return (JSONArray) value;
		}

		@Override
		public String toString() {
			return callbackId + (ok ? " ok " : " fail ") + status + " " + value;
		}
	}

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final CordovaWebView webView;
	public final PluginManager plugins;
	public final List<Answer> answers = new ArrayList<>();
	private final NativeToJsMessageQueue queue;
	private int nextId;

	private AppHarness(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		webView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
		plugins = webView.getPluginManager();
		queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, webView, "nativeToJsMessageQueue");
		// cordova.js picks a bridge mode at start-up; 0 = NoOp: the page polls, popAndEncode answers
		queue.setBridgeMode(0);
	}

	private static Object field(Class<?> owner, Object target, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Starts the launcher activity, as the home screen does. */
	public static ActivityController<UserAgreementActivity> launch() {
		return Robolectric.buildActivity(UserAgreementActivity.class).setup();
	}

	/** Starts the app from its launcher, accepts the agreement when it is asked, and opens MainActivity. */
	public static AppHarness start() throws Exception {
		UserAgreementActivity launcher = launch().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next == null) {
			launcher.onAccept(null);
			next = shadowOf(launcher).getNextStartedActivity();
		}
		return new AppHarness(next);
	}

	/** Calls a plugin action as cordova.js does; returns the callback id. */
	public String exec(String service, String action, String argsJson) {
		String callbackId = service + (++nextId);
		plugins.exec(service, action, callbackId, argsJson);
		return callbackId;
	}

	/** Lets the main looper run for the given time of Robolectric's clock, then collects answers. */
	public List<Answer> idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return poll();
	}

	/** Collects the answers queued so far. */
	public List<Answer> poll() {
		shadowOf(Looper.getMainLooper()).idle();
		String encoded;
		while ((encoded = queue.popAndEncode(false)) != null) {
			int i = 0;
			while (i < encoded.length() && encoded.charAt(i) != '*') {
				int space = encoded.indexOf(' ', i);
				int len = Integer.parseInt(encoded.substring(i, space));
				answers.add(decode(encoded.substring(space + 1, space + 1 + len)));
				i = space + 1 + len;
			}
		}
		return answers;
	}

	/** The answers that a callback got so far. */
	public List<Answer> answersOf(String callbackId) {
		poll();
		List<Answer> list = new ArrayList<>();
		for (Answer a : answers) {
			if (callbackId.equals(a.callbackId)) list.add(a);
		}
		return list;
	}

	/**
	 * Waits, in real time up to the given seconds while the main looper runs in small steps, until the
	 * callback has at least count answers; returns the last of them.
	 */
	public Answer await(String callbackId, int count, int seconds) throws InterruptedException {
		long deadline = System.nanoTime() + seconds * 1_000_000_000L;
		List<Answer> list = answersOf(callbackId);
		while (list.size() < count && System.nanoTime() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
			list = answersOf(callbackId);
		}
		if (list.size() < count) throw new AssertionError("no answer " + count + " for " + callbackId + "; all: " + answers);
		return list.get(count - 1);
	}

	/** The first answer of a callback, waited for up to ten seconds. */
	public Answer await(String callbackId) throws InterruptedException {
		return await(callbackId, 1, 10);
	}

	/** A multipart payload (PluginResult of a list): its length-prefixed parts' values, in order. */
	private static JSONArray multipart(String parts) {
		JSONArray list = new JSONArray();
		for (int i = 0; i < parts.length(); ) {
			int space = parts.indexOf(' ', i);
			int len = Integer.parseInt(parts.substring(i, space));
			// each part is encoded as a payload alone: decode it behind a dummy header
			list.put(decode("S00 - " + parts.substring(space + 1, space + 1 + len)).value);
			i = space + 1 + len;
		}
		return list;
	}

	private static Answer decode(String msg) {
		Answer a = new Answer();
		if (msg.charAt(0) == 'J') {
			a.value = msg.substring(1);
			return a;
		}
		a.ok = msg.charAt(0) == 'S';
		a.keep = msg.charAt(1) == '1';
		int s1 = msg.indexOf(' ');
		int s2 = msg.indexOf(' ', s1 + 1);
		a.status = Integer.parseInt(msg.substring(2, s1));
		a.callbackId = msg.substring(s1 + 1, s2);
		String payload = msg.substring(s2 + 1);
		char type = payload.isEmpty() ? 'N' : payload.charAt(0);
		switch (type) {
			case 't': a.value = Boolean.TRUE; break;
			case 'f': a.value = Boolean.FALSE; break;
			case 'N': a.value = null; break;
			case 'n': a.value = Double.valueOf(payload.substring(1)); break;
			case 's': a.value = payload.substring(1); break;
			case 'M': a.value = multipart(payload.substring(1)); break;
			default:
				try {
					a.value = new JSONTokener(payload).nextValue();
				} catch (Exception e) {
					a.value = payload;
				}
		}
		return a;
	}
}

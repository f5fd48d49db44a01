/*
 * Shows a privacy agreement before handing control to the package's MainActivity, and remembers
 * acceptance in the default shared preferences. On creation the stored flag is checked. If it is
 * set, analytics are initialised, MiCommplatform is told the user agreed and MainActivity is
 * started; otherwise the agreement text from the assets is rendered as HTML. Links in that text
 * open in an overlay WebView limited to the clicked link's host. Accepting saves the flag and
 * continues, and the back key closes the overlay before leaving the activity.
 */
package lantanix.plugins.xiaomi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivio.sdanalytics.ACRAApplication;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UserAgreementActivity extends Activity {

	/**
	 * Set by each link click and read by the WebView client to decide which host may be navigated.
	 */
	private URL mCurrentMainURL;
	private View mOnlineDocViewLayer;
	private WebView mDocumentView;
	static final String STATUS_STORAGE_KEY = "PRIV_AGREEMENT_AGREED_FOR_MI_SDK";

	private void checkUserStatus() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean agreed = sp.getBoolean(STATUS_STORAGE_KEY, false);
		if (agreed) {
			continueLoadCordova();
		} else {
			// Layouts and views are looked up by name at runtime, so the names must match
			// resources in the app package; an unknown name yields id 0.
			setContentView(getResLayout("activity_user_agreement"));
			waitForUserAgree();
		}

	}

	private void continueLoadCordova() {
		ACRAApplication application = (ACRAApplication) this.getApplication();
		application.initAnalytics();
		MiCommplatform.getInstance().onUserAgreed(this);
		// The entry activity is addressed by a class name built from the package name, e.g.
		// package p gives p.MainActivity.
		String activityName = getApplicationContext().getPackageName() + ".MainActivity";
		Intent entryActivity = new Intent();
		entryActivity.setClassName(getApplicationContext().getPackageName(), activityName);
		startActivity(entryActivity);
	}

	private int getResId(String id) {
		return this.getResources().getIdentifier(id, "id", getPackageName());
	}

	private int getResLayout(String layout) {
		return this.getResources().getIdentifier(layout, "layout", getPackageName());
	}
	private Boolean loadDocument() {
		String content = LoadData("privacy_agreement.txt");
		// A missing or unreadable asset returns false, and waitForUserAgree then continues without
		// showing the agreement or saving the flag.
		if (content == null) {
			return false;
		} else {
			TextView editTextAgreement = findViewById(getResId("editTextAgreement"));
			CharSequence sequence = Html.fromHtml(content);
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
			// Each URLSpan from the HTML is swapped for a ClickableSpan, so taps open the overlay
			// instead of the default link handling.
			URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
			for (URLSpan span : urls) {
				makeLinkClickable(strBuilder, span);
			}
			editTextAgreement.setText(strBuilder);
			editTextAgreement.setMovementMethod(LinkMovementMethod.getInstance());

			View mainLayout = findViewById(getResId("grpWnd"));
			mainLayout.setVisibility(View.VISIBLE);

			mOnlineDocViewLayer = findViewById(getResId("onlineDocViewLayer"));
			mDocumentView = findViewById(getResId("online_doc_webview"));
			mDocumentView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// only follow links on the same host as the opened document
					if (mCurrentMainURL != null) {
						try {
							URL gotoURL = new URL(url);
							if (gotoURL.getHost().equals(mCurrentMainURL.getHost()))
								mDocumentView.loadUrl(url);
						} catch (MalformedURLException ignored) {
						}
					}
					// Returning true in every case keeps the WebView from navigating by itself, so
					// a rejected or malformed link does nothing.
					return true;
				}
			});
			return true;
		}
	}


	private void saveUserStatus() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean(STATUS_STORAGE_KEY, true).apply();
	}

	private void waitForUserAgree() {
		if (!loadDocument()) {
			continueLoadCordova();
		}
	}

	public String LoadData(String inFile) {
		String tContents = "";
		try {
			InputStream stream = getAssets().open(inFile);

			// The buffer is sized from available() and filled by one read, then decoded with the
			// platform default charset.
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			tContents = new String(buffer);
		} catch (IOException e) {
			return null;
		}
		return tContents;
	}

	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		final String url = span.getURL();
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				try {
					// A malformed URL keeps the previous host for filtering, but the page is still
					// requested.
					mCurrentMainURL = new URL(url);
				} catch (Exception ignored) {
				}
				mDocumentView.loadUrl(url);
				mOnlineDocViewLayer.setVisibility(View.VISIBLE);
			}
		};
		// The new span reuses the original range and flags, and removing the URLSpan leaves one
		// handler per link.
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}


	public void onAccept(View view) {
		saveUserStatus();
		continueLoadCordova();
	}

	@Override
	public void onBackPressed() {
		if (!onCloseDocument(null)) {
			super.onBackPressed();
		}
	}

	public boolean onCloseDocument(View view) {
		// Any visibility other than INVISIBLE, GONE included, counts as open; returning true tells
		// onBackPressed the key was consumed.
		if (mOnlineDocViewLayer != null && View.INVISIBLE != mOnlineDocViewLayer.getVisibility()) {
			mOnlineDocViewLayer.setVisibility(View.INVISIBLE);
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkUserStatus();
	}

	public void onDecline(View view) {
		// Declining only shows a short message; the flag stays unset and the activity stays on
		// screen.
		Toast.makeText(this, "需同意才能进入游戏", Toast.LENGTH_SHORT).show();
	}
}

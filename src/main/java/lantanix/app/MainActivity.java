package lantanix.app;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evrivio.resproxy.ResProxy;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The entry activity that UserAgreementActivity opens by name: Cordova's shell on the launch page.
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}

	// each WebView request goes to ResProxy after Cordova's own handling
	@Override
	protected void init() {
		super.init();
		SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
		((SystemWebView) engine.getView()).setWebViewClient(new SystemWebViewClient(engine) {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				return ResProxy.shouldInterceptRequest(request.getUrl().toString(), super.shouldInterceptRequest(view, request), request.getMethod());
			}
		});
	}
}

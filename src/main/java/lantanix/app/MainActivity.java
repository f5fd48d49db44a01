package lantanix.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The entry activity that UserAgreementActivity opens by name: Cordova's shell on the launch page.
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}

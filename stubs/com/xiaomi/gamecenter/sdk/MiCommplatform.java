// Stand-in for the Xiaomi game-centre SDK's platform: records the privacy agreement, signs in a
// local account, takes orders and confirms the exit. Nothing is ever charged: an order answers
// PAY_UNPAID unless a test's own payNext call decides the result of the next order.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
	public static final int PAY_UNPAID = -18006;
	private static final MiCommplatform sInstance = new MiCommplatform();

	public boolean userAgreed;
	public int loginCode = 0;
	public int exitCode = 10001;
	public MiBuyInfo lastOrder;
	private String uid;
	private Integer nextPayCode;

	public static MiCommplatform getInstance() {
		return sInstance;
	}

	public void onUserAgreed(Activity activity) {
		userAgreed = true;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		if (loginCode != 0) {
			listener.finishLoginProcess(loginCode, null);
			return;
		}
		if (uid == null) {
			uid = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
		}
		listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
	}

	/** Lets a test decide the result of the next order only: 0 pays it, -18004 cancels it. */
	public void payNext(int code) {
		nextPayCode = code;
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		lastOrder = buyInfo;
		int code = nextPayCode != null ? nextPayCode : PAY_UNPAID;
		nextPayCode = null;
		listener.finishPayProcess(code);
	}

	public void miAppExit(Activity activity, OnExitListner listener) {
		listener.onExit(exitCode);
	}
}

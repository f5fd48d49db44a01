// Stand-in for the Xiaomi game-centre SDK's account info: the uid and session id of a sign-in.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
	private final String uid;
	private final String sessionId;

	public MiAccountInfo(String uid, String sessionId) {
		this.uid = uid;
		this.sessionId = sessionId;
	}

	public String getUid() {
		return uid;
	}

	public String getSessionId() {
		return sessionId;
	}
}

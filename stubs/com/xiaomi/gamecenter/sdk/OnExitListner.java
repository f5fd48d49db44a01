// Stand-in for the Xiaomi game-centre SDK's exit listener (name as the SDK spells it): receives the
// exit result code, 10001 meaning the player confirmed the exit.
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
	void onExit(int code);
}

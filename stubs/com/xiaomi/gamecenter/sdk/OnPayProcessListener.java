// Stand-in for the Xiaomi game-centre SDK's pay listener: receives the pay result code (0 paid,
// -18004 cancelled, anything else failed).
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
	void finishPayProcess(int code);
}

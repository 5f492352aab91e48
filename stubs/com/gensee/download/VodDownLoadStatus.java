/* Stand-in for the recording SDK's download states. */
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN, START, WAIT, DENY, STOP, FINISH, FAILED;

	public int getStatus() {
		return ordinal();
	}
}

/* Stand-in for the recording SDK's download entry: one recording in VodDownLoader's list. */
package com.gensee.download;

public class VodDownLoadEntity {
	String downLoadId;
	String vodSubject;
	String nickName;
	int nStatus;
	int nPercent;
	long nLength;

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return vodSubject;
	}

	public String getNickName() {
		return nickName;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}

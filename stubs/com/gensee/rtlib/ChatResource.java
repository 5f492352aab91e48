/* Stand-in for the recording SDK's chat resources: the services show no chat, so there is nothing to load. */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}

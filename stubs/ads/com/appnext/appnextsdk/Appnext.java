// Stand-in for the Appnext ad SDK: only the members VideoDownloader calls. It shows no ad and
// makes no request; it only remembers whether its bubble would be visible.
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext {

	private boolean bubbleVisible = false;

	public Appnext(Context context) {
	}

	public void setAppID(String appId) {
	}

	public void showBubble() {
		bubbleVisible = true;
	}

	public void hideBubble() {
		bubbleVisible = false;
	}

	public boolean isBubbleVisible() {
		return bubbleVisible;
	}
}

// Stand-in for the StartApp ad SDK: only the members VideoDownloader calls. It shows no ad and
// makes no request.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

	public static void init(Context context, String devId, String appId) {
	}

	public StartAppAd(Context context) {
	}

	public void onBackPressed() {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}

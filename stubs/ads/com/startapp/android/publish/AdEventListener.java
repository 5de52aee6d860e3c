// Stand-in for the StartApp ad SDK's listener interface, which VideoDownloader implements.
package com.startapp.android.publish;

public interface AdEventListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}

// Stand-in for the StartApp ad SDK's ad type, which VideoDownloader's listener methods receive.
// It holds nothing: no ad is ever loaded.
package com.startapp.android.publish;

public class Ad {
}

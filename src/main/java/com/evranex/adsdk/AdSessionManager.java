package com.evranex.adsdk;

import android.content.Context;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;

/**
 * Reports to the ad platform off the UI thread, posting the device body of AdFetcher.getPostString
 * as AdClickListener does for a click: a session start for a site, and an ad's impression.
 */
class AdSessionManager {
	static final String SESSION_URL = "http://wap.adsdk.example/mo/SiteSession.ad?s=";

	void start(Context ctx, String siteId) {
		post(ctx, SESSION_URL + siteId);
	}

	static void post(final Context ctx, final String url) {
		new Thread() {
			public void run() {
				HttpURLConnection con = AdFetcher.getConnection(ctx, url);
				try {
					Writer writer = new OutputStreamWriter(con.getOutputStream());
					writer.write(AdFetcher.getPostString(ctx));
					writer.close();
					Log.d(AdFetcher.TAG, "notify platform: " + url + " " + con.getResponseCode());
				} catch (Exception e) {
					Log.e(AdFetcher.TAG, "cannot notify platform: " + url, e);
				} finally {
					if (con != null)
						con.disconnect();
				}
			}
		}.start();
	}
}

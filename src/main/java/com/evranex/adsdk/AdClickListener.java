/*
 * Opens an ad's target URL in a browsable activity when its view is clicked, then reports the
 * click. onClick works on a new thread. startIntent fills in placeholders and launches
 * ACTION_VIEW, and only if that succeeds is the device description from AdFetcher.getPostString
 * posted to the ad's caseeUrl through AdFetcher.getConnection. Failures are logged and not
 * retried.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;

/**
 * Click listener of the ad
 * 
 */
class AdClickListener implements View.OnClickListener {

	Ad ad;

	Context context;

	AdClickListener(final Context ctx, final Ad a) {
		this.context = ctx;
		this.ad = a;
	}

	private boolean startIntent() {
		try {
			String u = ad.getUrl();
			if (u != null && !"".equals(u)) {
				// For example, "x?s=$(sid)&a=$(aid)" with sid "42" and aid null becomes
				// "x?s=42&a=".
				u = u.replace("$(ssq)", valueOrEmpty(ad.getSsq())).replace("$(sid)",
						valueOrEmpty(ad.getSid())).replace("$(asq)", valueOrEmpty(ad.getAsq())).replace(
						"$(aid)", valueOrEmpty(ad.getAid()));
			}
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setComponent(null);
			// Required because the context need not be an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			return true;
		} catch (Exception e) {
			Log.e(AdFetcher.TAG, "open new activity error:" + ad.getUrl(), e);
		}
		return false;

	}

	// an ad may leave out ssq, asq or aid, and the site id may be unset
	private static String valueOrEmpty(String value) {
		return value == null ? "" : value;
	}

	public void onClick(View v) {
		Log.i(AdFetcher.TAG, "click ad.");
		new Thread() {
			public void run() {
				if (startIntent()) {
					try {
						// A null caseeUrl makes getConnection return null, and the resulting
						// exception is logged by the outer catch.
						HttpURLConnection con = AdFetcher.getConnection(
								context, ad.getCaseeUrl());
						Writer writer = null;
						try {
							writer = new BufferedWriter(
									new OutputStreamWriter(con
											.getOutputStream()));
							writer.write(AdFetcher.getPostString(context));
							writer.flush();
							// Waits for the server's reply so the post completes; the response
							// body is ignored.
							con.getResponseCode();
						} finally {
							if (writer != null)
								try {
									writer.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							if (con != null)
								con.disconnect();
						}
						Log.d(AdFetcher.TAG,
								"notify platform successfully: "
										+ ad.getCaseeUrl());

					} catch (Exception e) {
						Log.e(AdFetcher.TAG, e.getMessage(), e);
					}
				}
			}
		}.start();
	}
}

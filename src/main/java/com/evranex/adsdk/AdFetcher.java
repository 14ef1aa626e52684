/*
 * Requests an ad from the server and gathers the device and app details sent with each request.
 * fetchAd builds the request URL from the testing flag and site id, POSTs getPostString's body
 * over a connection from getConnection, reads the whole reply into one string and hands it to
 * Ad.getAd. The cookie and device id are cached in static fields after the first lookup, and the
 * cookie is also stored in a private file so it survives restarts. fetchAd returns null instead of
 * throwing on any error.
 */
package com.evranex.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetch ad from server
 * 
 */
public class AdFetcher {

	/**
	 * When true, fetchAd sends nothing and returns null.
	 */
	static boolean DEBUG = false;
	private static final String CASEE_REQUESTURL = "http://wap.adsdk.example/mo/SiteAd.ad?b=1&m=";
	static final String TAG = "CASEE-AD";
	/**
	 * Process-wide cache filled by getCookie and reused by every connection.
	 */
	private static String cookie;
	private static String deviceId;

	public static Ad fetchAd(final Context ctx, final CaseeAdView view) {
		if (DEBUG) {
			return Ad.getAd(ctx, null);
		}
		// perform http request
		try {
			StringBuilder sb = new StringBuilder(CASEE_REQUESTURL);
			if (CaseeAdView.isTesting()) {
				// The URL then ends "m=test&s=<site id>"; otherwise m is left empty.
				sb.append("test");
			}
			sb.append("&s=").append(CaseeAdView.getSiteId());
			Log.d(TAG, "get ad from: " + sb);
			HttpURLConnection con = getConnection(ctx, sb.toString());
			Writer writer = null;
			try {
				writer = new BufferedWriter(new OutputStreamWriter(con
						.getOutputStream()));
				writer.write(getPostString(ctx));
				writer.flush();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(con.getInputStream()));
				try {
					StringBuilder response = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line reply is joined into one string.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					return Ad.getAd(ctx, response.toString());
				} finally {
					reader.close();
				}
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
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Open HTTP connection
	 */
	public static HttpURLConnection getConnection(final Context ctx,
			final String url) {
		if (url == null)
			return null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("User-Agent", CaseeAdView.SDK_UA);
			con.setRequestProperty("Cookie", getCookie(ctx));
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			// The connection is returned unconnected; the caller's first write opens it.
			return con;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// May be null if openConnection failed, or only partly configured if a later setter
			// threw.
			return con;
		}

	}

	public static String getCookie(final Context ctx) {
		if (cookie == null || "".equals(cookie)) {
			FileInputStream fis = null;
			InputStreamReader reader = null;
			// At most 255 characters are read, in a single read call.
			char[] buf = new char[255];
			try {
				fis = ctx.openFileInput("casee_cookie.txt");
				reader = new InputStreamReader(fis);
				// An empty file makes read return -1, so the String constructor throws, cookie
				// stays null, and a new cookie is created below.
				int len = reader.read(buf);
				cookie = new String(buf, 0, len);
			} catch (Exception e) {
				// no stored cookie yet; a new one is created below
			} finally {
				try {
					if (fis != null)
						fis.close();
					if (reader != null)
						reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			FileOutputStream fos = null;
			OutputStreamWriter writer = null;
			try {
				// The file is written only when nothing usable was read, so a stored cookie is
				// never replaced.
				if (cookie == null || "".equals(cookie)) {
					// The value is the current time in milliseconds.
					cookie = "caseeuid=" + System.currentTimeMillis()
							+ "; Path=/";
					fos = ctx.openFileOutput("casee_cookie.txt",
							Context.MODE_PRIVATE);
					writer = new OutputStreamWriter(fos);
					writer.write(cookie);
					writer.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null)
						fos.close();
					if (writer != null)
						writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return cookie;
	}

	/**
	 * Get device id
	 */
	public static String getDeviceId(final Context ctx) {
		if (deviceId == null || "".equals(deviceId)) {
			// The subscriber id needs READ_PHONE_STATE. Without it, or when it is empty,
			// ANDROID_ID is used instead.
			if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getSubscriberId();
			}
		}
		if (deviceId == null || "".equals(deviceId)) {
			deviceId = Settings.System.getString(ctx.getContentResolver(),
					Settings.System.ANDROID_ID);
		}
		// The method therefore never returns null. An empty value is not treated as cached, so
		// later calls look it up again.
		if (deviceId == null) {
			deviceId = "";
		}
		if (deviceId == null || "".equals(deviceId)) {
			Log.w(TAG, "cannot get device id.");
		}
		return deviceId;
	}

	static String getNetworkType(final Context ctx) {
		// Returns "" when the permission is missing, no manager exists, or there is no active
		// network; otherwise a type name such as "WIFI" or "MOBILE".
		if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
			return "";
		ConnectivityManager manager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return "";
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null)
			return "";
		return info.getTypeName();
	}

	/**
	 * Builds the POST body describing the device and the app.
	 */
	static String getPostString(final Context ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append("did=").append(getDeviceId(ctx));
		sb.append("&ll=");
		// ll stays empty when no location thread is running, giving for example "did=…&ll=&v=…".
		if (CaseeAdView.locationThread != null)
			sb.append(CaseeAdView.locationThread.getLocationString());
		sb.append("&v=").append(CaseeAdView.CASEE_SDK_VERSION);
		sb.append("&osv=").append(CaseeAdView.getSysVersion());
		sb.append("&ml=").append(CaseeAdView.getModel());
		sb.append("&bid=").append(CaseeAdView.getBuildID());
		sb.append("&nt=").append(getNetworkType(ctx));
		sb.append("&pa=").append(ctx.getPackageName());
		return sb.toString();
	}
}

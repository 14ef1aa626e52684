/*
 * Holds one ad parsed from the server's JSON response and supplies the display and tracking values
 * built from it. getAd copies each non-empty JSON field through its setter, so keys that are
 * missing leave fields null and the getters fall back to defaults. The site id comes from
 * CaseeAdView, not from the JSON. getIcon downloads the icon on first call and caches it, using a
 * bundled image if that fails, and markShown posts an impression URL built from sid, aid, asq and
 * ssq.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Ad.
 * 
 */
public class Ad {
	static final String SHOWN_URL = "http://wap.adsdk.example/mo/AdShow.ad?s=";
	String aid;
	String asq;
	/**
	 * getAd never sets this, so it keeps this default unless setCaseeText is called.
	 */
	String caseeText = "Ads by CASEE";
	String caseeUrl;
	Context context;
	Drawable icon;
	String iconUrl;
	int refreshInterval;
	String sid;
	String ssq;
	String text;
	String url;

	private Ad(final Context ctx) {
		this.context = ctx;
	}

	public static Ad getAd(final Context ctx, final String json) {
		if (json == null)
			return null;
		try {
			Ad a = new Ad(ctx);
			JSONObject jo = new JSONObject(json);
			String u = jo.optString("ulogo");
			// optString gives "" for a missing key, so this check skips absent and empty values
			// alike and leaves the field null.
			if (u != null && !"".equals(u)) {
				a.setIconUrl(u);
			}
			u = jo.optString("adtext1");
			if (u != null && !"".equals(u)) {
				a.setText(u);
			}
			u = jo.optString("adurl");
			if (u != null && !"".equals(u)) {
				a.setUrl(u);
			}
			u = jo.optString("url");
			if (u != null && !"".equals(u)) {
				a.setCaseeUrl(u);
			}
			u = jo.optString("adid");
			if (u != null && !"".equals(u)) {
				a.setAid(u);
			}
			u = jo.optString("asq");
			if (u != null && !"".equals(u)) {
				a.setAsq(u);
			}
			u = jo.optString("ssq");
			if (u != null && !"".equals(u)) {
				a.setSsq(u);
			}
			// A missing or non-numeric interval gives 0.
			a.refreshInterval = jo.optInt("interval", 0);
			a.setSid(CaseeAdView.getSiteId());
			return a;
		} catch (JSONException je) {
			Log.e(AdFetcher.TAG, je.getMessage(), je);
			return null;
		}
	}

	public String getAid() {
		return aid;
	}

	public String getAsq() {
		return asq;
	}

	public String getCaseeText() {
		return caseeText;
	}

	public String getCaseeUrl() {
		return caseeUrl;
	}

	/**
	 * The download runs on the calling thread and can wait up to 10 s to connect plus 10 s to
	 * read. A successful result is cached, and a null result makes the next call try again.
	 */
	public Drawable getIcon() {
		if (icon != null)
			return icon;
		if (iconUrl != null) {
			try {
				URL u = new URL(iconUrl);
				URLConnection conn = u.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setUseCaches(true);
				conn.connect();
				InputStream s = conn.getInputStream();
				try {
					icon = Drawable.createFromStream(s, null);
				} finally {
					s.close();
				}
			} catch (Exception e) {
				Log.e(AdFetcher.TAG, e.getMessage(), e);
			}
		}
		// Reached when there is no iconUrl, the download failed, or the stream did not decode.
		// logo.png is resolved relative to this class's package.
		if (icon == null) {
			try {
				icon = Drawable.createFromStream(Ad.class
						.getResourceAsStream("logo.png"), null);
			} catch (Exception e) {
				Log.e(AdFetcher.TAG, e.getMessage(), e);
			}
		}
		return icon;
	}

	/**
	 * The refresh interval in ms that the ad response asks for, 0 when it gives none.
	 */
	public int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * Reports this ad's impression to the platform.
	 */
	public void markShown() {
		// Fields the ad left out are concatenated as the text null in the query.
		AdSessionManager.post(context, SHOWN_URL + sid + "&adid=" + aid + "&asq=" + asq + "&ssq=" + ssq);
	}

	public String getSid() {
		return sid;
	}

	public String getSsq() {
		return ssq;
	}

	public String getText() {
		// Used when the JSON had no adtext1.
		if (text == null)
			return "Ads by casee";
		return text;
	}

	public String getUrl() {
		if (url == null)
			return "http://www.adsdk.example";
		return url;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public void setAsq(String asq) {
		this.asq = asq;
	}

	public void setCaseeText(String caseeText) {
		this.caseeText = caseeText;
	}

	public void setCaseeUrl(String caseeUrl) {
		this.caseeUrl = caseeUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setSsq(String ssq) {
		this.ssq = ssq;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}

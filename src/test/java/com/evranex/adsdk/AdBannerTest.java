/*
 * Runs the ad banner view under Robolectric, with AdPlatform started as the JVM's HTTP proxy so
 * that every ad, session, show and click request is answered and recorded there. Each test builds
 * an app screen or a bare activity holding a CaseeAdView, gives it window focus to start fetching,
 * and then polls the main looper through await until the expected banner, callback or request
 * appears. The static location thread and stored cookie would carry over between tests, so setup
 * clears both. The views list lets teardown stop every view before the platform goes away. Some
 * tests point http.proxyPort at a closed port to make the platform unreachable.
 */
package com.evranex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import adplatform.AdPlatform;
import oms.wmessage.CommList;
import oms.wmessage.R;
import oms.wmessage.detail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ad banner of the app against the ad platform stand-in, which the JVM reaches as its HTTP
 * proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

	/**
	 * Site id given to every view; the expected request queries and click URL are built from it.
	 */
	private static final String SITE = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
	/**
	 * Path of the ad request, so requests(AD) counts the ads the views have asked for.
	 */
	private static final String AD = "/mo/SiteAd.ad";

	private AdPlatform platform;
	/**
	 * Every view made through focus or shown, so teardown can reach it.
	 */
	private final List<CaseeAdView> views = new ArrayList<>();

	@Before
	public void startPlatform() throws Exception {
		// A new platform per test, so its request lists start empty, as the detached-view test
		// relies on.
		platform = AdPlatform.startAsProxy();
		// A new device: no location thread yet, no stored cookie.
		CaseeAdView.locationThread = null;
		// The cookie is a private static of AdFetcher and is set by reflection; a cookie stored by
		// an earlier test would otherwise be sent again.
		ReflectionHelpers.setStaticField(AdFetcher.class, "cookie", null);
	}

	@After
	public void stopViewsAndPlatform() {
		// Each view loses rich display and window focus, the reverse of the focus gain that
		// started it, before the platform stops.
		for (CaseeAdView view : views) {
			view.setShowrich(false);
			view.onWindowFocusChanged(false);
		}
		platform.stop();
	}

	@Test
	public void listScreenShowsABannerReplacesItOnRefreshAndSkipsWhileHidden() throws Exception {
		// The ad now carries a 1500 ms interval, so the second banner arrives well inside await's
		// 10 s.
		platform.interval = 1500;
		// Time the view is made, used below to wait until its start-up show has passed.
		long made = System.currentTimeMillis();
		ActivityController<CommList> screen = Robolectric.buildActivity(CommList.class,
				new Intent().putExtra("PreCatory", "调侃搞笑").putExtra("strPosition", "0")).setup();
		// Window focus is what starts the first fetch.
		CaseeAdView view = focus(screen);
		AdBannerView first = awaitBanner(view, null);
		assertEquals(platform.served().get(0), first.textView.getText().toString());
		assertEquals("Ads by CASEE", first.caseeView.getText().toString());
		assertNotNull(first.iconView.getDrawable());

		AdPlatform.Request request = platform.requests(AD).get(0);
		// m is empty for the layout's view; the view built in code on a bare activity sends m=test
		// instead.
		assertEquals("b=1&m=&s=" + SITE, request.query);
		// ll is empty because no location permission is granted here; the location test fills it.
		assertTrue(request.body, request.body.matches(
				"did=[^&]*&ll=&v=1\\.1&osv=[^&]+&ml=[^&]+&bid=[^&]+&nt=[^&]*&pa=oms\\.wmessage"));
		// With no stored cookie, the request still carries a numeric uid cookie, and that same
		// line is what the view saved to casee_cookie.txt.
		assertTrue(request.cookie.matches("caseeuid=\\d+; Path=/"));
		assertEquals(request.cookie, new BufferedReader(new InputStreamReader(
				screen.get().openFileInput("casee_cookie.txt"))).readLine());

		// Passing the first banner as previous makes this wait for the refresh.
		AdBannerView next = awaitBanner(view, first);
		assertEquals(platform.served().get(1), next.textView.getText().toString());
		// Once the new banner is in, the old one is removed, leaving one child.
		await(() -> view.getChildCount() == 1);

		// The view's one start-up show comes 9 s after it is made; hiding is checked after it.
		Thread.sleep(Math.max(0, made + 9500 - System.currentTimeMillis()));
		// Pausing the screen must stop further ad requests.
		screen.pause();
		// Lets a request already in flight land before the count is taken.
		Thread.sleep(300);
		int asked = platform.requests(AD).size();
		// 3500 ms spans two 1500 ms intervals, so a refresh that still ran would raise the count.
		Thread.sleep(3500);
		assertEquals(asked, platform.requests(AD).size());
		screen.resume();
		// Resuming must start fetching again.
		await(() -> platform.requests(AD).size() > asked);
	}

	@Test
	public void bannerFetchedWhileUnshownLeavesNoStaleBannerBehind() throws Exception {
		platform.interval = 1500;
		CaseeAdView view = shown(new CaseeAdView(activity(), SITE, true, 20000, Color.BLACK, Color.WHITE, false));
		view.onWindowFocusChanged(true);
		AdBannerView first = awaitBanner(view, null);
		// The next ad is fetched and its banner posted; the main looper runs it once the view is unshown.
		while (view.getCurrentAd() == first.ad)
			Thread.sleep(20);
		// Gives the fetch thread time to post the new banner before the view is unshown.
		Thread.sleep(300);
		view.onUnshown();
		// Runs the posted banner while the view is unshown.
		shadowOf(Looper.getMainLooper()).idle();
		view.onShown();
		// After showing again a fresh banner replaces the first and only one child stays, so the
		// banner run while unshown was not left behind.
		awaitBanner(view, first);
		await(() -> view.getChildCount() == 1);
	}

	@Test
	public void viewDetachedBeforeItsStartUpShowStartsNoRefreshing() throws Exception {
		// Replacing the activity's content detaches the view before it ever had focus.
		CaseeAdView detached = shown(new CaseeAdView(activity(), SITE, true, 20000, Color.BLACK, Color.WHITE, false));
		((Activity) detached.getContext()).setContentView(new View(detached.getContext()));
		// Past the 9 s start-up show and the first tick a refresh timer would make.
		Thread.sleep(11500);
		// No ad request at all, so neither the start-up show nor a timer fetched.
		assertTrue(platform.requests(AD).isEmpty());
	}

	@Test
	public void adLackingOptionalKeysIsKeptAndOpensOnTap() {
		Activity activity = activity();
		// The JSON has only text, URL and an empty asq, with no aid and no interval.
		Ad ad = Ad.getAd(activity, "{\"adtext1\":\"鲜花速递\",\"adurl\":\"http://shop.adsdk.example/go?asq=$(asq)&aid=$(aid)\",\"asq\":\"\"}");
		assertEquals("鲜花速递", ad.getText());
		new AdClickListener(activity, ad).onClick(null);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Both URL placeholders become empty strings, since asq is empty and aid is absent.
		assertEquals("http://shop.adsdk.example/go?asq=&aid=", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void tappingTheBannerOpensTheAdAndNotifiesThePlatform() {
		ActivityController<detail> screen = Robolectric.buildActivity(detail.class, new Intent()
				.putExtra("strposition2", "1").putExtra("PrePosition", "0").putExtra("PreCatory", "调侃搞笑")).setup();
		AdBannerView banner = awaitBanner(focus(screen), null);
		String aid = banner.ad.getAid();
		banner.performClick();
		await(() -> !platform.requests("/mo/AdClick.ad").isEmpty());

		Intent browse = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
		// The platform's ad URL gets ssq, sid, asq and aid filled in; for its ads ssq and asq are
		// the aid with s and a in front.
		assertEquals("http://shop.adsdk.example/go?ssq=s" + aid + "&sid=" + SITE + "&asq=a" + aid + "&aid=" + aid,
				browse.getDataString());
		AdPlatform.Request click = platform.requests("/mo/AdClick.ad").get(0);
		// The click report names the ad by its aid and sends the app package in the body.
		assertEquals("adid=" + aid, click.query);
		assertTrue(click.body.endsWith("&pa=oms.wmessage"));
	}

	@Test
	public void listenerHearsEachOutcomeInOrderAndTheAdSetsTheInterval() throws Exception {
		// Names of the listener callbacks in the order they come.
		List<String> heard = Collections.synchronizedList(new ArrayList<>());
		CaseeAdView view = shown(new CaseeAdView(activity(), SITE, true, 20000, Color.BLACK, Color.WHITE, false));
		view.setListener(recorder(heard));
		platform.interval = 1500;
		view.onWindowFocusChanged(true);
		await(() -> heard.size() == 1);
		// The interval from the ad replaces the 20000 given to the constructor.
		assertEquals(1500, (int) ReflectionHelpers.getField(view, "refreshInterval"));

		// An ad without an interval still succeeds, giving the refresh callback.
		platform.interval = null;
		await(() -> heard.size() == 2);
		String port = System.getProperty("http.proxyPort");
		// Nothing listens on this port, so the next fetch fails and gives failRefresh.
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		await(() -> heard.size() == 3);
		// While the platform is unreachable no further callback is added, as the final list of
		// four shows.
		Thread.sleep(3500);
		// A negative interval from the ad brings the view back to its own 20000.
		platform.interval = -1;
		System.setProperty("http.proxyPort", port);
		await(() -> heard.size() == 4);
		assertEquals(List.of("receive", "refresh", "failRefresh", "receive"), heard);
		await(() -> (int) ReflectionHelpers.getField(view, "refreshInterval") == 20000);
	}

	@Test
	public void unreachablePlatformReportsAFailedFirstAd() throws Exception {
		// Set before the view exists, so even the first fetch fails.
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		List<String> heard = Collections.synchronizedList(new ArrayList<>());
		CaseeAdView view = shown(new CaseeAdView(activity(), SITE, true, 20000, Color.BLACK, Color.WHITE, false));
		view.setListener(recorder(heard));
		view.onWindowFocusChanged(true);
		await(() -> !heard.isEmpty());
		assertEquals(List.of("fail"), heard);
		// A failed first ad adds no banner.
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void viewMadeByCodeDrawsTheBannerWithItsSettingsAndRestylesIt() {
		// attrs null, style 0, test mode, 30000 ms interval, blue background, yellow 20 sp text.
		CaseeAdView view = shown(new CaseeAdView(activity(), null, 0, SITE, true, 30000, Color.BLUE, Color.YELLOW, 20f));
		view.onWindowFocusChanged(true);
		AdBannerView banner = awaitBanner(view, null);
		assertEquals(Color.YELLOW, banner.textView.getCurrentTextColor());
		assertEquals(20f, banner.textView.getTextSize(), 0f);
		assertEquals(Color.BLUE, banner.getBackgroundColor());

		// Restyling reaches the banner already shown, both of its text views for the colour.
		view.setTextColor(Color.RED);
		view.setTextFontSize(24f);
		assertEquals(Color.RED, banner.textView.getCurrentTextColor());
		assertEquals(Color.RED, banner.caseeView.getCurrentTextColor());
		assertEquals(24f, banner.textView.getTextSize(), 0f);
	}

	@Test
	public void viewMadeByCodeRefusesABadSiteIdOrInterval() {
		Activity activity = activity();
		// The first constructor refuses a short site id and intervals of 9999 or 900001; the
		// second refuses a null site id and intervals under 30000.
		assertRefused(() -> new CaseeAdView(activity, "short", true, 20000, Color.BLACK, Color.WHITE, false));
		assertRefused(() -> new CaseeAdView(activity, SITE, true, 9999, Color.BLACK, Color.WHITE, false));
		assertRefused(() -> new CaseeAdView(activity, SITE, true, 900001, Color.BLACK, Color.WHITE, false));
		assertRefused(() -> new CaseeAdView(activity, null, 0, null, true, 30000, Color.BLACK, Color.WHITE, 13f));
		assertRefused(() -> new CaseeAdView(activity, null, 0, SITE, true, 29999, Color.BLACK, Color.WHITE, 13f));
	}

	@Test
	public void shownAdsReportImpressionsAndOnlyLiveViewsStartSessions() {
		ActivityController<CommList> screen = Robolectric.buildActivity(CommList.class,
				new Intent().putExtra("PreCatory", "调侃搞笑").putExtra("strPosition", "0")).setup();
		// The session request comes when the screen is set up, before any focus.
		await(() -> platform.requests("/mo/SiteSession.ad").size() == 1);
		AdPlatform.Request session = platform.requests("/mo/SiteSession.ad").get(0);
		assertEquals("s=" + SITE, session.query);
		assertTrue(session.body.endsWith("&pa=oms.wmessage"));

		AdBannerView banner = awaitBanner(focus(screen), null);
		Ad ad = banner.ad;
		await(() -> !platform.requests("/mo/AdShow.ad").isEmpty());
		// The show report names the site and the shown ad's aid, asq and ssq.
		assertEquals("s=" + SITE + "&adid=" + ad.getAid() + "&asq=" + ad.getAsq() + "&ssq=" + ad.getSsq(),
				platform.requests("/mo/AdShow.ad").get(0).query);

		CaseeAdView testing = shown(new CaseeAdView(activity(), SITE, true, 20000, Color.BLACK, Color.WHITE, false));
		int asked = platform.requests(AD).size();
		testing.onWindowFocusChanged(true);
		// Only requests after the count are searched, to find the new view's m=test request.
		await(() -> platform.requests(AD).stream().skip(asked).anyMatch(r -> r.query.contains("&m=test&")));
		// The view built in code, which sends m=test, starts no second session.
		assertEquals(1, platform.requests("/mo/SiteSession.ad").size());
	}

	@Test
	public void requestCarriesTheLastKnownLocationWhenAllowed() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		// With GPS off and the network provider on, the network's last known location is the one
		// used.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		CaseeAdView view = shown(new CaseeAdView(activity(), SITE, true, 20000, Color.BLACK, Color.WHITE, false));
		view.onWindowFocusChanged(true);
		await(() -> !platform.requests(AD).isEmpty());
		// ll is latitude then longitude, comma-separated.
		assertTrue(platform.requests(AD).get(0).body, platform.requests(AD).get(0).body.contains("&ll=39.9,116.4&"));
	}

	private CaseeAdView focus(ActivityController<?> screen) {
		// The layout's banner view, registered for teardown before focus starts it.
		CaseeAdView view = screen.get().findViewById(R.id.caseeAdView);
		views.add(view);
		screen.windowFocusChanged(true);
		return view;
	}

	private CaseeAdView shown(CaseeAdView view) {
		views.add(view);
		((Activity) view.getContext()).setContentView(view);
		return view;
	}

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static CaseeAdView.AdListener recorder(List<String> heard) {
		return new CaseeAdView.AdListener() {
			public void onReceiveAd(CaseeAdView adView) { heard.add("receive"); }
			public void onReceiveRefreshAd(CaseeAdView adView) { heard.add("refresh"); }
			public void onFailedToReceiveAd(CaseeAdView adView) { heard.add("fail"); }
			public void onFailedToReceiveRefreshAd(CaseeAdView adView) { heard.add("failRefresh"); }
		};
	}

	/** Waits for the view to show a visible banner other than previous, and returns it. */
	private static AdBannerView awaitBanner(CaseeAdView view, AdBannerView previous) {
		// A one-slot array lets the lambda hand the banner out.
		AdBannerView[] shown = new AdBannerView[1];
		await(() -> {
			// The last child is the newest banner; getChildAt returns null for an empty view,
			// failing the instanceof.
			View last = view.getChildAt(view.getChildCount() - 1);
			shown[0] = last instanceof AdBannerView ? (AdBannerView) last : null;
			// It must also be visible, so a banner that is added but not yet shown does not count.
			return shown[0] != null && shown[0] != previous && last.getVisibility() == View.VISIBLE;
		});
		return shown[0];
	}

	/** Runs the main looper, its clock going on, until the condition holds, for 10 s at most. */
	private static void await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			// Advances the looper clock 100 ms, running tasks due by then, while the real 50 ms
			// sleep below lets the view's background threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	private static int closedPort() throws Exception {
		// Port 0 picks a free port, and closing the socket leaves nothing listening, so
		// connections there are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Only IllegalArgumentException counts as refusal; any other exception fails the test by
	 * propagating.
	 */
	private static void assertRefused(Runnable construction) {
		try {
			construction.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}

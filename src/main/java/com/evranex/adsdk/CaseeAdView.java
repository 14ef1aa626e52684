package com.evranex.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A view which displays banner ads.<br/>
 * The site ID and the testing flag are read from the manifest meta-data "com.evranex.adsdk.siteId" and
 * "com.evranex.adsdk.isTesting". Other settings may be given in the XML layout as follows:
 * <br/>
 * <com.evranex.adsdk.CaseeAdView xmlns:casee="http://schemas.android.com/apk/res/YOUR_PKG_NAME"
 * android:id="@+id/caseead"
 * android:layout_width="fill_parent"
 * android:layout_height="wrap_content"
 * casee:backgroundColor="#000000"
 * casee:textColor="#FFFFFF"
 * casee:refreshInterval="30000" />
 */
public class CaseeAdView extends RelativeLayout {

    static final String CASEE_SDK_VERSION = "1.1";
    static final String LOG_TAG = "CASEE-AD";
    static final int MAX_FETCH_INTERVAL = 15*60*1000;
    static final int MIN_FETCH_INTERVAL = 30*1000;
    static final String SDK_UA = "Android-CASEE-ADSDK";

    /**
     * One provider per process, created and started by the first view that starts showing ads.
     */
    static LocationProvider locProvider;
    private AdViewGroup avg;
    private int fetchAdInterval;
    boolean isShow;
    volatile boolean isShowingAd;
    private float textFontSize = 13f;

    private Timer timer;
    private Handler uiHandler;

	/**
	 * The most recently fetched ad.
	 */
	Ad currentAd;

	/**
	 * Posts work to the UI thread.
	 */
	Handler handler;

	static LocationThread locationThread;

	/**
	 * Whether ads are requested in test mode.
	 */
	private static boolean isTesting;

	private int adViewWidth = 0;
	private int adViewHeight = 0;

	private static String siteId;

	private int backgroundColor = Color.BLACK;
	private int textColor = Color.WHITE;

    private float density = getResources().getDisplayMetrics().density;
	private float textSize = 18;

	public float getTextSize() {
		return textSize;
	}

	/**
	 * Whether or not this view is in the process of fetching an ad.
	 */
	private volatile boolean fetching;

	/**
	 * Whether or not this view is visible to the user.
	 */
	private boolean isShown;

	/**
	 * How often to request a new ad, in milliseconds.
	 */
	private int refreshInterval = 30000;

	private int defaultRefreshInterval = 30000;

	/**
	 * Responsible for periodically requesting new ads.
	 */
	private Timer refreshTimer;

	/**
	 * Whether this view is in a window, between onAttachedToWindow and onDetachedFromWindow.
	 */
	private boolean attached;

	/**
	 * The currently active banner.
	 */
	private AdBannerView currentAdView;

	private boolean vertical;

	private Random random = new Random(System.currentTimeMillis());

    private boolean showRich;

    public CaseeAdView(Context context, AttributeSet attrs, int defStyle,String siteId, boolean isTesting,
			int refreshInterval, int backgroundColor, int textColor) {
		this(context, attrs, defStyle,siteId, isTesting, refreshInterval, backgroundColor, textColor, false);
	}

	public CaseeAdView(Context context, AttributeSet attrs, int defStyle,String siteId, boolean isTesting,
			int refreshInterval, int backgroundColor, int textColor, float density, boolean vertical) {
		this(context, attrs, defStyle, siteId, isTesting, refreshInterval, backgroundColor, textColor, vertical);
	}

	public CaseeAdView(Context context, AttributeSet attrs, int defStyle,String siteId, boolean isTesting,
			int refreshInterval, int backgroundColor, int textColor, boolean vertical) {
		super(context, attrs, defStyle);
		this.context = context;

		// siteId and isTesting are static, so every instance shares them and the last view
		// constructed sets the values for all.
		if (siteId == null || siteId.length() != 32) {
			throw new IllegalArgumentException(
					"Site ID must be a string which contains 32 chars.");
		} else {
			CaseeAdView.siteId = siteId;
		}

		CaseeAdView.isTesting = isTesting;
		// The accepted range is 10000 to 900000 ms, both ends inclusive.
		if (refreshInterval < 10000 || refreshInterval > MAX_FETCH_INTERVAL) {
			throw new IllegalArgumentException(
					"Fetch interval must be between 15 secs and 15 mins.");
		} else {
			this.refreshInterval = refreshInterval;
			// defaultRefreshInterval is the value restored when a fetched ad reports an interval
			// of -1.
			this.defaultRefreshInterval = this.refreshInterval;
		}
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.vertical = vertical;

		initialize(context);
	}

	public CaseeAdView(Context context, String siteId, boolean isTesting, int refreshInterval, int backgroundColor, int textColor,boolean vertical) {
		this(context, null, 0, siteId, isTesting, refreshInterval, backgroundColor, textColor, vertical);
	}

    /**
     * Construct a CaseeAdView instance. 
     * This method is used in two cases:
     * -- if you add this view to the android application by code and want to register the attributes directly. 
     * -- if you add this view in xml, do not use this constructor. 
     * 
     * <p>
     * Take notice of the parameters' rules below:
     * <br><strong>Site Id:</strong> The site id with length 32. Get the site id from CASEE.  
     * <br><strong>FetchAdInterval:</strong> The interval to fetch ad from server. Its range is 
     * [30s, 15m]. When adsdk is downloading this new ad, it will display the existed one. 
     * If failed to fetch the new ad, adsdk will check to fetch it from server when next interval pass. 
     * <br>If the view is removed from the current window or loses the window focus, 
     * the fetching timer is stopped.
     * <br><strong>Background Color:</strong> Its color model is argb. Use predefined color 
     * {@code Color}, 0xAARRGGBB or 0xRRGGBB directly. It does not support the use the resource 
     * for the integer. 
     * On average, a deep and full opacity color is better. 
     * <br><strong>Text Color:</strong> Its color model is argb. Use predefined color {@code Color}, 
     * 0xAARRGGBB or 0xRRGGBB directly. It does not support the use of resource for the integer. 
     * This color is uesd to draw the text in the ad. 
     * <strong>The default text color is Color.WHITE since the default background is black gradient.</strong>
     * When you change the background color, a text color with light color is the best choice. 
     * <br><strong>Font Size:</strong> The text size of the ad. 
     * 
     * @param context - The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs - The attributes of the XML tag that is inflating the view.
     * @param siteId - The site id of CASEE. See details above.
     * @param isTesting - Whether the test mode is on.
     * @param fetchInterval - In milliseconds. See details above.
     * @param backgroundColor - See details above.
     * @param textColor - See details above.
     * @param fontSize - See details above.
	 */
    public CaseeAdView(Context context, AttributeSet attrs, int defStyle, String siteId, boolean isTesting, 
            int fetchInterval, int backgroundColor, int textColor, float fontSize) {
        super(context, attrs, defStyle);
        fetchAdInterval = 60*1000;

        // Unlike the XML constructor, this one throws to the caller on invalid arguments.
        if (siteId == null || siteId.length() != 32) {
            throw new IllegalArgumentException("Site ID must be a string which contains 32 chars.");
        }

        // Assigned before the interval check, so a bad interval still replaces the shared site id
        // and test flag.
        CaseeAdView.siteId = siteId;
        CaseeAdView.isTesting = isTesting;
        
        if (fetchInterval < MIN_FETCH_INTERVAL || fetchInterval > MAX_FETCH_INTERVAL) {
            throw new IllegalArgumentException("Fetch interval must be between 30 secs and 15 mins.");
        }
        refreshInterval = fetchInterval;
        defaultRefreshInterval = fetchInterval;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        textSize = fontSize;
        
        autoAdaptFontSize(context);

        this.context = context;
        initialize(context);
    }

    /**
	 * The font size in pixel cannot be followed in different density screen. 
	 * If you don't specify the text size, this method may set a special 
	 * value for the text size based on the resolution of the screen. 
	 * However, this special text size can be overwritten by setting the font size.  
	 * <br>
	 * The reference specification is:
	 * <br>Screen height 800: 16.5.
	 * <br>Other screens: 13.
	 * 
	 * @param context
	 */
	private void autoAdaptFontSize(Context context) {
        // only when the text size isn't specified
        if (!(textSize > 0.0f)) {
            // a special text size should be assigned when the font size isn't assigned,
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int height = display.getHeight();
            textSize = 13f;
            if (height == 800) {
                textSize = 16.5f;
            }
        }
    }

	/**
	 * Constructs a banner ad view.
	 */
	public CaseeAdView(Context context) {
		this(context, null, 0);

	}

	/**
	 * Constructs a banner ad view.
	 */
	public CaseeAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}


	/**
	 * Constructs a banner ad view.
	 */
	public CaseeAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		// Any exception in this block is only logged, including the site ID and interval checks.
		// initialize then runs with the values read so far.
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Custom attributes are looked up in the host application's own resource namespace.
			String adsdkns = "http://schemas.android.com/apk/res/" + context.getPackageName();
			// Read the site ID and the testing flag from the manifest meta-data.
			if(ai != null)
			{
				// If the manifest has no meta-data, metaData is null, and the resulting exception
				// is caught below.
				siteId = ai.metaData.getString("com.evranex.adsdk.siteId");
				isTesting = ai.metaData.getBoolean("com.evranex.adsdk.isTesting", false);
			}

			if (siteId == null || siteId.length() != 32) {
				throw new IllegalArgumentException(
						"Site ID must be a string which contains 32 chars.");
			}

			// get some values from AttributeSet
			if (attrs != null) {

				int interval = attrs.getAttributeIntValue(adsdkns, "refreshInterval", refreshInterval);
				if (interval < 10000 || interval > MAX_FETCH_INTERVAL) {
					throw new IllegalArgumentException("Fetch interval must be between 15 secs and 15 mins.");
				} else {
					refreshInterval = interval;
					this.defaultRefreshInterval = refreshInterval;
				}
				// Colors are read as unsigned ints so that ARGB values with a high alpha byte are
				// accepted.
				textColor = attrs.getAttributeUnsignedIntValue(adsdkns, "textColor", textColor);
				backgroundColor = attrs.getAttributeUnsignedIntValue(adsdkns, "backgroundColor", backgroundColor);
				vertical = attrs.getAttributeBooleanValue(adsdkns, "vertical", vertical);
				textSize = attrs.getAttributeFloatValue(adsdkns, "textFontSize", textSize);
				autoAdaptFontSize(context);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		initialize(context);
	}

	/**
	 * Turns showRich on, then calls startShowing from a timer thread after 9000 ms. The showAd2
	 * call below fetches only if isShown is already true. Otherwise the first fetch comes from
	 * startShowing's refresh timer.
	 */
	private void scheduleInitialShow(Context context) {
	    setShowrich(true);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                startShowing();
            }
        }, 9000);
        showAd2();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	private AdListener listener;

	public void setListener(AdListener listener) {
		synchronized (this) {
			this.listener = listener;
		}
	}


	/**
	 * Needs showRich and a window. It runs on focus gain, on the 9 s timer, and after a fetched ad
	 * changes the interval. The null checks keep one LocationThread per process and one refresh
	 * timer per view.
	 */
	private synchronized void startShowing() {

        if(!isShowRich())
        {
            return;
        }

		// Only detaching stops the refresh timer, so a view out of any window starts none.
		if (!attached) {
			return;
		}

		if (siteId != null && "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equalsIgnoreCase(siteId)){
			Log.w(LOG_TAG, "You are using the sample site ID. Before release your application, please use a formal site id which you get from CASEE.");
		}

		isShown = true;
		Log.i(LOG_TAG, "start to show ad: siteid - " + siteId
				+ "; isTesting - " + isTesting + "; interval - "
				+ refreshInterval);

		if (locationThread == null) {
			locationThread = new LocationThread(getContext());
			locationThread.start();
		}

		if (refreshInterval > 0 && refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new TimerTask() {
				public void run() {
					showAd2();
				}

			}, 1000, refreshInterval);
		}
	}

	static String getSiteId() {
		return siteId;
	}

	static boolean isTesting() {
		return isTesting;
	}

	static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	static String getBuildId() {
		return android.os.Build.ID;
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;

		super.setBackgroundColor(backgroundColor);
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;

		if (currentAdView != null) {
			currentAdView.setTextColor(textColor);
		}
	}

	public int getTextColor() {
		return textColor;
	}

	public void onShown() {
		this.isShown = true;
	}

	public void onUnshown() {
		this.isShown = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Log.i(LOG_TAG, "Adview got focus, start ...");
			startShowing();
		} else {
			Log.i(LOG_TAG, "Adview lost focus, cancel timer.");
			// Only the refresh timer stops here. isShown stays true, so a refocus restarts
			// refreshing.
			stopTimer();
		}
	}

	private synchronized void stopTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	@Override
	public void setVisibility(int v) {
		// Returning early on an unchanged visibility avoids an extra fetch.
		if (v == super.getVisibility()) {
			return;
		}

		// The background is transparent while gone or while no banner exists, so an empty view
		// shows no colored bar.
		if (v == View.GONE || currentAdView == null) {
			super.setBackgroundColor(Color.TRANSPARENT);
		} else {
			super.setBackgroundColor(backgroundColor);
		}

		if (currentAdView != null) {
			currentAdView.setVisibility(v);
		}

		super.setVisibility(v);

		// A view made visible before any banner exists requests one at once.
		if (v == View.VISIBLE && currentAdView == null) {
			showAd2();
		}
	}

	@Override
	protected synchronized void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	public synchronized void onDetachedFromWindow() {
		attached = false;
		stopTimer();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The banner thickness comes from density: below 1 it is 24 px, at exactly 1 it is 48 px,
		// above 1 it is 72 px (1.5 gives 72). When vertical, this is the width instead.
		int defaultHeight = 48;

        if(density < 1f)
		{
			defaultHeight = 24;
		} else if(density == 1f){
			defaultHeight = 48;
		}  else
		{
			defaultHeight = 72;
		}
        if (vertical) {
        	adViewWidth = defaultHeight;
        	adViewHeight = getMeasuredHeight();
        } else {
        	adViewWidth = getMeasuredWidth();
        	adViewHeight = defaultHeight;

        	ViewGroup.LayoutParams params = getLayoutParams();
        	// An explicit layout height caps the banner. For example, 40 gives adViewHeight 40,
        	// which falls in the range 2 to 47 and so selects text size 13.
        	if (params.height > 0) {
        		adViewHeight = Math.min(adViewHeight, params.height);
        	}
        	if (adViewHeight < 48 && adViewHeight > 1) {
        		textSize = 13;
        	}
        }
		setMeasuredDimension(adViewWidth,adViewHeight);

    }

	/**
	 * The guard order matters. The handler is created before the isShown check, so later posts
	 * have one even after a skipped call. fetching is set only when a fetch actually starts. It is
	 * cleared by a failed fetch, by swapAd bailing out, or when a transition shows its incoming
	 * view.
	 */
	private synchronized void showAd2() {

	    if(!isShowRich())
	    {
	        return;
	    }

		if (fetching) {
			return;
		}

		Log.d(LOG_TAG, "==================showAd()================");

		if (handler == null) {
			handler = new Handler();
		}

		if (!isShown) {
			Log.i(LOG_TAG, "View is not shown, skip show ad.");
			return;
		}

		if (getVisibility() != CaseeAdView.VISIBLE) {
			Log.i(LOG_TAG, "View is invisible, pass show ad.");
			return;
		}

		fetching = true;

		// make thread to request ad
		new AdFetchThread().start();
	}

	/**
	 * nextView is already added and currentAdView already points to it. On early return the new
	 * view stays added but hidden, and the old one is removed.
	 */
	private void swapAd(AdBannerView currentView, AdBannerView nextView) {
		if (!isShown) {
			Log.i(LOG_TAG, "View is not shown, skip swap ad.");
			if (currentView != null)
				removeView(currentView);
			fetching = false;
			return;
		}

		if (getVisibility() != CaseeAdView.VISIBLE) {
			Log.i(LOG_TAG, "View is invisible, pass swap ad.");
			if (currentView != null)
				removeView(currentView);
			fetching = false;
			return;
		}

		super.setBackgroundColor(backgroundColor);

		// A value of 0–29 picks slide (30%), 30–49 flip (20%), 50–80 scale (31%) and 81–99 fade
		// (19%). Out-transitions run only when an old banner exists.
		int number = random.nextInt(100);

		if (number < 30) {
			// slide
			slideTransition(currentView, nextView, random.nextInt(translateParams.length));
		} else if (number < 50) {
			// flip
			if (currentView != null) {
				flipOut(currentView, nextView);
			} else {
				flipIn(currentView, nextView);
			}
		} else if (number <= 80) {
			// scale
			if (currentView != null) {
				scaleOut(currentView, nextView, random.nextInt(scaleParams.length));
			} else {
				scaleIn(currentView, nextView, random.nextInt(scaleParams.length));
			}
		} else {
			// fade in
			if (currentView != null) {
				fadeOutView(currentView, nextView);
			} else {
				fadeInView(currentView, nextView);
			}
		}
	}

	/**
	 * Values relative to self:
	 * 0: fromXValue, 1: toXValue, 2: fromYValue, 3: toYValue of the outgoing view;
	 * 4: fromXValue, 5: toXValue, 6: fromYValue, 7: toYValue of the incoming view
	 */
	private float[][] translateParams = { {0, -1, 0, 0, 1, 0, 0, 0},
			{0, 1, 0, 0, -1, 0, 0, 0},
			{0, 0, 0, 1, 0, 0, -1, 0},
			{0, 0, 0, -1, 0, 0, 1, 0}
		};

	/**
	 * 0: scaleFromX;
	 * 1: scaleToX;
	 * 2: scaleFromY;
	 * 3: scaleToY;
	 * 4: pivotXValue; type: RELATIVETOSELF
	 * 5: pivotYValue; type: RELATIVETOSELF
	 */
	private float[][] scaleParams = { {1, 0, 1, 0, 0, 0},
			{1, 0, 1, 0, 0, 1},
			{1, 0, 1, 0, 1, 0},
			{1, 0, 1, 0, 1, 1},
			{1, 0, 1, 0, 0.5f, 0.5f}
		};

	/**
	 * 0: scaleFromX;
	 * 1: scaleToX;
	 * 2: scaleFromY;
	 * 3: scaleToY;
	 * 4: pivotXValue; type: RELATIVETOSELF
	 * 5: pivotYValue; type: RELATIVETOSELF
	 */
	private float[][] scaleEnterParams = { {0, 1, 0, 1, 0, 0},
			{0, 1, 0, 1, 0, 1},
			{0, 1, 0, 1, 1, 0},
			{0, 1, 0, 1, 1, 1},
			{0, 1, 0, 1, 0.5f, 0.5f}
		};

	/**
	 * This fades the whole container, not just currentView. fillAfter holds it at alpha 0 until
	 * fadeInView starts a new animation on the same view. The next step is posted so it runs on
	 * the UI thread after the end callback.
	 */
	private void fadeOutView(final AdBannerView currentView, final AdBannerView nextView) {
		nextView.setVisibility(View.GONE);
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(800);
		//		false, will rebound to initial value after animation done.
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				CaseeAdView.this.post(new Runnable() {

					@Override
					public void run() {
						fadeInView(currentView, nextView);
					}

				});
			}

			public void onAnimationRepeat(Animation animation) {}
		});

		startAnimation(animation);
	}

	/**
	 * The first banner fades in over 300 ms, later ones over 600 ms. currentView is null for the
	 * first banner.
	 */
	final void fadeInView(final AdBannerView currentView, final AdBannerView nextView) {

		boolean isFirst = false;
		if (currentView != null) {
			currentView.setVisibility(View.GONE);

			removeView(currentView);
		} else {
			isFirst = true;
		}

		nextView.setVisibility(View.VISIBLE);

		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		if (isFirst) {
			animation.setDuration(300);
		} else {
			animation.setDuration(600);
		}

		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());

		animation.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

		});

		animation.startNow();

		startAnimation(animation);

		Log.i(LOG_TAG, "display the ad successfully.");

		fetching = false;
	}

	/**
	 * The old and new banners slide at the same time for 800 ms. The old one is removed only after
	 * its animation ends.
	 */
	private void slideTransition(final AdBannerView currentView,
			final AdBannerView nextView,
			final int index) {
		if (currentView != null) {
			// Set animation for out
			currentView.setClickable(false);
			Animation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF,
					translateParams[index][0],
					TranslateAnimation.RELATIVE_TO_SELF,
					translateParams[index][1],
					TranslateAnimation.RELATIVE_TO_SELF,
					translateParams[index][2],
					TranslateAnimation.RELATIVE_TO_SELF,
					translateParams[index][3]);

			animation.setDuration(800);
			animation.setAnimationListener(new AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {

					handler.post(new Runnable() {

						public void run() {
							if (currentView != null) {
								currentView.setVisibility(View.GONE);

								removeView(currentView);
							}
						}

					});
				}

				public void onAnimationRepeat(Animation animation) {

				}

			});

			currentView.startAnimation(animation);
		}

		// Set animation for in
		nextView.setClickable(false);
		nextView.setVisibility(View.VISIBLE);

		Animation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF,
				translateParams[index][4],
				TranslateAnimation.RELATIVE_TO_SELF,
				translateParams[index][5],
				TranslateAnimation.RELATIVE_TO_SELF,
				translateParams[index][6],
				TranslateAnimation.RELATIVE_TO_SELF,
				translateParams[index][7]);

		animation.setDuration(800);

		nextView.startAnimation(animation);

		nextView.setClickable(true);

		Log.i(LOG_TAG, "display the ad successfully.");

		fetching = false;

	}

	/**
	 * nextView stays gone until the old banner finishes turning away. The old banner is then
	 * removed and flipIn shows the new one.
	 */
	private void flipOut(final AdBannerView currentView, final AdBannerView nextView) {

		nextView.setVisibility(View.GONE);

		Rotate3dAnimation animation = new Rotate3dAnimation(0, 90, getWidth() / 2, getWidth() / 2);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				CaseeAdView.this.post(new Runnable() {

					public void run() {
						if (currentView != null) {
							currentView.setVisibility(View.GONE);

							removeView(currentView);
						}

						flipIn(currentView, nextView);
					}

				});
			}

			public void onAnimationRepeat(Animation animation) {

			}

		});

		currentView.startAnimation(animation);
	}

	final void flipIn(final AdBannerView currentView, final AdBannerView nextView) {

		if (currentView != null) {
			currentView.setVisibility(View.GONE);

			removeView(currentView);
		}

		nextView.setVisibility(View.VISIBLE);

		Rotate3dAnimation animation = new Rotate3dAnimation(-90, 0, getWidth() / 2, getWidth() / 2);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());

		animation.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

		});

		animation.startNow();

		nextView.startAnimation(animation);

		Log.i(LOG_TAG, "display the ad successfully.");

		fetching = false;
	}

	/**
	 * Like flipOut, but scales the old banner to nothing around the pivot of the chosen row.
	 */
	private void scaleOut(final AdBannerView currentView, final AdBannerView nextView, final int index) {

		nextView.setVisibility(View.GONE);

		ScaleAnimation animation = new ScaleAnimation(scaleParams[index][0],
				scaleParams[index][1],
				scaleParams[index][2],
				scaleParams[index][3],
				ScaleAnimation.RELATIVE_TO_SELF,
				scaleParams[index][4],
				ScaleAnimation.RELATIVE_TO_SELF,
				scaleParams[index][5]);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				CaseeAdView.this.post(new Runnable() {

					public void run() {
						if (currentView != null) {
							currentView.setVisibility(View.GONE);

							removeView(currentView);
						}

						scaleIn(currentView, nextView, index);
					}

				});
			}

			public void onAnimationRepeat(Animation animation) {

			}

		});

		currentView.startAnimation(animation);

	}

	final void scaleIn(final AdBannerView currentView, final AdBannerView nextView, final int index) {

		if (currentView != null) {
			currentView.setVisibility(View.GONE);

			removeView(currentView);
		}


		nextView.setVisibility(View.VISIBLE);

		ScaleAnimation animation = new ScaleAnimation(scaleEnterParams[index][0],
				scaleEnterParams[index][1],
				scaleEnterParams[index][2],
				scaleEnterParams[index][3],
				ScaleAnimation.RELATIVE_TO_SELF,
				scaleEnterParams[index][4],
				ScaleAnimation.RELATIVE_TO_SELF,
				scaleEnterParams[index][5]);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());

		animation.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

		});

		animation.startNow();

		nextView.startAnimation(animation);

		Log.i(LOG_TAG, "display the ad successfully.");

		fetching = false;
	}

	public interface DownloadThreadListener {

	}

	/**
	 * Runs the request off the UI thread. Listener callbacks are invoked on this thread, not on
	 * the UI thread.
	 */
	class AdFetchThread extends Thread {

		@Override
		public void run() {
			currentAd = AdFetcher.fetchAd(getContext(), CaseeAdView.this);

			// adReceived is null until the first result. A first failure reports
			// onFailedToReceiveAd. A failure after a success reports onFailedToReceiveRefreshAd.
			// Further consecutive failures report nothing.
			if(currentAd == null) {
				fetching = false;
				if (listener != null) {
					if (adReceived == null) {
						adReceived = new Boolean(false);
						listener.onFailedToReceiveAd(CaseeAdView.this);
					} else if (adReceived) {
						adReceived = new Boolean(false);
						listener.onFailedToReceiveRefreshAd(CaseeAdView.this);
					}
				}
				Log.i(LOG_TAG, "cannot fetch ad.");
				return;
			}

			if (listener != null) {
				// A success after no result or after a failure reports onReceiveAd. A success
				// after a success reports onReceiveRefreshAd.
				if (adReceived == null || !adReceived) {
					adReceived = new Boolean(true);
					listener.onReceiveAd(CaseeAdView.this);
				} else if (adReceived) {
					adReceived = new Boolean(true);
					listener.onReceiveRefreshAd(CaseeAdView.this);
				}
			}

			Log.i(LOG_TAG, "fetch an ad successfully.");

			// A positive interval from the ad replaces the current one and restarts the timer. -1
			// restores the default. Zero or other negatives leave it unchanged.
			if (currentAd.getRefreshInterval() > 0 && refreshInterval != currentAd.getRefreshInterval()) {
				refreshInterval = currentAd.getRefreshInterval();
				stopTimer();
				startShowing();
			} else if (currentAd.getRefreshInterval() == -1 && refreshInterval != defaultRefreshInterval) {
				refreshInterval = defaultRefreshInterval;
				stopTimer();
				startShowing();
			}

			// statistics

			currentAd.markShown();

			// The banner is built and added on the handler's thread. currentView is captured
			// before currentAdView is replaced, so swapAd can animate the old banner out.
			handler.post(new Runnable() {
				public void run() {
					final AdBannerView nextView = new AdBannerView(getContext(), currentAd, CaseeAdView.this);
					nextView.setVisibility(View.GONE);
					final AdBannerView currentView = currentAdView;
					currentAdView = nextView;

					// The banner's size comes from the dimensions stored by the last onMeasure.
					LayoutParams params = new LayoutParams(adViewWidth, adViewHeight);
					params.setMargins(0, 0, 0, 0);
					addView(nextView, params);

					swapAd(currentView, nextView);
				}
			});
		}
	}

	/**
	 * An interface for listening to ad events.
	 */
	public interface AdListener {
		/**
		 * Invoked when a regular ad is loaded.
		 */
		public void onReceiveAd(CaseeAdView adView);

		/**
		 * Invoked when a refresh ad is loaded.
		 */
		public void onReceiveRefreshAd(CaseeAdView adView);

		/**
		 * Invoked when an ad has failed to load.
		 */
		public void onFailedToReceiveAd(CaseeAdView adView);

		/**
		 * Invoked when a refresh ad has failed to load.
		 */
		public void onFailedToReceiveRefreshAd(CaseeAdView adView);

	}

	public Ad getCurrentAd() {
		return currentAd;
	}

	private Context context;

	private static AdSessionManager sessionManager;

	public boolean isVertical() {
		return vertical;
	}

	public int getAdViewWidth() {
		return adViewWidth;
	}

	public void setAdViewWidth(int adViewWidth) {
		this.adViewWidth = adViewWidth;
	}

	public int getAdViewHeight() {
		return adViewHeight;
	}

	public void setAdViewHeight(int adViewHeight) {
		this.adViewHeight = adViewHeight;
	}

	private Boolean adReceived;

    private void initialize(Context context) {
        if (handler == null) {
            handler = new Handler();
        }

        scheduleInitialShow(context);

        // In test mode no session manager is started. The static field is replaced by each
        // non-test view.
        if (!isTesting) {
            sessionManager = new AdSessionManager();
            sessionManager.start(context, siteId);
        }
    }

	public void setFirst(boolean firstLaunch) {
		CaseeAdView.firstLaunch = firstLaunch;
	}

	public boolean isFirstLaunch() {
		return firstLaunch;
	}

	/**
	 * Static, so the flag is shared by all instances.
	 */
	private static boolean firstLaunch;

	/**
	 * set showRich value
	 */
	public void setShowrich(boolean showRich) {
		this.showRich = showRich;
	}

	public boolean isShowRich() {
		return showRich;
	}

	/**
	 * The context must be an Activity, or the casts throw. Equal width and height count as
	 * landscape.
	 */
	public int getOrientation() {
//		 判断当前屏幕的方向
		 if(getScreenWidth((Activity)context) < getScreenHeight((Activity)context)){
//			 参考竖屏
			 return Configuration.ORIENTATION_PORTRAIT;
		 } else{
//			 参考横屏
			 return Configuration.ORIENTATION_LANDSCAPE;
		 }
	}

	synchronized public static void setHasRAD(boolean hasRAD) {
		CaseeAdView.hasRAD = hasRAD;
	}

	private volatile static boolean hasRAD;

    /**
     * Removes the previous group and fades the whole view in: 300 ms on the first ad, 800 ms
     * afterwards. Clearing isShowingAd at the end lets the next showAd start a fetch.
     */
    private void fadeInNewAd(final AdViewGroup oldAvg, final AdViewGroup avg) {
        boolean isFirstRound = false;
        if (oldAvg != null) {
            this.removeView(oldAvg);
            isFirstRound = false;
        } else {
            isFirstRound = true;
        }

        avg.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);

        // for the first time, it looks better.
        // it looks better when using this configuration.
        if (isFirstRound) {
            alpha.setDuration(300);
        } else {
            alpha.setDuration(800);
        }
        alpha.setFillAfter(true);
        alpha.setInterpolator(new AccelerateInterpolator());
        alpha.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        alpha.startNow();
        // run the animation.
        startAnimation(alpha);

        Log.i(LOG_TAG, "display the ad successfully.");
        isShowingAd = false;
    }
	
    /**
     * The new group stays GONE while the whole view fades out over 800 ms. The swap is posted, so
     * children change only after the animation callback has returned.
     */
    private void fadeOutOldAd(final AdViewGroup oldAvg, final AdViewGroup avg) {
        avg.setVisibility(View.GONE);
        // this animation will run fixed time and stop.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(800);
        alpha.setFillAfter(true);
        alpha.setInterpolator(new AccelerateInterpolator());
        alpha.startNow();
        alpha.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        fadeInNewAd(oldAvg, avg);
                    }
                });
            }
        });
        startAnimation(alpha);
    }	
	
	/**
	 * return build ID
	 * @return
	 */
	static String getBuildID() {
		return Build.ID;
	}

	/**
	 * return build MODEL
	 * @return
	 */
	static String getModel() {
		return Build.MODEL;
	}

	static String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

    /**
	 * Show the ad on the device. 
	 * It starts a thread which fetches an ad from the ad server 
	 * and then displays it on the ui thread.
	 */
	private synchronized void showAd() {
        // Prevents overlapping fetches. The flag is cleared on fetch failure, on each early return
        // in swapAd, and in fadeInNewAd.
        if (isShowingAd) {
            return;
        }
        
        Log.d(LOG_TAG, "==================showAd()================");

        // Created before the visibility checks, so the first call, from the constructor, binds it
        // to the constructing thread's looper. Timer-thread calls reuse it to reach that thread.
        if (uiHandler == null) {
            uiHandler = new Handler();
        }

        if (!isShow) {
            Log.i(LOG_TAG, "View is not shown, skip show ad.");
            return;
        }

        if (this.getVisibility() != View.VISIBLE) {
            Log.i(LOG_TAG, "View is invisible, pass show ad.");
            return;
        }

        isShowingAd = true;
        ShowADHelper helper = new ShowADHelper();
        helper.start();
	}

	/**
	 * Initialize information: 
	 * -- site id. 	Only 32 chars string is valid. 
	 * -- test mode.
	 * -- interval to fetch an ad. 		Valid values: 30s - 15m.
	 */
	private void startShowAd() { 
		// Only warns. The sample id is still used.
		if (siteId != null && "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equalsIgnoreCase(siteId)) {
			Log.w(LOG_TAG, "You are using the sample site ID. Before release your application, please use a formal site id which you get from CASEE.");
		}
		
		isShow = true;
		
		Log.i(LOG_TAG, "start to show ad: siteid - " + siteId + 
				"; isTesting - " + isTesting + 
				"; interval - " + fetchAdInterval);
		
		// launch the location thread.
		if (locProvider == null) {
			locProvider = new LocationProvider(getContext());
			locProvider.start();
		}	
  
		// Created only when none exists, so repeated focus gains do not stack timers. stopTimer
		// nulls it so the next focus gain starts a fresh one. The immediate fetch comes from the
		// showAd call in the constructors.
		if (fetchAdInterval > 0 && timer == null && attached) {
			// set the auto fetching ad timer.
			// the first timed fetch runs after one interval.
			timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					// Runs on the Timer thread, not the UI thread.
					CaseeAdView.this.showAd();
				}}, fetchAdInterval, fetchAdInterval);
		}
	}

	private void swapAd(final AdViewGroup oldAvg, final AdViewGroup avg) {
        // Rechecked because the view state may have changed while the fetch ran. Each early return
        // clears isShowingAd, or no further fetch would start.
        if (!isShow) {
            // if the view is not visible, don't show the ad.
            Log.i(LOG_TAG, "View is not shown, skip swap ad.");
            if (oldAvg != null)
                this.removeView(oldAvg);
            this.isShowingAd = false;
            return;
        }

        if (this.getVisibility() != View.VISIBLE) {
            Log.i(LOG_TAG, "View is invisible, pass swap ad.");
            if (oldAvg != null)
                this.removeView(oldAvg);
            this.isShowingAd = false;
            return;
        }

        // The solid color sits behind the child while it fades.
        super.setBackgroundColor(backgroundColor);

        if (oldAvg != null) {
            fadeOutOldAd(oldAvg, avg);
        } else {
            fadeInNewAd(oldAvg, avg);
        }
    }

	/**
	 * Set the text hint size of an ad. 
	 */
	public void setTextFontSize(float px) {
        textSize = px;
        if (currentAdView != null)
            currentAdView.setTextFontSize(px);
    }

    /**
     * This is the long task. Wrap it in a thread.
     * 
     */
    class ShowADHelper extends Thread {

        @Override
        public void run() {
            // fetch ad.
            final Ad ad = AdFetcher.fetchAd(getContext(), CaseeAdView.this);
            if (ad == null) {
                CaseeAdView.this.isShowingAd = false;
                Log.i(LOG_TAG, "cannot fetch ad.");
                return;
            }
            Log.i(LOG_TAG, "fetch an ad successfully.");
            
            // do anything (fetch the picture) before the display of ui.
            // when show, should be simple.
            ad.getIcon();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    final AdViewGroup newAvg = new AdViewGroup(getContext(), ad);
                    newAvg.setTextColor(textColor);
                    newAvg.setTextFontSize(textFontSize);
                    newAvg.setBackgroundColor(backgroundColor);
                    // Added hidden. swapAd decides whether to fade out an old ad first.
                    newAvg.setVisibility(View.GONE);
                    
                    final AdViewGroup oldAvg = CaseeAdView.this.avg;
                    // Replaced before the swap, so setTextColor and setTextFontSize from now on
                    // reach the new group.
                    CaseeAdView.this.avg = newAvg;
                    
                    RelativeLayout.LayoutParams lp = new 
                        RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    lp.setMargins(0, 0, 0, 0);
                    CaseeAdView.this.addView(newAvg, lp);
                    
                    swapAd(oldAvg, newAvg);
               }
            });
        }
    }
}

package com.evranex.adsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the main class of the CASEE AD SDK API. 
 * 
 * <p>
 * This class is a {@link android.view.View} and can be added to the 
 * Android application by code or in the layout file.
 * <br>
 * If you add this view in code, you may register the configuration 
 * attributes directly. Pls refer to 
 * {@link CaseeAdView#CaseeAdView(Context, AttributeSet, int, String, boolean, int, int, int, float)}.
 * </p>
 * 
 *
 */
public class CaseeAdView extends RelativeLayout {

    static final String CASEE_SDK_VERSION = "1.1";
    static final String LOG_TAG = "CASEE-AD";
    static final int MAX_FETCH_INTERVAL = 15*60*1000;
    static final int MIN_FETCH_INTERVAL = 30*1000;
    static final String SDK_UA = "Android-CASEE-ADSDK";

    /**
     * Static, so shared by every instance. The last constructor to assign it wins.
     */
    private static boolean isTesting = false;
    /**
     * One provider per process, created and started by the first view that starts showing ads.
     */
    static LocationProvider locProvider;
    private static String siteId;
    private AdViewGroup avg;
    private int backgroundColor = Color.BLACK;
    private int fetchAdInteral;
    boolean isShow;
    boolean isShowingAd;
    private int textColor = Color.WHITE;
    private float textFontSize = 13f;

    private Timer timer;
    private Handler uiHandler;
	
	/**
	 * Construct a CaseeAdView instance.
	 * The configuration attributes are defined in xml file.
	 * 
	 * @param context - The Context the view is running in, through which it can access the current theme, resources, etc.
	 * 
	 */
	public CaseeAdView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Construct a CaseeAdView instance.
	 * The configuration attributes are registered in xml.
	 * 
	 * @param context - The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs - The attributes of the XML tag that is inflating the view.
	 */
	public CaseeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

	/**
	 * Construct a CaseeAdView instance by code.
	 * The configuration attributes are registered in the application metadata.
	 * 
	 * @param context - The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs - The attributes of the XML tag that is inflating the view.
	 */
	public CaseeAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Default of 60 s, kept when no refreshInterval attribute is given.
		fetchAdInteral = 60*1000;

        try {
            ApplicationInfo ai = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            String xmlns = "http://schemas.android.com/apk/res/" + context.getPackageName();

            // site id and test mode come from the application metadata.
            if (ai != null) {
                siteId = ai.metaData.getString("com.evranex.adsdk.siteId");
                isTesting = ai.metaData.getBoolean("com.evranex.adsdk.isTesting", false);
            }
            // Any exception in this block is logged and swallowed, so a bad site id or interval
            // does not fail inflation. Attributes after the failing check keep their defaults, and
            // ad showing still starts below.
            if (siteId == null || siteId.length() != 32) {
                throw new IllegalArgumentException("Site ID must be a string which contains 32 chars.");
            }			

            if (attrs != null) { 
                fetchAdInteral = attrs.getAttributeIntValue(xmlns, "refreshInterval", fetchAdInteral);
                if (fetchAdInteral < 30*1000 || fetchAdInteral > 15*60*1000) {
                    throw new IllegalArgumentException("Fetch interval must be between 30 secs and 15 mins.");
                }

                // get the text color attr
                textColor = attrs.getAttributeUnsignedIntValue(xmlns, "textColor", textColor);
                
                // get the background color attr
                backgroundColor = attrs.getAttributeUnsignedIntValue(xmlns, "backgroundColor", backgroundColor);
                
                // get the text size.
                textFontSize = attrs.getAttributeFloatValue(xmlns, "textFontSize", textFontSize);

                // Changes the size only when it is not positive. The default 13 is positive, so
                // only an explicit value of 0 or below takes effect.
                autoAdaptFontSize(context);
            }
        } catch (Exception e) {
            // all the exception should be caught.
            // catch this exception, prevent it from affecting other caller's work.
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        startShowAd();
        showAd();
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
        fetchAdInteral = 60*1000;

        // Unlike the XML constructor, this one throws to the caller on invalid arguments.
        if (siteId == null || siteId.length() != 32) {
            throw new IllegalArgumentException("Site ID must be a string which contains 32 chars.");
        }

        // Assigned before the interval check, so a bad interval still replaces the shared site id
        // and test flag.
        CaseeAdView.siteId = siteId;
        CaseeAdView.isTesting = isTesting;
        
        if (fetchInterval < 30*1000 || fetchInterval > 15*60*1000) {
            throw new IllegalArgumentException("Fetch interval must be between 30 secs and 15 mins.");
        }
        fetchAdInteral = fetchInterval;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        textFontSize = fontSize;
        
        autoAdaptFontSize(context);

        startShowAd();
        showAd();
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
        if (!(textFontSize > 0.0f)) {
            // a special text size should be assigned when the font size isn't assigned,
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            textFontSize = 13f;
            if (height == 800) {
                textFontSize = 16.5f;
            }
        }
    }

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

	/**
	 * return site id
	 * @return
	 */
	static String getSiteId() {
		return siteId;
	}

	static String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	static boolean isTesting() {
		return isTesting;
	}

    /**
	 * Show the ad on the device. 
	 * It starts a thread which fetches an ad from the ad server 
	 * and then displays it on the ui thread.
	 */
	private void showAd() {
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
				"; interval - " + fetchAdInteral);
		
		// launch the location thread.
		if (locProvider == null) {
			locProvider = new LocationProvider(getContext());
			locProvider.start();
		}	
  
		// Created only when none exists, so repeated focus gains do not stack timers. stopTimer
		// nulls it so the next focus gain starts a fresh one. The immediate fetch comes from the
		// showAd call in the constructors.
		if (fetchAdInteral > 0 && timer == null) {
			// set the auto fetching ad timer.
			// the first timed fetch runs after one interval.
			timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					// Runs on the Timer thread, not the UI thread.
					CaseeAdView.this.showAd();
				}}, fetchAdInteral, fetchAdInteral);
		}
	}

	private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
	
	private void swapAd(final AdViewGroup oldAvg, final AdViewGroup avg) {
        // Rechecked because the view state may have changed while the fetch ran. Each early return
        // clears isShowingAd, or no further fetch would start.
        if (!isShow) {
            // if the view is not visible, don't show the ad.
            Log.i(LOG_TAG, "View is not shown, skip swap ad.");
            this.isShowingAd = false;
            return;
        }

        if (this.getVisibility() != View.VISIBLE) {
            Log.i(LOG_TAG, "View is invisible, pass swap ad.");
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
     * Stop current ad view's activity.
     * 
     * That is to stop the timer.
     */
	@Override
	public void onDetachedFromWindow() {
        // Only the timer is stopped. The shared location thread and its updates continue.
        stopTimer();
	}

	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // let the ad view have standard size, not affected by the bounding box.
        int height = 48;
        // get the width.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, height);
    }
	
	/**
	 * Inform the view that it is shown. 
	 */
	public void onShown() {
        // Only sets the flag. The timer keeps running, and showAd returns early while the flag is
        // false.
        isShow = true;
    }

	/**
	 * Inform the view has no activity. 
	 */
	public void onUnshown() {
        isShow = false;
    }

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {  
            Log.i(LOG_TAG, "Adview got focus, start ...");
            startShowAd();
        } else {
            Log.i(LOG_TAG, "Adview lost focus, cancel timer.");
            stopTimer();
        }
    }

    /**
     * Set the background color
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(backgroundColor);
    }

	/**
	 * Set the text color of the ad. 
	 */
	public void setTextColor(int color) {
        textColor = color;
        if (avg != null) {
            avg.setTextColor(color);
        }
    }

	/**
	 * Set the text hint size of an ad. 
	 */
	public void setTextFontSize(float px) {
        textFontSize = px;
        if (avg != null)
            avg.setTextFontSize(px);
    }

    /**
     * When the visibility state is set. If it is changed to VISIBLE and no ad is shown yet, show the ad.
     */
    @Override
    public void setVisibility(int visibility) {
        // Acts only on a real change. The background is transparent while GONE or before the first
        // ad. Becoming VISIBLE with no ad yet triggers a fetch.
        if (visibility != super.getVisibility()) {
            // when it is gone or has no ad, set the background color as Transparent.
            if (visibility == View.GONE || avg == null) {
                super.setBackgroundColor(Color.TRANSPARENT);
            } else {
                super.setBackgroundColor(backgroundColor);
            }

            if (avg != null) {
                avg.setVisibility(visibility);
            }

            super.setVisibility(visibility);
            if (visibility == View.VISIBLE && avg == null) {
                showAd();
            }
        }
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
                    
                    final AdViewGroup oldAvg;
                    oldAvg = CaseeAdView.this.avg;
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

/*
 * Builds a clickable banner for one Ad: a square icon on the left, the ad text to its right, and a
 * small caption pinned to the bottom-right corner. The constructor stores the ad and context and
 * then builds the three child views, so the text color and size in effect at that moment are what
 * the children start with. The setters can restyle the children afterwards. The background is
 * painted only when the view gets a non-zero size: a bitmap with a fade into backgroundColor over
 * the top half and a solid fill below.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The Ad image is consisted of 3 views: 
 * image view, text view, casee text view. 
 * It is a ViewGroup.
 *
 */
class AdViewGroup extends RelativeLayout {
	
    /**
     * Static Typeface and size constants shared by every instance; the caption gets its own
     * smaller size and never follows setTextFontSize.
     */
    static final Typeface AD_TEXT_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); 
    static final float CASEE_TEXT_FONT_SIZE = 9.5f;
    static final Typeface CASEE_TEXT_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    /**
     * The three view ids only need to be distinct within this group, because RIGHT_OF in init
     * refers to the icon by its id.
     */
    static final int CASEE_TEXT_VIEW_ID = 3;
    private static final int GRADIENT_BACKGROUND_COLOR = Color.WHITE;
    private static final double GRADIENT_STOP = 0.5;
    private static final int GRADIENT_TOP_ALPHA = 127;
    
    /**
	 * the id of the icon view. 
	 */
	static final int ICON_VIEW_ID = 1;
	
	/**
	 * the id of the text view. 
	 */
	static final int TEXT_VIEW_ID = 2;
	
    /**
     * Field initializers run after super() and before init(), so the default color and size here
     * are already set when the children are built.
     */
    Ad ad;
	int backgroundColor;
	TextView caseeView;
	Context context;
	private BitmapDrawable defaultBackground;
	ImageView iconView;
	
	int textColor = Color.WHITE;
	float textFontSize = 13f;
	TextView textView;
	
	/**
	 * Construct an AdViewGroup object.
	 * 
	 * @param context
	 * @param ad
	 */
	public AdViewGroup(Context context, Ad ad) {
		super(context, null, 0);
		
		this.ad = ad;
		this.context = context;
		init();
	}

	/**
	 * Paints beginColor over the whole rect first, so the half-transparent top of the gradient
	 * blends with it rather than with whatever lies underneath.
	 */
	private static void drawBackground(Canvas canvas, Rect r, int beginColor, 
			int stopColor) {
		// 1. draw white background
		Paint paint = new Paint();
		paint.setColor(beginColor);
		paint.setAntiAlias(true);
		canvas.drawRect(r, paint);

		// 2. draw the gradient background
		int gradientTopColor = Color.argb(GRADIENT_TOP_ALPHA, Color.red(stopColor),
				Color.green(stopColor), Color.blue(stopColor));
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] {gradientTopColor, stopColor});
		// For a 48 px tall rect starting at 0, stopY = 0 + (int)(48 * 0.5) = 24: rows 0–24 get the
		// gradient and rows 24–48 the solid fill.
		int stopY = r.top + (int) (r.height() * GRADIENT_STOP);
		gd.setBounds(r.left, r.top, r.right, stopY);
		gd.draw(canvas);
		 
		// 3. fill the rest part
		Rect rectangle = new Rect(r.left, stopY, r.right, r.bottom);
		paint = new Paint();
		paint.setColor(stopColor);
		canvas.drawRect(rectangle, paint);
		
	}
    
	private BitmapDrawable generateBackgroundDrawable(Rect r, int beginColor, 
			int stopColor) {
		return generateBackgroundDrawable(r, beginColor, stopColor, false);
	}
	
	/**
	 * Renders into a bitmap of r's size and returns null if anything is thrown, including an
	 * out-of-memory error, so callers must accept a null drawable.
	 */
	private BitmapDrawable generateBackgroundDrawable(Rect r, int beginColor, 
			int stopColor, boolean hasStroke) {
		
		try {
		    Bitmap bm = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			
			drawBackground(canvas, r, beginColor, stopColor);
			
			return new BitmapDrawable(bm);
		} catch (Throwable t) {
			return null;
		}
	}
	
	private void init() {
		// With no ad the group stays empty and not clickable; no children are created, so the
		// setters' null checks matter.
		if (this.ad == null) {
			return;
		}
		
		setClickable(true);
		setFocusable(true);
		
	    OnClickListener adClickListener = new AdClickListener(context, ad);
        setOnClickListener(adClickListener);

        // first view: icon view.
        Drawable iconDrawable = ad.getIcon();

        iconView = new ImageView(context);
        iconView.setImageDrawable(iconDrawable);

        // total height 48, icon height 38.
        int iconSize = 38;
        // Fixed pixel sizes: a 38 px icon plus 5 px top and bottom margins fills a 48 px tall
        // banner.
        LayoutParams lpIcon = new LayoutParams(iconSize, iconSize);
        lpIcon.setMargins(5, 5, 0, 5);
        iconView.setLayoutParams(lpIcon);
        iconView.setId(ICON_VIEW_ID);

        addView(iconView);
       
        // second view: text view
        textView = new TextView(context);
        textView.setText(ad.getText());
        textView.setId(TEXT_VIEW_ID);
        textView.setTextSize(textFontSize);
        textView.setTextColor(textColor);
        textView.setTypeface(AD_TEXT_TYPEFACE);

        LayoutParams lpText = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        lpText.setMargins(5, 5, 5, 5);
        // Placing the text right of the icon depends on ICON_VIEW_ID having been set on iconView
        // before this rule is resolved at layout.
        lpText.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
        textView.setLayoutParams(lpText);

        addView(textView);

        // casee view.
        caseeView = new TextView(context);
        caseeView.setGravity(Gravity.RIGHT);
        caseeView.setText(ad.getCaseeText());
        caseeView.setId(CASEE_TEXT_VIEW_ID);

        LayoutParams lpCasee = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpCasee.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpCasee.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpCasee.setMargins(0, 0, 5, 5);
        caseeView.setLayoutParams(lpCasee);

        caseeView.setTextSize(CASEE_TEXT_FONT_SIZE);
        caseeView.setTextColor(textColor);
        addView(caseeView);
	}
	
	public int getBackgroundColor() {
        return backgroundColor;
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	Log.i("AdViewGroup", "onSizeChanged");

		super.onSizeChanged(w, h, oldw, oldh);
		
		// A zero width or height would make Bitmap.createBitmap throw, so the background is left
		// unchanged until a real size arrives.
		if (w == 0 || h == 0) {
			return;
		}
		
		defaultBackground = generateBackgroundDrawable(new Rect(0, 0, w, h), 
				GRADIENT_BACKGROUND_COLOR, backgroundColor);
		
		setBackgroundDrawable(defaultBackground);
    }
	
	/**
	 * Only stores the color and skips the superclass; it takes effect the next time onSizeChanged
	 * regenerates the bitmap, so it should be called before the view is laid out.
	 */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setTextColor(int color) {
		textColor = color;
		if (textView != null) {
			textView.setTextColor(color);
		}
		if (caseeView != null) {
			caseeView.setTextColor(color);
		}
	}

	/**
	 * Changes only the main text; the caption keeps CASEE_TEXT_FONT_SIZE.
	 */
	public void setTextFontSize(float fontSize) {
		textFontSize = fontSize;
		if (textView != null) {
			textView.setTextSize(fontSize);
		}
	}
	
}

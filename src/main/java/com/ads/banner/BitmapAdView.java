package com.ads.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

/**
 * 
 * A View that shows an ad bitmap downloaded for the current screen orientation.
 * For splash screen ads it also downloads a preloading bitmap.
 */
@SuppressLint("ViewConstructor")
public class BitmapAdView extends View {

	/**
	 * Creates an ad view using images from remote locations (urls). 
	 * The image matching the current orientation is downloaded.
	 * @param context Activity context.
	 * @param urlPortraitImage Remote link of the portrait image.
	 * @param urlLandscapeImage Remote link of the landscape image. 
	 * @param urlPreloadingLandscapeImage Remote link of the landscape preloading image.
	 * @param urlPreloadingPortraitImage Remote link of the portrait preloading image.
	 * @param splashScreen 1 also downloads the preloading image.
	 * @param debug True enables logging.
	 */
 	public BitmapAdView(Context context,
			String urlPortraitImage,String urlLandscapeImage
			, String urlPreloadingLandscapeImage,String urlPreloadingPortraitImage, int splashScreen,boolean debug) {
		super(context);
		this.debug = debug;
		// Must be set before loadBitmap, because the landscape branch casts context to Activity.
		this.context = context;
		loadBitmap(urlPortraitImage, urlLandscapeImage,debug);
		
		// Only the value 1 fetches the preloading bitmap. AdLoader passes ad.getLandingHtml()
		// here.
		if(splashScreen == 1 ){
			loadPreloadingBitmap(urlPreloadingPortraitImage,urlPreloadingLandscapeImage,debug);
		}
	}
	
	private Context context;
	private Bitmap bitmap;
	private Bitmap preloadingBitmap;
	private boolean debug=false;
	
	
	/**
	 * The bitmap's pixel size is the desired size and resolveSize clamps it to the spec. For
	 * example, a 320x50 bitmap under AT_MOST 300 wide measures 300x50, and under EXACTLY 480 it
	 * measures 480.
	 */
	private void measureBitmap(int widthMeasureSpec, int heightMeasureSpec){
		if(bitmap != null){
			
			int measuredWidth = resolveSize(bitmap.getWidth(), widthMeasureSpec);
	        int measuredHeight = resolveSize(bitmap.getHeight(), heightMeasureSpec);
	        
	        this.setMeasuredDimension(measuredWidth, measuredHeight);
	        if(debug)Log.i("Bannerly","Measured width: "+bitmap.getWidth()+" height:"+bitmap.getHeight());
		}else{
			if(debug)Log.e("Bannerly","Bitmap is null not measuring");
			// With no bitmap the view asks for 1x1, so under AT_MOST or UNSPECIFIED it takes
			// almost no space.
			int measuredWidth = resolveSize(1, widthMeasureSpec);
	        int measuredHeight = resolveSize(1, heightMeasureSpec);
	        this.setMeasuredDimension(measuredWidth, measuredHeight);
		}
    }
	
	private void drawBitmap(Canvas canvas){
		Paint paint = new Paint();
	    // Drawn unscaled at the top-left corner. A measured size smaller than the bitmap clips it.
	    if(bitmap != null)canvas.drawBitmap(bitmap, 0,0, paint);
	}
	
	private void loadBitmap(String portraitUrl, String landscapeUrl, boolean debug) {
		
		if(debug)Log.i("Bannerly ", "Bitmap download from urls: "
				+ "\n portrait: "+portraitUrl 
				+ " \n landscape: "+landscapeUrl);

		int orientation = this.getResources().getConfiguration().orientation;
		
		// Any orientation other than landscape, undefined included, uses the portrait URL. Only
		// this branch posts an invalidate to the UI thread, so the context must be an Activity
		// here.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			bitmap = AdFetcher.downloadBitmap(landscapeUrl, debug);
		
			((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					invalidate();
					
				}
			});
			
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			bitmap = AdFetcher.downloadBitmap(portraitUrl, debug);
		} else {
				bitmap = AdFetcher.downloadBitmap(portraitUrl, debug);
		}
	}
	
	private void loadPreloadingBitmap(String portraitUrl, String landscapeUrl, boolean debug) {
		
		int orientation = this.getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setPreloadingBitmap(AdFetcher.downloadBitmap(landscapeUrl, debug));
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setPreloadingBitmap(AdFetcher.downloadBitmap(portraitUrl, debug));
		} else {
			setPreloadingBitmap(AdFetcher.downloadBitmap(portraitUrl, debug));
		}
	}
	public Bitmap getPreloadingBitmap() {
		return preloadingBitmap;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Only the main bitmap is recycled. After this, onDraw draws nothing and onMeasure falls
		// back to 1x1, because the bitmap is not fetched again.
		if (bitmap != null) {
	 		bitmap.recycle();
		 	bitmap = null;
		}
		 
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 if(bitmap != null)
			 drawBitmap(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Called after super so that its setMeasuredDimension is the last one and wins.
		measureBitmap(widthMeasureSpec,heightMeasureSpec);
	}

	public void setPreloadingBitmap(Bitmap preloadingBitmap) {
		this.preloadingBitmap = preloadingBitmap;
	}
}

package com.ads.banner;

/**
 * Holds the options that control how an ad is requested, logged and shown.
 */
public class AdSettings {

	/**
	 * Every option comes only from these arguments. The false initialisers on the fields run
	 * before this body, so they are always overwritten. adId and adSize are stored as given, null
	 * included.
	 */
	public AdSettings(String adId, BannerSize adSize,
			boolean logging, boolean reload, boolean debug, boolean testMode) {
		this.adId = adId;
		this.logging = logging;
		this.autoReload = reload;
		this.adSize = adSize;
		this.debug = debug;
		this.testMode = testMode;
	}
	
	private String adId;
	private boolean logging = false;
	private boolean autoReload = false;
	private boolean debug = false;
	private boolean testMode= false;

	private BannerSize adSize;

	/**
	 * Gets the ID of this banner.
	 */
	public String getAdId() {
		return adId;
	}

	/**
	 * Gets the logging option of this banner.
	 */
	public boolean getLogging() {
		return this.logging;
	}
	
	/**
	 * Gets the auto-reload option of this banner.
	 */
	public boolean getAutoReload() {
		return this.autoReload;
	}
	
	

	/**
	 * Gets the size of this banner.
	 */
	public BannerSize getAdSize() {
		return adSize;
	}
	
	
	/**
	 * AdLoader gates all of its own logging on this value.
	 */
	public boolean getDebug(){
		return this.debug;
	}
	
	public boolean getTestMode(){
		return this.testMode;
	}
}

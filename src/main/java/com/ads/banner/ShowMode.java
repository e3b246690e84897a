package com.ads.banner;

/**
 * 
 * This Enum is used to choose how an ad is shown: with the default settings,
 * in an external browser, inside the app or in a browser inside the app.
 * 
 */
public enum ShowMode {
 
	/**
	 * -1 defers to the ad's own value: AdLoader compares getLandingHtml() with 3, the value of
	 * SHOW_INSIDE_APP_BROWSER.
	 */
	SHOW_DEFAULT(-1),
	SHOW_IN_EXTERNAL_BROWSER(0),
	SHOW_INSIDE_APP(1),
	SHOW_INSIDE_APP_BROWSER(3);
	
	
	/**
	 * 
	 * @param id The numeric value of this mode.
	 */
	ShowMode(int id){
		this.value=id;
	}
	
	private int value;
	
	/**
	 * Gets the value of this Enum.
	 */
	public int getValue(){
		return this.value;
	}	
}

package com.dalvavel.ads.splash;

/**
 * 
 * 
 *         This Enum contains the errors that may appear during the
 *         download of an ad. These errors can be intercepted with a
 *         <b>PreloadedAdListener</b> class.
 * 
 */
public enum AdError {
	/**
	 * The phone is not connected to the internet.
	 */
	NO_INTERNET_CONNECTION,
	/**
	 * The PreloadedAdListener in AdLoader ignores the error passed to onPreloadFailed, so no value
	 * here changes its behaviour.
	 */
	SERVER_ANSWER_IS_INCORRECT,
	/**
	 * The server's answer was received but some of its content is
	 * malformed.
	 */
	RECEIVED_DATA_IS_INCORRECT,
	/**
	 * Some visual component of the ad could not be created.
	 */
	ERROR_CREATING_VISUAL_AD;

}

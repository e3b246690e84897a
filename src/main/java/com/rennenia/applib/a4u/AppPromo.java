/*
 * Holds one promoted app for display. The no-argument form is a placeholder; each full constructor
 * clears that flag and sets the text fields plus either a rank or a picture.
 */
package com.rennenia.applib.a4u;

import android.graphics.Bitmap;

public class AppPromo {
	public String title;
	public String description;
	public String url;
	public int rank;
	public Bitmap picture;
	public boolean placeholder = true;
	
	public AppPromo() {}
	
	public AppPromo(String title, String description, String url, int rank) {
		placeholder = false;
		this.title = title;
		this.description = description;
		this.url = url;
		this.rank = rank;
	}
	
	public AppPromo(String title, String description, String url, Bitmap picture) {
		placeholder = false;
		this.title = title;
		this.description = description;
		this.url = url;
		this.picture = picture;
	}
	
	public String getPackageName() {
		String result = title;
		try {
			int pos = url.indexOf("?id=");
			if (pos > 0) {
				result = url.substring(pos + 4);
			}
			
		} catch (Exception ex) {
			// fall back to the title
		}
		return result;
	}
}

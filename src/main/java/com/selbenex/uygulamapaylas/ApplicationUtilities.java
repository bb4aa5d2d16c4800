/*
 * Sets the app to non-PRO at startup and loads a shared font.
 */
package com.selbenex.uygulamapaylas;

import android.graphics.Typeface;

import com.valbeto.MyApplicationUtilities;
import com.valbeto.TypeFace.TypeFaceHelper;

public class ApplicationUtilities extends MyApplicationUtilities {

	private static Typeface font;
	
	/**
	 * Returns the default typeface until onCreate has loaded the font.
	 */
	public static Typeface getFont()
	{
		if (font != null)
			return font;
		else
			return Typeface.DEFAULT;
	}
	
	public void setIsPRO(boolean pro)
	{
		super.setIsPRO(pro);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		setIsPRO(false);
	
		font = TypeFaceHelper.get(this, "Lato-Medium.ttf");
	}

}

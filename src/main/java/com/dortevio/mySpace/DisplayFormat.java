/*
 * Converts a dimension resource to whole pixels for the current display's density.
 */
package com.dortevio.mySpace;

import android.content.Context;

public class DisplayFormat {
	/** The dimension resource in pixels for this display. */
	public static int dimenToInt(Context context, int dimenId) {
		return context.getResources().getDimensionPixelSize(dimenId);
	}
}

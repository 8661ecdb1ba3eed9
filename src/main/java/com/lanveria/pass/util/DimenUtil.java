/*
 * Converts dp to whole pixels with the display density captured by init; before init runs, one dp
 * is one pixel.
 */
package com.lanveria.pass.util;

import android.content.Context;

public class DimenUtil
{
	private static float density = 1f;

	public static void init(Context context)
	{
		density = context.getResources().getDisplayMetrics().density;
	}

	public static int dip2px(float dp)
	{
		return Math.round(dp * density);
	}
}

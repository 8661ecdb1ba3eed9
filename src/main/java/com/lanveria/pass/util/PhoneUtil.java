/*
 * Reads the device's own line number from the telephony service and always returns a string, with
 * an empty one standing for no service, no number or no permission.
 */
package com.lanveria.pass.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtil
{
	/**
	 * The lint suppression only silences build warnings; a missing permission at run time is
	 * handled by the SecurityException catch below.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getPhoneNumber(Context context)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			return number == null ? "" : number;
		}
		catch(SecurityException e)
		{
			return "";
		}
	}
}

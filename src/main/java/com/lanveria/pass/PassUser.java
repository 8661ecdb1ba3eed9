/*
 * Holds the signed-in account as one shared, lazily created instance. parse resets it and fills it
 * from the page's JSON, and the activity's package-private setters restore it from stored
 * preferences. isLogined is the flag callers check before reading the other fields.
 */
package com.lanveria.pass;

import android.text.TextUtils;

import org.json.JSONObject;

public class PassUser
{
	private long bid;
	private String phone;
	private String email;
	private String country;
	private String province;
	private String city;
	private String type;
	private String avatar;
	private int gender;
	private int code;
	private String sig;
	private boolean isLogined;
	private static PassUser mPassUser;

	private PassUser()
	{

	}

	/**
	 * Creates the instance on first use; every later call, including those inside parse, returns
	 * the same object.
	 */
	public static PassUser getInstance()
	{
		if(mPassUser == null)
		{
			mPassUser = new PassUser();
		}

		return mPassUser;
	}

	public long getBid()
	{
		return bid;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getEmail()
	{
		return email;
	}

	public String getCountry()
	{
		return country;
	}

	public String getProvince()
	{
		return province;
	}

	public String getCity()
	{
		return city;
	}

	public String getType()
	{
		return type;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public int getGender()
	{
		return gender;
	}

	public int getCode()
	{
		return code;
	}

	public boolean isLogined()
	{
		return isLogined;
	}

	public String getSig()
	{
		return sig;
	}

	void setBid(long bid)
	{
		this.bid = bid;
	}

	void setPhone(String phone)
	{
		this.phone = phone;
	}

	void setEmail(String email)
	{
		this.email = email;
	}

	void setType(String type)
	{
		this.type = type;
	}

	public void setLogined(boolean isLogined)
	{
		this.isLogined = isLogined;
	}

	public void clear()
	{
		isLogined = false;
		bid = 0L;
		phone = null;
		email = null;
		gender = 0;
		country = null;
		province = null;
		city = null;
		type = null;
		avatar = null;
		code = 0;
		sig = null;
	}

	public static PassUser parse(String data)
	{
		PassUser passUser = PassUser.getInstance();

		passUser.clear();

		// An empty or null string leaves the user cleared and signed out.
		if(TextUtils.isEmpty(data))
		{
			return passUser;
		}

		try
		{
			// Missing keys read as 0 or an empty string rather than failing, so any valid JSON
			// object, even {}, yields a signed-in user.
			JSONObject userJson = new JSONObject(data);

			passUser.bid = userJson.optLong("bid");
			passUser.phone = userJson.optString("phone");
			passUser.email = userJson.optString("email");
			passUser.gender = userJson.optInt("gender");
			passUser.country = userJson.optString("country");
			passUser.province = userJson.optString("province");
			passUser.city = userJson.optString("city");
			passUser.type = userJson.optString("type");
			passUser.avatar = userJson.optString("avatar");
			passUser.code = userJson.optInt("code");
			passUser.sig = userJson.optString("sig");

			passUser.isLogined = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Malformed JSON resets every field, so no partly filled user is left signed in.
			passUser.clear();
		}

		return passUser;
	}
}

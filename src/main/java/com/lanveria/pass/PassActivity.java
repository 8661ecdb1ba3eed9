/*
 * Hosts a sign-in web page inside a full-screen WebView and exchanges data with it through a
 * JavaScript bridge. onCreate reads the app's settings from the manifest, then from intent extras,
 * builds the page address and loads it. On the first finished load the page is told to call back
 * for its start-up data. Later bridge calls sign the page's requests, store the signed-in account
 * in private preferences and close the screen. The result code tells the caller whether a user is
 * signed in, was cancelled or chose guest.
 */
package com.lanveria.pass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import com.lanveria.pass.security.Security;
import com.lanveria.pass.util.DimenUtil;
import com.lanveria.pass.util.PhoneUtil;

import org.json.JSONObject;

public class PassActivity extends Activity
{
	public static final String CHANGE_ACCOUNT = "change_pass_account";
	public static final String REGISTER = "register";
	//支持自定义语言（例如app多语言）
	public static final String LANGUAGE = "language";
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	/**
	 * The next five fields come from manifest meta-data in parseMetaData; appLanguage may then be
	 * replaced by the intent extra.
	 */
	private long appkey;
	private String appSecret;
	private String appname;
	private String applogo;
	private boolean isChangePassAccount;
	private boolean isRegister;
	private String appLanguage;
	/**
	 * Private preferences that keep the last signed-in account across launches; written by
	 * parseUserInfo and read by getInitData and close.
	 */
	private SharedPreferences spf;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DimenUtil.init(this);

		spf = getSharedPreferences("lanveria_pass_sdk", Context.MODE_PRIVATE);

		// This must run before the intent extras are read, so that a non-empty language extra
		// overrides the manifest language rather than being overwritten by it.
		parseMetaData(this);

		isChangePassAccount = getIntent().getBooleanExtra(CHANGE_ACCOUNT, false);
		isRegister = getIntent().getBooleanExtra(REGISTER, false);
		String language = getIntent().getStringExtra(LANGUAGE);
		if(!TextUtils.isEmpty(language))
		{
			appLanguage = language;
		}

		mWebView = new WebView(this);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDatabasePath("/data/data/" + getApplication().getPackageName() + "/app_database/");
		mWebView.getSettings().setDomStorageEnabled(true);

		mWebView.addJavascriptInterface(new JS(), "AndroidDataProxy");

		mWebView.setWebViewClient(new WebViewClient()
		{
			// Set after the first onPageFinished, so the bridge init call and hiding the spinner
			// happen once even when the page finishes loading again.
			private boolean loadFinished;
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// only the passport pages may reach the bridge
				return !"id.passport.example".equals(Uri.parse(url).getHost());
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				if(!loadFinished)
				{
					// mProgressBar is assigned later in onCreate, but this callback only runs
					// after onCreate has returned, so the field is set by then.
					mWebView.loadUrl("javascript:AndroidDataProxy._dataInit();");
					mProgressBar.setVisibility(View.GONE);
				}
				loadFinished = true;
			}
		});

		// Tenths of a second since the epoch, which makes each load address distinct; for example,
		// 12,345 ms gives t=123.
		long time = System.currentTimeMillis() / 100;
		String url = "https://id.passport.example/h5/";
		if(!TextUtils.isEmpty(appLanguage))
		{
			url += appLanguage + "/";
		}
		url += "?t=" + time;
		if(isRegister)
		{
			url += "#!/selRegType";
		}

		mWebView.loadUrl(url);

		mProgressBar = new ProgressBar(this);
		LayoutParams lp = new LayoutParams(DimenUtil.dip2px(60), DimenUtil.dip2px(60));
		lp.gravity = Gravity.CENTER;
		mProgressBar.setLayoutParams(lp);

		FrameLayout rootView = new FrameLayout(this);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		rootView.addView(mWebView);
		rootView.addView(mProgressBar);

		setContentView(rootView);
	}

	private void parseMetaData(Context ctx)
	{
		try
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

			// Missing appkey, appname, applogo or appsecret throws IllegalArgumentException; a
			// non-numeric appkey throws NumberFormatException from Long.valueOf.
			Object key = ai.metaData.get("appkey");
			Object name = ai.metaData.get("appname");
			Object logo = ai.metaData.get("applogo");
			Object secret = ai.metaData.get("appsecret");
			Object language = ai.metaData.get("language");

			if(null == key || null == name || null == logo || null == secret)
			{
				throw new IllegalArgumentException("appkey, secret, appname and applogo must set in manifest.xml"); 
			}
			
			appkey = Long.valueOf(key.toString());
			appname = name.toString();
			applogo = logo.toString();
			appSecret = secret.toString();
			// language is optional
			appLanguage = language == null ? null : language.toString();
		}
		catch(NameNotFoundException e)
		{
			// If the package is not found, the error is only logged and all settings keep their
			// defaults.
			e.printStackTrace();
		}
	}

	class JS
	{
		@JavascriptInterface
		public String getInitData()
		{
			try
			{
				// A change-account launch always reports signed-out, so the page shows a fresh
				// login even if an account is stored.
				int isLogin = isChangePassAccount ? 0 : spf.getInt("isLogin", 0); // 未登录
				JSONObject userinfo = new JSONObject();
				if(isLogin == 1)
				{
					userinfo.put("bid", spf.getLong("bid", 0L));
					userinfo.put("email", spf.getString("email", ""));
					userinfo.put("phone", spf.getString("phone", ""));
					userinfo.put("type", spf.getString("type", ""));
				}

				JSONObject appinfo = new JSONObject();
				appinfo.put("appkey", appkey);
				appinfo.put("appname", appname);
				appinfo.put("applogo", applogo); //LOGO地址

				String phoneNumber = PhoneUtil.getPhoneNumber(PassActivity.this);

				JSONObject result = new JSONObject();
				result.put("isLogin", isLogin);
				if(!TextUtils.isEmpty(phoneNumber))
				{
					result.put("phone", phoneNumber);
				}
				result.put("userinfo", userinfo);
				result.put("appinfo", appinfo);

				// Returns JSON with isLogin, an optional device phone, userinfo (empty unless
				// isLogin is 1) and appinfo; any failure returns an empty string.
				return result.toString();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return "";
			}
		}

		private String getSig(String str)
		{
			// Hashes the input, appends the app secret, then hashes again, so the page gets a
			// signature without ever seeing the secret.
			return Security.md5(Security.md5(str) + appSecret);
		}

		@JavascriptInterface
		public String getData(String args)
		{
			try
			{
				JSONObject retData = new JSONObject();

				JSONObject request = new JSONObject(args);

				// optString gives an empty string when act is absent, which falls through to the
				// act-not-found reply.
				String act = request.optString("act");

				// ret is 1 for a handled act and 0 for an unknown act or an error.
				int ret = 1;
				if(act.equals("getSig"))
				{
					String params = request.optString("params");

					retData.put("data", getSig(params));
				}
				else if(act.equals("checkApps"))
				{
					retData.put("data", "");
				}
				else
				{
					ret = 0;
					retData.put("data", "act not found!");
				}

				retData.put("ret", ret);

				return retData.toString();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return "{ \"ret\" : 0 , \"data\" :  \"System Error!\" }";
			}
		}

		@JavascriptInterface
		public String setData(String args)
		{
			try
			{
				JSONObject retData = new JSONObject();
				retData.put("data", "");

				JSONObject request = new JSONObject(args);

				String act = request.optString("act");

				int ret = 1;

				if(act.equals("close"))
				{
					close();
				}
				else if(act.equals("clearCache"))
				{
					// Bridge methods run off the main thread, so the WebView call is posted to the
					// UI thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mWebView.clearCache(true);
						}
					});
				}
				else if(act.equals("guest"))
				{
					guest();
				}
				else if(act.equals("userinfo"))
				{
					String params = request.optString("params");
					// Replaces the shared PassUser with the page's data and persists it only if
					// parsing marked it signed in.
					parseUserInfo(params);
				}
				else
				{
					ret = 0;
					retData.put("data", "act not found!");
				}

				retData.put("ret", ret);

				return retData.toString();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return "{ \"ret\" : 0 , \"data\" :  \"System Error!\" }";
			}
		}
	}

	private void parseUserInfo(String data)
	{
		PassUser passUser = PassUser.parse(data);

		// A failed or empty parse leaves the preferences untouched, so a previously stored account
		// remains.
		if(passUser.isLogined())
		{
			Editor editor = spf.edit();
			editor.putInt("isLogin", 1);
			editor.putLong("bid", passUser.getBid());
			editor.putString("email", passUser.getEmail());
			editor.putString("phone", passUser.getPhone());
			editor.putString("type", passUser.getType());
			// commit writes synchronously, so the stored account is on disk before the page can
			// ask to close.
			editor.commit();
		}
	}

	private void close()
	{
		PassUser passUser = PassUser.getInstance();

		// If the page closed without a fresh login, the stored account is restored into the shared
		// PassUser, except on a change-account launch.
		if(!passUser.isLogined() && !isChangePassAccount)
		{
			int isLogin = spf.getInt("isLogin", 0);

			if(isLogin == 1)
			{
				passUser.setBid(spf.getLong("bid", 0L));
				passUser.setEmail(spf.getString("email", ""));
				passUser.setPhone(spf.getString("phone", ""));
				passUser.setType(spf.getString("type", ""));
				passUser.setLogined(true);
			}
		}

		if(passUser.isLogined())
		{
			setResult(RESULT_OK);
		}
		else
		{
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	private void guest()
	{
		PassUser.getInstance().setLogined(false);
		// RESULT_FIRST_USER lets the caller tell a guest choice apart from a cancelled sign-in.
		setResult(Activity.RESULT_FIRST_USER);
		finish();
	}
}

/*
 * Robolectric tests of PassActivity, a full-screen web sign-in page that talks to the app through
 * a JavaScript bridge registered as AndroidDataProxy. Each test builds the activity with open(),
 * finds the WebView and progress bar as the first two children of the root FrameLayout, and calls
 * the bridge's getInitData, getData and setData directly with JSON act messages. PassUser is a
 * shared singleton cleared before every test, yet a user signed in through setData is still
 * reported by later activities, which storeUser relies on to act like a fresh process.
 */
package com.lanveria.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PassActivityTest
{
	/**
	 * Every loaded page URL starts with this base; a language adds one path segment before the t
	 * query.
	 */
	private static final String PAGE = "https://id.passport.example/h5/";
	/**
	 * Expected appinfo JSON as getInitData writes it, including escaped slashes, so it must match
	 * the manifest meta-data character for character.
	 */
	private static final String APP = "{\"appkey\":10001,\"appname\":\"Sample App\",\"applogo\":\"https:\\/\\/example.com\\/logo.png\"}";
	/**
	 * params is a quoted JSON string rather than a nested object; its city key is dropped from
	 * getInitData's userinfo but still reaches PassUser.
	 */
	private static final String SIGN_IN = "{\"act\":\"userinfo\",\"params\":"
			+ JSONObject.quote("{\"bid\":42,\"email\":\"a@b.c\",\"phone\":\"123\",\"type\":\"email\",\"city\":\"Rome\"}") + "}";

	@Before
	public void newProcess()
	{
		// Without this, a user signed in by one test would stay in memory for the next.
		PassUser.getInstance().clear();
	}

	private static Intent intent()
	{
		return new Intent(RuntimeEnvironment.getApplication(), PassActivity.class);
	}

	private static PassActivity open(Intent intent)
	{
		return Robolectric.buildActivity(PassActivity.class, intent).setup().get();
	}

	private static PassActivity open()
	{
		return open(intent());
	}

	private static FrameLayout root(Activity activity)
	{
		// The content frame's first child is the FrameLayout the activity sets as its view.
		return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static WebView webView(Activity activity)
	{
		return (WebView) root(activity).getChildAt(0);
	}

	private static PassActivity.JS bridge(Activity activity)
	{
		return (PassActivity.JS) shadowOf(webView(activity)).getJavascriptInterface("AndroidDataProxy");
	}

	private static Bundle metaData()
	{
		// Edits to this bundle change the meta-data the activity reads when it is created, and
		// they last beyond one open, so tests that change it must restore it.
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.lanveria.pass").applicationInfo.metaData;
	}

	private static String act(String act)
	{
		return "{\"act\":\"" + act + "\"}";
	}

	/** Signs SIGN_IN's user in through the page, then forgets it in memory as a new process would. */
	private void storeUser()
	{
		bridge(open()).setData(SIGN_IN);
		PassUser.getInstance().clear();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void opensFullScreenPageWithProgressBarAndInitsDataOnce()
	{
		// With xhdpi density 2, the 120-pixel bar checked below equals 60 dp.
		PassActivity activity = open();
		WebView web = webView(activity);
		View bar = root(activity).getChildAt(1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url.matches("https://id\\.passport\\.example/h5/\\?t=\\d+"));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
		assertEquals(120, lp.width);
		assertEquals(120, lp.height);
		assertEquals(Gravity.CENTER, lp.gravity);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The first page finish hides the bar and injects a javascript: URL that calls the
		// bridge's _dataInit.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals("javascript:AndroidDataProxy._dataInit();", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, bar.getVisibility());

		// A second finish loads nothing new, which shows the init call is sent only once.
		web.loadUrl(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// Routes on the sign-in host stay in the WebView, while any other host returns true and is
		// not loaded there.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "#!/login"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/h5/"));
	}

	@Test
	public void registerOpensRegistration()
	{
		// REGISTER makes the page open on the selRegType hash route.
		assertTrue(shadowOf(webView(open(intent().putExtra(PassActivity.REGISTER, true)))).getLastLoadedUrl().endsWith("#!/selRegType"));
	}

	@Test
	public void languageComesFromExtraOrElseMetaData()
	{
		// The extra wins over meta-data: en is used even after language is set to fr.
		assertTrue(shadowOf(webView(open(intent().putExtra(PassActivity.LANGUAGE, "en")))).getLastLoadedUrl().startsWith(PAGE + "en/?t="));
		metaData().putString("language", "fr");
		assertTrue(shadowOf(webView(open())).getLastLoadedUrl().startsWith(PAGE + "fr/?t="));
		assertTrue(shadowOf(webView(open(intent().putExtra(PassActivity.LANGUAGE, "en")))).getLastLoadedUrl().startsWith(PAGE + "en/?t="));
	}

	@Test
	public void missingConfigurationStopsTheActivity()
	{
		// Each required key is removed in turn and the bundle is restored afterwards, so only one
		// key is missing at a time.
		for(String key : new String[] {"appkey", "appname", "applogo", "appsecret"})
		{
			Bundle saved = new Bundle(metaData());
			metaData().remove(key);
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, PassActivityTest::open);
			assertEquals("appkey, secret, appname and applogo must set in manifest.xml", e.getMessage());
			metaData().putAll(saved);
		}
	}

	@Test
	public void initDataReportsStoredUserAppAndPhone()
	{
		PassActivity.JS js = bridge(open());
		// With no stored user, isLogin is 0, userinfo is an empty object and no phone key is
		// written.
		assertEquals("{\"isLogin\":0,\"userinfo\":{},\"appinfo\":" + APP + "}", js.getInitData());
		storeUser();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+390612345");
		// Here the stored user and the set line number bring isLogin 1 and a phone key, and
		// userinfo lacks city.
		assertEquals("{\"isLogin\":1,\"phone\":\"+390612345\",\"userinfo\":{\"bid\":42,\"email\":\"a@b.c\",\"phone\":\"123\",\"type\":\"email\"},\"appinfo\":" + APP + "}", bridge(open()).getInitData());
	}

	@Test
	public void getDataAnswersSignatureAndRejectsTheRest()
	{
		PassActivity.JS js = bridge(open());
		// getSig answers ret 1 with a 32-digit hex signature of the params string, the same width
		// Security.md5 produces.
		assertEquals("{\"data\":\"ddc6cfa0bb1771527736f8e02678dfb1\",\"ret\":1}", js.getData("{\"act\":\"getSig\",\"params\":\"a=1&b=2\"}"));
		assertEquals("{\"data\":\"\",\"ret\":1}", js.getData(act("checkApps")));
		// An unknown act gives ret 0 with a message, while text that is not JSON gives System
		// Error from both getData and setData.
		assertEquals("{\"data\":\"act not found!\",\"ret\":0}", js.getData(act("other")));
		assertTrue(js.getData("not json").contains("System Error!"));
		assertTrue(js.setData(act("other")).contains("act not found!"));
		assertTrue(js.setData("not json").contains("System Error!"));
	}

	@Test
	public void bridgeMethodsAreExposedToThePage() throws Exception
	{
		// Calling the bridge directly would pass even without these annotations, and the page can
		// reach only annotated methods, so they are checked by reflection.
		assertTrue(PassActivity.JS.class.getMethod("getInitData").isAnnotationPresent(JavascriptInterface.class));
		assertTrue(PassActivity.JS.class.getMethod("getData", String.class).isAnnotationPresent(JavascriptInterface.class));
		assertTrue(PassActivity.JS.class.getMethod("setData", String.class).isAnnotationPresent(JavascriptInterface.class));
	}

	@Test
	public void userinfoSignsInAndIsStoredOnlyWhenSignedIn() throws Exception
	{
		// An empty params string neither signs in nor stores a user for later activities.
		bridge(open()).setData("{\"act\":\"userinfo\",\"params\":\"\"}");
		assertFalse(PassUser.getInstance().isLogined());
		assertEquals(0, new JSONObject(bridge(open()).getInitData()).getInt("isLogin"));

		assertEquals("{\"data\":\"\",\"ret\":1}", bridge(open()).setData(SIGN_IN));
		assertTrue(PassUser.getInstance().isLogined());
		assertEquals(42L, new JSONObject(bridge(open()).getInitData()).getJSONObject("userinfo").getLong("bid"));
	}

	@Test
	public void closeEndsOkOnlyWithUserRestoredFromStore()
	{
		// Closing with nobody signed in finishes with RESULT_CANCELED.
		PassActivity activity = open();
		bridge(activity).setData(act("close"));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		// A stored user is loaded back into the cleared singleton on close, which ends with
		// RESULT_OK.
		storeUser();
		activity = open();
		bridge(activity).setData(act("close"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(42L, PassUser.getInstance().getBid());
		assertEquals("a@b.c", PassUser.getInstance().getEmail());
	}

	@Test
	public void guestSignsOutAndEndsFirstUser()
	{
		PassActivity activity = open();
		// guest undoes the sign-in made just before and ends the activity with RESULT_FIRST_USER.
		bridge(activity).setData(SIGN_IN);
		bridge(activity).setData(act("guest"));
		assertFalse(PassUser.getInstance().isLogined());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
	}

	@Test
	public void clearCacheClearsTheWebView()
	{
		PassActivity activity = open();
		bridge(activity).setData(act("clearCache"));
		assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());
		// The cache is cleared together with disk files, as clearCache(true) does.
		assertTrue(shadowOf(webView(activity)).didClearCacheIncludeDiskFiles());
	}

	@Test
	public void changeAccountHidesStoredUser() throws Exception
	{
		// CHANGE_ACCOUNT hides the stored user: the page sees isLogin 0, close cancels and the
		// singleton stays empty.
		storeUser();
		PassActivity activity = open(intent().putExtra(PassActivity.CHANGE_ACCOUNT, true));
		assertEquals(0, new JSONObject(bridge(activity).getInitData()).getInt("isLogin"));
		bridge(activity).setData(act("close"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(PassUser.getInstance().isLogined());
	}

	@Test
	public void hostReadsSignedInUserAndClearedOrBrokenDataLeavesNone()
	{
		PassActivity activity = open();
		bridge(activity).setData(SIGN_IN);
		bridge(activity).setData(act("close"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(42L, PassUser.getInstance().getBid());
		// City, absent from getInitData's userinfo, is still available to the app through
		// PassUser.
		assertEquals("Rome", PassUser.getInstance().getCity());

		PassUser.getInstance().clear();
		assertFalse(PassUser.getInstance().isLogined());
		assertEquals(0L, PassUser.getInstance().getBid());
		// Empty or unparseable user data yields a user that is not signed in, and a cleared user
		// reads bid 0 and a null email.
		assertFalse(PassUser.parse("").isLogined());
		assertFalse(PassUser.parse("{broken").isLogined());
		assertEquals(null, PassUser.getInstance().getEmail());
	}
}

/*
 * Loads an emg ad response into a map of FrameLayouts keyed MEM, MEM2 and MEM3, which the caller
 * places itself; unlike a view, this class holds no child of its own. loadAd checks the INTERNET
 * permission and the ad unit ID and sends the request through AagRequest. On the main looper, the
 * response handler rejects any type but emg, builds the map with AppliBannerMapFactory and reports
 * success. The getters read from that map until destroy() empties and drops it, and both listener
 * callbacks are posted to the main looper.
 */
package jp.co.weltalin.android.ads.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.data.UserInfo;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.factory.AppliBannerMapFactory;
import jp.co.weltalin.android.ads.request.response.AagRequest;
import jp.co.weltalin.android.ads.request.response.AagRequestCallback;
import jp.co.weltalin.android.ads.request.response.AdResponse;
import jp.co.weltalin.android.ads.util.Logger;
import jp.co.weltalin.android.ads.util.WebViewUtil;

public abstract class BaseEmgClient {

	private static final String[] emgAdTypes = {
		"emg"
	};

	protected Context context = null;
	/**
	 * Replaced by each successful response; null before the first load and after destroy(), which
	 * makes every getter return null.
	 */
	protected Map<String, FrameLayout> memViews = null;
	protected String adUnitId = null;
	protected String accessToken = null;
	protected UserInfo userProfile = null;
	protected boolean debug = false;
	protected YJAdRequestListener requestListener;
	protected String targetEntryPoint = null;
	/**
	 * Both in-app browser fields are read when the response is handled, not when loadAd is called,
	 * so setting them while a request is pending changes that load's views.
	 */
	protected Intent inAppBrowserIntent = null;
	protected String inAppBrowserExtraName = null;

	protected BaseEmgClient(Context context, String adUnitId) {
		this.context = context;
		this.adUnitId = adUnitId;
	}

	/**
	 * Only the checks and the send run under the lock; the response is handled later on the main
	 * looper.
	 */
	protected synchronized void loadAd() {
		Logger.debug("[ START AD REQUEST ]");

		if (!checkGrantedPermission(this.context, "android.permission.INTERNET")) {
			Logger.warn("Missing permission: INTERNET");
			this.failedCallback(new YJAdSdkErrorInfo(-1, "Missing permission: INTERNET"));
			return;
		}

		final String adUnitId = this.getAdUnitId();
		if (adUnitId == null) {
			Logger.warn("Ad unit ID is null");
			this.failedCallback(new YJAdSdkErrorInfo(-1, "Ad unit ID is null"));
			return;
		}

		AagRequestCallback callback = new AagRequestCallback() {
			@Override
			public void onResponse(final AdResponse response) {
				// Posted to the main looper because the factory builds views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!isSupportAdType(response.getAdType())) {
							String errorMessage = "YJEmgClient does not support this AdType : " + response.getAdType();
							Logger.warn(errorMessage);
							failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
							return;
						}

						// Success is reported right after the factory call, whatever entries the
						// map holds; there is no no-ad path here, so callers learn what arrived
						// from hasMem, hasMem2 and hasMem3.
						AppliBannerMapFactory factory = new AppliBannerMapFactory(BaseEmgClient.this.context, response, BaseEmgClient.this.inAppBrowserIntent, BaseEmgClient.this.inAppBrowserExtraName);
						memViews = factory.createBannerViews();
						loadedCallback();
					}
				});
			}

			@Override
			public void onError() {
				failedCallback(new YJAdSdkErrorInfo(-1, "AAG Request Error"));
			}
		};

		AagRequest.send(context, adUnitId, this.accessToken, this.userProfile, this.debug, callback, this.targetEntryPoint);
	}

	/**
	 * Only the children of the three known keys are removed before the map is cleared. The null
	 * check makes a second call, or a call before any load, do nothing.
	 */
	protected synchronized void destroy() {
		if (memViews == null) {
			return;
		}

		destroyMemView("MEM");
		destroyMemView("MEM2");
		destroyMemView("MEM3");
		memViews.clear();
		memViews = null;
	}

	/**
	 * A missing map or key is ignored; the FrameLayout itself stays in the map until destroy()
	 * clears it.
	 */
	protected void destroyMemView(String key) {
		if (memViews == null) {
			return;
		}

		FrameLayout base = memViews.get(key);
		if (base == null) {
			return;
		}
		base.getChildAt(0);

		base.removeAllViews();
	}

	/**
	 * Posted even when called on the main looper, so the listener runs after the current task; the
	 * second null check drops delivery if the listener was cleared in the meantime.
	 */
	protected void loadedCallback() {
		if (this.requestListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (requestListener != null)
					requestListener.onLoaded();
			}
		});
	}

	protected void failedCallback(final YJAdSdkErrorInfo reason) {
		if (this.requestListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (requestListener != null)
					requestListener.onFailed(reason);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	// Setter & Getter Methods
	///////////////////////////////////////////////////////////////////////////
	protected FrameLayout getMem() {
		return getViewFromEmgMap("MEM");
	}

	protected FrameLayout getMem2() {
		return getViewFromEmgMap("MEM2");
	}

	protected FrameLayout getMem3() {
		return getViewFromEmgMap("MEM3");
	}

	/**
	 * These three return the same views as getMem, getMem2 and getMem3.
	 */
	protected FrameLayout getEarth() {
		return getMem();
	}

	protected FrameLayout getTsunami() {
		return getMem2();
	}

	protected FrameLayout getEmergency() {
		return getMem3();
	}

	/**
	 * Returns null both when no map exists and when the key is absent, so callers cannot tell
	 * those cases apart.
	 */
	protected FrameLayout getViewFromEmgMap(String key) {
		if (memViews == null) {
			return null;
		}
		return memViews.get(key);
	}

	/**
	 * Each of these is true only when its key maps to a non-null view in the current map.
	 */
	protected boolean hasMem() {
		return getMem() != null;
	}

	protected boolean hasMem2() {
		return getMem2() != null;
	}

	protected boolean hasMem3() {
		return getMem3() != null;
	}

	protected String getAdUnitId() {
		return this.adUnitId;
	}

	protected void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
		Logger.debug("Set AdUnitID : " + adUnitId);
	}

	protected String getAccessToken() {
		return accessToken;
	}

	protected void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		Logger.debug("Set AccessToken");
	}

	protected void clearAccessToken() {
		setAccessToken(null);
	}

	protected void setUserAge(String age) {
		if (this.userProfile == null) {
			this.userProfile = new UserInfo();
		}
		this.userProfile.setAge(age);
		Logger.debug("Set User Age : " + age);
	}

	protected void setUserGender(String gender) {
		if (this.userProfile == null) {
			this.userProfile = new UserInfo();
		}
		this.userProfile.setGender(gender);
		Logger.debug("Set User Gender : " + gender);
	}

	protected void setUserArea(String area) {
		if (this.userProfile == null) {
			this.userProfile = new UserInfo();
		}
		this.userProfile.setArea(area);
		Logger.debug("Set User Area : " + area);
	}

	protected boolean isDebug() {
		return debug;
	}

	protected void setDebug(boolean debug) {
		this.debug = debug;
		Logger.debug("Set Debug : " + debug);
	}

	protected YJAdRequestListener getYJAdRequestListener() {
		return this.requestListener;
	}

	protected void setYJAdRequestListener(YJAdRequestListener requestListener) {
		this.requestListener = requestListener;
	}

	protected String getTargetEntryPoint() {
		return targetEntryPoint;
	}

	protected void setTargetEntryPoint(String targetEntryPoint) {
		this.targetEntryPoint = targetEntryPoint;
	}

	protected synchronized boolean getNeedWebViewResumeTimers() {
		return WebViewUtil.isTimersEnabled();
	}

	/**
	 * The flag is held in WebViewUtil, not in this client.
	 */
	protected synchronized void setNeedWebViewResumeTimers(boolean value) {
		WebViewUtil.setTimersEnabled(value);
		Logger.debug("Set ResumeTimers Flag : " + value);
	}

	protected Intent getInAppBrowserIntent() {
		return inAppBrowserIntent;
	}

	protected void setInAppBrowserIntent(Intent inAppBrowserIntent) {
		this.inAppBrowserIntent = inAppBrowserIntent;
	}

	protected String getInAppBrowserExtraName() {
		return inAppBrowserExtraName;
	}

	protected void setInAppBrowserExtraName(String inAppBrowserExtraName) {
		this.inAppBrowserExtraName = inAppBrowserExtraName;
	}

	/**
	 * Leaves any previously set extra name in place; only the two-argument form replaces it.
	 */
	protected void setInAppBrowser(Intent intent) {
		setInAppBrowserIntent(intent);
	}

	protected void setInAppBrowser(Intent intent, String extraName) {
		setInAppBrowserIntent(intent);
		setInAppBrowserExtraName(extraName);
	}

	/**
	 * Lets loadAd fail fast through failedCallback without sending a request.
	 */
	protected static boolean checkGrantedPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Only "emg" is accepted; the comparison is case-sensitive and a null type is not supported.
	 */
	protected static boolean isSupportAdType(String adType) {
		for (String type : emgAdTypes) {
			if (type.equals(adType)) {
				return true;
			}
		}
		return false;
	}
}

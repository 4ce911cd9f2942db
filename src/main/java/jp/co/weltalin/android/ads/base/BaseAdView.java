/*
 * Defines an abstract FrameLayout that fetches one ad and shows it as its child. loadAd checks the
 * INTERNET permission and the ad unit ID, then hands an AagRequestCallback to AagRequest.send. The
 * response is handled on the main looper: it is type-checked, parsed, reduced to one AdViewData by
 * selectAdViewData, optionally reported for an install check, built into a view by AdViewFactory,
 * and followed by an impression and at most one status callback to the listener. The request
 * settings come from fields that the setters fill before loadAd, and destroy() removes the built
 * view.
 */
package jp.co.weltalin.android.ads.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.data.UserInfo;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.factory.AdViewFactory;
import jp.co.weltalin.android.ads.parser.AdTypeParser;
import jp.co.weltalin.android.ads.request.response.AagRequest;
import jp.co.weltalin.android.ads.request.response.AagRequestCallback;
import jp.co.weltalin.android.ads.request.response.AdResponse;
import jp.co.weltalin.android.ads.request.imps.CookieHeaderBuilder;
import jp.co.weltalin.android.ads.request.imps.ImpressionSender;
import jp.co.weltalin.android.ads.request.installcheck.InstallCheckSender;
import jp.co.weltalin.android.ads.util.InstalledAppChecker;
import jp.co.weltalin.android.ads.util.Logger;
import jp.co.weltalin.android.ads.util.PackageNameExtractor;
import jp.co.weltalin.android.ads.util.WebViewUtil;

import org.json.JSONException;

public abstract class BaseAdView extends FrameLayout {

	/**
	 * Exact strings accepted by isSupportAdType; any other response type fails the load before the
	 * ads are parsed.
	 */
	private final static String[] supportedAdTypes = new String[]{
		"premium_banner",
		"ydn_banner",
		"appli_banner",
		"appli_list_banner"
	};

	/**
	 * Kept for the permission check and passed to every factory, checker and sender this class
	 * calls.
	 */
	protected Context context = null;
	/**
	 * The child built from the last response that produced a view; null until then and after
	 * destroy(), which uses it to decide whether to clear children.
	 */
	protected View adView = null;
	protected String adUnitId = null;
	protected String accessToken = null;
	/**
	 * Created lazily by the first setUserAge, setUserGender or setUserArea call; if none is called
	 * it stays null and is passed to the request as null.
	 */
	protected UserInfo userProfile = null;
	protected boolean debug = false;
	/**
	 * Read on every callback; while it is null, load results are dropped without notice.
	 */
	protected YJAdRequestListener requestListener = null;
	protected String targetEntryPoint = null;

	/**
	 * Each constructor only stores the context and the unit ID; nothing is requested until loadAd
	 * is called.
	 */
	protected BaseAdView(Context context, AttributeSet attrs, int defStyle, String adUnitId) {
		super(context, attrs, defStyle);
		this.context = context;
		this.adUnitId = adUnitId;
	}

	protected BaseAdView(Context context, AttributeSet attrs, String adUnitId) {
		super(context, attrs);
		this.context = context;
		this.adUnitId = adUnitId;
	}

	protected BaseAdView(Context context, String adUnitId) {
		super(context);
		this.context = context;
		this.adUnitId = adUnitId;
	}

	/**
	 * The lock covers only the checks and the sending of the request; the response handler runs
	 * later on the main looper, outside it. Both early failures go through failedCallback, so the
	 * listener hears of them asynchronously, not before loadAd returns.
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
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main looper because the steps below add views and fire
						// listener callbacks.
						if (!isSupportAdType(response.getAdType())) {
							String errorMessage = "YJAdView does not support this AdType : " + response.getAdType();
							Logger.warn(errorMessage);
							failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
							return;
						}

						List<AdViewData> ads;
						String json = response.getAds();
						// The support check above has already rejected a null type, so the equals
						// calls made on adType below cannot throw.
						String adType = response.getAdType();

						try {
							ads = AdTypeParser.parseAds(json, adType);
						} catch (JSONException e) {
							Logger.warn("Failed to parse AD JSON");
							failedCallback(new YJAdSdkErrorInfo(-1, "Failed to parse AD JSON"));
							return;
						}

						// Returns null for an empty list, which is reported as a failure before
						// anything is shown or counted.
						AdViewData selectedAdsAdata = BaseAdView.this.selectAdViewData(ads, adType);

						if (selectedAdsAdata == null) {
							Logger.error("AD JSON has no AD");
							failedCallback(new YJAdSdkErrorInfo(-1, "AD JSON has no AD"));
							return;
						}

						String installCheckUrl = response.getInstallCheckUrl();
						// App names are gathered only for the two app banner types: appli_banner
						// uses the package names from every parsed ad, and appli_list_banner uses
						// the item names of the selected ad. For premium_banner or ydn_banner,
						// appNames stays null and only a warning is logged.
						if (!TextUtils.isEmpty(installCheckUrl)) {
							List<String> appNames = null;
							if (adType.equals("appli_banner")) {
								appNames = PackageNameExtractor.getNonEmptyTexts(ads);
							} else if (adType.equals("appli_list_banner")) {
								appNames = PackageNameExtractor.getItemNames(selectedAdsAdata);
							}
							if (appNames == null) {
								Logger.warn("Install check url exists but packageName does not exist");
							} else {
								// Only the names left after filtering are sent; an empty result
								// sends nothing.
								List<String> notInstalledAppNames = InstalledAppChecker.filterInstalledPackages(BaseAdView.this.context, appNames);
								if (notInstalledAppNames.size() > 0) {
									InstallCheckSender.sendInstallCheck(BaseAdView.this.context, installCheckUrl, notInstalledAppNames);
								} else {
									Logger.debug("All apps are not installed");
								}
							}
						}

						// A null view does not stop the flow; the impression and the status
						// callback below still run.
						BaseAdView.this.adView = AdViewFactory.create(BaseAdView.this.context, selectedAdsAdata, adType, response.getBc2Value());

						if (BaseAdView.this.adView != null) {
							// Gravity is set before addView, so the first layout already centres
							// the ad horizontally.
							BaseAdView.this.setGravityCenterHorizontal();
							BaseAdView.this.addView(BaseAdView.this.adView);
						} else {
							Logger.warn("AD View is null");
						}

						String imp = selectedAdsAdata.getImpressionUrl();
						// Sent after the view is added. Cookie headers are built only for
						// premium_banner; other types send with null headers.
						if (imp != null) {
							HashMap<String, String> headers = null;

							if (response.getAdType().equals("premium_banner")) {
								String bc2 = response.getBc2Value();
								String yc = response.getYcValue();
								String tc = response.getTcValue();

								headers = new CookieHeaderBuilder(bc2, yc, tc).getHeaders();
							}

							ImpressionSender.send(BaseAdView.this.context, imp, headers);
						}

						// Picks the single listener result: isad reports loaded, noad reports no
						// available ad, and error reports a failure. A null or any other status
						// fires no callback.
						String status = selectedAdsAdata.getStatus();
						if (status == null) {
							Logger.warn("AD status is null");
						} else if (status.equals("isad")) {
							loadedCallback();
						} else if (status.equals("noad")) {
							notExistCallback();
						} else if (status.equals("error")) {
							failedCallback(new YJAdSdkErrorInfo(-1, "AD status is error"));
						}
					}
				});
			}

			@Override
			public void onError() {
				// failedCallback posts to the main looper itself, whatever thread calls onError.
				failedCallback(new YJAdSdkErrorInfo(-1, "AAG Request Error"));
			}
		};

		// The current field values are passed here, once for each load.
		AagRequest.send(context, adUnitId, this.accessToken, this.userProfile, this.debug, callback, this.targetEntryPoint);
	}

	/**
	 * removeAllViews clears every child, including views added by earlier loads, but the whole
	 * method is skipped when adView is already null.
	 */
	protected synchronized void destroy() {
		if (adView == null) {
			return;
		}
		removeAllViews();
		adView = null;
	}

	/**
	 * Each of the three callbacks checks the listener before posting and again inside the posted
	 * task. Clearing the listener in between cancels delivery, while a listener set after the call
	 * but before the task runs receives nothing.
	 */
	protected void loadedCallback() {
		if (requestListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (requestListener != null)
					requestListener.onLoaded();
			}
		});
	}

	protected void notExistCallback() {
		if (requestListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (requestListener != null)
					requestListener.onNotExistAvailableAd();
			}
		});
	}

	protected void failedCallback(final YJAdSdkErrorInfo error) {
		if (requestListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (requestListener != null)
					requestListener.onFailed(error);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	// Setter & Getter Methods
	///////////////////////////////////////////////////////////////////////////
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

	/**
	 * The flag lives in WebViewUtil, not in this view; both methods only forward to it.
	 */
	protected synchronized boolean getNeedWebViewResumeTimers() {
		return WebViewUtil.isTimersEnabled();
	}

	protected synchronized void setNeedWebViewResumeTimers(boolean value) {
		WebViewUtil.setTimersEnabled(value);
		Logger.debug("Set ResumeTimers Flag: " + value);
	}

	/**
	 * Lets loadAd fail fast through failedCallback without sending a request.
	 */
	protected static boolean checkGrantedPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Comparison is exact and case-sensitive; a null adType returns false.
	 */
	protected static boolean isSupportAdType(String adType) {
		for (String type : supportedAdTypes) {
			if (type.equals(adType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects the factory to have given adView FrameLayout.LayoutParams, because the cast and the
	 * gravity write depend on them; a null adView is ignored.
	 */
	protected void setGravityCenterHorizontal() {
		if (this.adView == null) {
			return;
		}
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.adView.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		this.adView.setLayoutParams(layoutParams);
	}

	/**
	 * Zero ads give null, and a single ad is returned whatever its type. With several,
	 * appli_banner entries are sorted by ascending priority and InstalledAppChecker picks from
	 * that order, while other types take the first parsed ad. Example: appli_banner priorities 3,
	 * 1, 2 are ordered 1, 2, 3 before the pick.
	 */
	private AdViewData selectAdViewData(List<AdViewData> ads, String adType) {

		if (ads.size() == 0) {
			return null;
		} else if (ads.size() == 1) {
			return ads.get(0);
		}

		if (adType.equals("appli_banner")) {
			List<AppliBannerData> adList = castListFromAdViewData2AppliBannerData(ads);
			sort(adList);
			return InstalledAppChecker.selectNotInstalledAd(BaseAdView.this.context, adList);
		}

		return ads.get(0);
	}

	/**
	 * Skips entries that are not AppliBannerData instead of throwing, so the returned list may be
	 * shorter than the input.
	 */
	private List<AppliBannerData> castListFromAdViewData2AppliBannerData(List<AdViewData> list) {
		List<AppliBannerData> newList = new ArrayList<AppliBannerData>();
		for (AdViewData adViewData : list) {
			if (adViewData instanceof AppliBannerData)
				newList.add((AppliBannerData) adViewData);
		}
		return newList;
	}

	private void sort(List<AppliBannerData> list) {
		Collections.sort(list, new PriorityComparator());
	}

	/**
	 * Orders by ascending priority, returning -1, 0 or 1, and Collections.sort is stable, so equal
	 * priorities keep their parsed order. Example: comparing priority 2 with 5 gives -1, so the 2
	 * comes first.
	 */
	class PriorityComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
			return comparePriority((AppliBannerData) a, (AppliBannerData) b);
		}

		public int comparePriority(AppliBannerData a, AppliBannerData b) {
			int priorityA = a.getPriority();
			int priorityB = b.getPriority();
			if (priorityA > priorityB) {
				return 1;
			} else if (priorityA == priorityB) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}

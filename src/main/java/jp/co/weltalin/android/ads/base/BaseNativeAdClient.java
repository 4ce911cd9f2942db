/*
 * Fetches native ads asynchronously, validates and sorts them, and then hands them out one at a
 * time, sending an impression for each ad handed out. loadAd checks the INTERNET permission and
 * the ad unit ID, then starts AagRequest. On success the callback moves to the main looper,
 * rejects unsupported ad types, parses the ads, records adType and the static cookie, sorts the
 * ads, reports package names to the install check URL, and rebuilds adList and adIterator before
 * notifying the listener. Callers then alternate hasNext and next until the ads run out, and
 * destroy drops the list. Every listener notification goes through loadedCallback or
 * failedCallback, and both post it to the main looper.
 */
package jp.co.weltalin.android.ads.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.data.BCookie;
import jp.co.weltalin.android.ads.data.UserInfo;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.data.YJNativeAdData;
import jp.co.weltalin.android.ads.parser.NativeAdParser;
import jp.co.weltalin.android.ads.request.response.AagRequest;
import jp.co.weltalin.android.ads.request.response.AagRequestCallback;
import jp.co.weltalin.android.ads.request.response.AdResponse;
import jp.co.weltalin.android.ads.request.imps.ImpressionSender;
import jp.co.weltalin.android.ads.request.installcheck.InstallCheckSender;
import jp.co.weltalin.android.ads.util.BrowserUtil;
import jp.co.weltalin.android.ads.util.InstalledAppChecker;
import jp.co.weltalin.android.ads.util.Logger;
import jp.co.weltalin.android.ads.util.PackageNameExtractor;

/**
 * ネイティブ広告SDKのベースクライアントクラス。
 */
public abstract class BaseNativeAdClient {

    /**
     * Only these two response ad types pass isSupportAdType; a response of any other type ends the
     * load with a failure.
     */
    private static final String[] supportedAdTypes = new String[]{"ydn_native", "appli_native"};

    protected Context context;
    protected String adUnitId;
    protected String accessToken;
    protected UserInfo userInfo;
    protected YJAdRequestListener listener;
    /**
     * Read at the moment each load starts and forwarded to AagRequest, so a change affects only
     * later loads.
     */
    protected boolean debug = false;
    /**
     * Null unless set; forwarded unchanged to AagRequest on each load.
     */
    protected String targetEntryPoint = null;
    protected String adType;
    /**
     * Static, so one cookie is shared by every instance; each successful load of any instance
     * replaces it.
     */
    protected static BCookie bCookie;
    /**
     * Holds the ads from the last successful load; it stays null before the first load and after
     * destroy.
     */
    protected List<YJNativeAdData> adList;
    /**
     * Walks adList; a new iterator is created on each successful load, so ads not yet taken from
     * the previous load are dropped.
     */
    protected Iterator<YJNativeAdData> adIterator;

    /**
     * コンストラクタ
     */
    protected BaseNativeAdClient(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * 非同期でネイティブ広告の取得を行う。 このメソッドを呼び出す前に AdUnitIDを設定する必要がある。
     */
    protected synchronized void loadAd() {

        // Both checks below run before any request; either failure reports code -1 through
        // failedCallback, sends nothing and leaves the current ads in place.
        Logger.debug("[ START AD REQUEST ]");

        if(!checkGrantedPermission(context, Manifest.permission.INTERNET)) {
            String errorMessage = "Missing permission: INTERNET";
            Logger.warn(errorMessage);
            failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
            return;
        }

        String mAdUnitId = getAdUnitId();
        if (mAdUnitId == null) {
            String errorMessage = "Ad unit ID is null";
            Logger.warn(errorMessage);
            failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
            return;
        }

        // onSuccess posts its whole body to the main looper, so parsing, sorting and the
        // replacement of adList and adIterator all run on the main thread. That thread is also
        // where the listener is told.
        AagRequestCallback callback = new AagRequestCallback() {

            @Override
            public void onSuccess(final AdResponse response) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        // The type is checked before parsing; an unsupported or null type fails
                        // the load and keeps the previous adList and adIterator.
                        if(!BaseNativeAdClient.isSupportAdType(response.getAdType())){
                            String errorMessage = "YJNativeAdClient does not support this AdType : " + response.getAdType();
                            Logger.warn(errorMessage);
                            failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
                            return;
                        }

                        // JSONパース
                        List<YJNativeAdData> mAdList = NativeAdParser.parseNativeAds(response);
                        // A null parse result fails the load with state unchanged. Past this
                        // check, setAdType must run before sort, because sort picks its comparator
                        // by reading adType through getAdType.
                        if (mAdList == null) {
                            String errorMessage = "Failed to parse AD JSON";
                            Logger.warn(errorMessage);
                            failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
                            return;
                        }

                        // AdType保存
                        setAdType(response.getAdType());

                        // Bcookie保存
                        setBCookie(response.getBc2Value());

                        // ソートとアプリケーションインストールチェック
                        sort(mAdList);
                        // The install check runs only when the response carries a non-empty URL.
                        // The package names of the sorted ads go through filterInstalledPackages,
                        // and the returned list is sent to that URL only if it is non-empty.
                        String installCheckUrl = response.getInstallCheckUrl();
                        if (!TextUtils.isEmpty(installCheckUrl)) {
                            List<String> packageNames = PackageNameExtractor
                                    .getPackageNames(mAdList);
                            List<String> notInstalledPackages = InstalledAppChecker
                                    .filterInstalledPackages(context, packageNames);
                            if (notInstalledPackages.size() > 0) {
                                InstallCheckSender.sendInstallCheck(context, installCheckUrl,
                                        notInstalledPackages);
                            } else {
                                Logger.debug("All apps are not installed");
                            }
                        }

                        // 広告振り分け
                        if (isAppliNative(response)) {
                            // For appli_native responses, adList becomes the result of
                            // filterNotInstalledAds over the sorted ads; for every other supported
                            // type, it is the parsed list itself.
                            BaseNativeAdClient.this.adList = InstalledAppChecker.filterNotInstalledAds(
                                    context, mAdList);
                            // Keeps at least one ad when filtering removes everything: if three
                            // ads are all filtered away, adList receives only mAdList.get(0), the
                            // ad with the lowest order value after sorting.
                            if (adList.size() == 0
                                    && mAdList.size() > 0) {
                                adList.add(mAdList.get(0));
                            }
                        } else adList = mAdList;
                        // Created only after adList is final, so iteration starts at the first ad
                        // of the newly sorted and filtered list.
                        BaseNativeAdClient.this.adIterator = adList.iterator();

                        // loadedCallback posts again, so onLoaded runs in a later main-thread
                        // message than this one.
                        loadedCallback();
                    }
                });
            }

            @Override
            public void onFailure() {
                // A failure of the request itself maps to one fixed message with code -1, with no
                // detail from the request.
                failedCallback(new YJAdSdkErrorInfo(-1,"AAG Request Error"));
            }
        };

        // The access token, userInfo, debug flag and entry point are read now; setter calls made
        // after this only affect the next load.
        AagRequest.execute(context, mAdUnitId, accessToken, userInfo, debug, callback,
                targetEntryPoint);

    }

    /**
     * このインスタンスが保持する広告データを解放し状態を初期化する
     */
    protected synchronized void destroy() {
        // After destroy, hasNext returns false and next returns null until a later load succeeds.
        if (adIterator != null) {
            adIterator = null;
        }
        if (adList != null) {
            // clear empties the list object itself, so any other reference to this same list also
            // sees it empty.
            adList.clear();
            adList = null;
        }
    }

    /**
     * ネイティブ広告データの存在の有無を返す
     *
     * @return 存在ならtrue、非存在ならfalse
     */
    protected boolean hasNext() {

        // True only after a successful load, while ads remain and destroy has not been called.
        if (adIterator != null && adIterator.hasNext()) {
            return true;
        }
        return false;

    }

    /**
     * ネイティブ広告データのインスタンスを返す
     *
     * @return ネイティブ広告データ
     */
    protected YJNativeAdData next() {

        // Returns null before any successful load and after destroy.
        if (adIterator == null) {
            return null;
        }

        // Each call consumes one ad. Once the ads are used up, Iterator.next throws
        // NoSuchElementException, so callers check hasNext first.
        YJNativeAdData adData = adIterator.next();

        // インプレッションを試みる
        String imps_url = adData.getImpsUrl();

        // Each ad handed out sends one impression to its imps URL with no extra headers; an ad
        // without the URL is still returned, only with a warning logged.
        if (imps_url != null) {
            ImpressionSender.send(context, imps_url, null);
        } else {
            Logger.warn("imps_url does not exist");
        }


        return adData;

    }

    protected boolean isAppliNative(AdResponse response) {
        // Exact, case-sensitive match; a null type gives false.
        return response.getAdType() != null && response.getAdType().equals("appli_native");
    }

    protected void loadedCallback() {

        // Nothing is posted when no listener is set. The listener is checked again inside the
        // runnable because it can be replaced or cleared between posting and running.
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        });

    }

    /**
     * Same two-stage listener check as loadedCallback; the errorInfo instance is delivered as is
     * to onFailed.
     */
    protected void failedCallback(final YJAdSdkErrorInfo errorInfo) {

        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(errorInfo);
                }
            }
        });

    }

    // //////////////////
    // AdUnitId
    // //////////////////

    /**
     * 広告ユニットIDを取得する。
     *
     * @return 広告ユニットID。
     */
    protected String getAdUnitId() {
        return adUnitId;
    }

    /**
     * 広告ユニットIDを設定する。
     *
     * @param adUnitId
     *            広告ユニットID。
     */
    protected void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        Logger.debug("Set AdUnitID : " + adUnitId);
    }

    // //////////////////
    // AccessToken
    // //////////////////

    /**
     * アクセストークンを取得する。
     *
     * @return アクセストークン。
     */
    protected String getAccessToken() {
        return accessToken;
    }

    /**
     * アクセストークンを設定する。
     *
     * @param accessToken
     *            アクセストークン。
     */
    protected void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // Only whether a token is set is logged; the value is masked.
        Logger.debug("Set AccessToken : " + (accessToken == null ? "null" : "****"));
    }

    /**
     * アクセストークンを破棄する。
     */
    protected void clearAccessToken() {
        // Goes through the setter, so clearing is logged the same way as setting.
        setAccessToken(null);
    }

    // //////////////////
    // UserInfo
    // //////////////////

    /**
     * ユーザー年齢を設定する。
     *
     * @param ageString
     *            ユーザー年齢。
     */
    protected void setUserAge(String ageString) {
        // userInfo is created lazily by whichever of the three user setters runs first, so it
        // stays null, and is passed to AagRequest as null, until one of them is called.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        userInfo.setAge(ageString);
        Logger.debug("Set User Age : " + ageString);
    }

    /**
     * ユーザー性別を設定する。
     *
     * @param genderString
     *            ユーザー性別。
     */
    protected void setUserGender(String genderString) {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        userInfo.setGender(genderString);
        Logger.debug("Set User Gender : " + genderString);
    }

    /**
     * ユーザーのエリア情報を設定する。
     *
     * @param areaString
     *            ユーザーのエリア情報。
     */
    protected void setUserArea(String areaString) {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        userInfo.setArea(areaString);
        Logger.debug("Set User Area : " + areaString);
    }

    // //////////////////
    // Debug
    // //////////////////

    /**
     * デバッグモードか否か。
     *
     * @return デバッグモードならtrue、デバッグモードでなければfalse。
     */
    protected boolean isDebug() {
        return debug;
    }

    /**
     * デバッグモードを設定する。
     *
     * @param isDebug
     *            デバッグモードにするならtrue、デバッグモードにしないならfalse。
     */
    protected void setDebug(boolean isDebug) {
        this.debug = isDebug;
        Logger.debug("Set Debug : " + isDebug);
    }

    /**
     * AdTypeの設定
     */
    protected void setAdType(String adType) {
        this.adType = adType;
    }

    /**
     * AdTypeの取得
     *
     * @return adType
     */
    protected String getAdType() {
        return adType;
    }

    /**
     * BCookieの取得
     */
    protected static synchronized String getBCookie() {
        // Returns the value from the cookie stored by the most recent successful load of any
        // instance.
        return bCookie.getValue();
    }

    /**
     * synchronizedを使ってBCookieの書き込みを行う
     */
    protected static synchronized void setBCookie(String cookie) {
        // Replaces the whole BCookie object; synchronized on the class, sharing its lock with
        // getBCookie.
        bCookie = new BCookie(cookie);
    }

    /**
     * リスナの取得
     *
     * @return YJAdRequestListener
     */
    protected YJAdRequestListener getYJAdRequestListener() {
        return listener;
    }

    /**
     * リスナのセット
     */
    protected void setYJAdRequestListener(YJAdRequestListener listener) {
        this.listener = listener;
    }

    /**
     * EntryPointの取得
     */
    protected String getTargetEntryPoint(){
        return targetEntryPoint;
    }


    /**
     * EntryPointのセット
     */
    protected void setTargetEntryPoint(String targetEntryPoint){
        this.targetEntryPoint = targetEntryPoint;
    }


    /**
     * AdTypeに応じた優先順位をもとにソートをかける
     */
    protected void sort(List<YJNativeAdData> mAdList) {

        // Only supported types reach this point, so exactly one branch runs: appli_native sorts by
        // ascending order, ydn_native by ascending rank. Collections.sort is stable, so ads with
        // equal keys keep the parser's order.
        if(getAdType().equals("appli_native")) {
            Collections.sort(mAdList, new OrderComparator());
        } else if(getAdType().equals("ydn_native")) {
            Collections.sort(mAdList, new RankComparator());
        }

    }

    /**
     * 渡されたContextとパーミッションから判別を行う
     */
    protected static boolean checkGrantedPermission(Context context, String permission) {
        // Checking permissions.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 渡された広告タイプがBaseNativeAdClientで扱える対象かどうかを判別する
     */
    protected static boolean isSupportAdType(String adType){
        for(String s:supportedAdTypes){
            // A null adType is not supported.
            if(s.equals(adType)) return true;
        }
        return false;
    }

    /**
     * ターゲットとなるUrlをBCookieとともにブラウザActivityで開く
     */
    protected static void startAdSdkBrowserActivity(Context context, String targetUrl) {
        // Opens the URL with the static cookie current at the time of the call.
        BrowserUtil.startBrowserActivity(context, targetUrl, getBCookie());
    }

    /**
     * rankの昇順でソートをかけるコンパレータ
     *
     */
    class RankComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByRank((YJNativeAdData) obj1, (YJNativeAdData) obj2);
        }

        /**
         * Uses comparisons rather than subtraction, so extreme values still compare correctly. For
         * example, rank 3 against rank 1 returns 1, placing rank 1 first.
         */
        public int compareByRank(YJNativeAdData ad1, YJNativeAdData ad2) {
            int rank1 = ad1.getRank();
            int rank2 = ad2.getRank();
            if (rank1 > rank2) {
                return 1;
            } else if (rank1 == rank2) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * orderの昇順でソートをかけるコンパレータ
     */
    class OrderComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByOrder((YJNativeAdData) obj1, (YJNativeAdData) obj2);
        }

        /**
         * Same scheme as compareByRank: order 5 against order 2 returns 1, so the ad with order 2
         * sorts earlier; equal orders return 0.
         */
        public int compareByOrder(YJNativeAdData ad1, YJNativeAdData ad2) {
            int order1 = ad1.getOrder();
            int order2 = ad2.getOrder();
            if (order1 > order2) {
                return 1;
            } else if (order1 == order2) {
                return 0;
            }
            return -1;
        }
    }

}

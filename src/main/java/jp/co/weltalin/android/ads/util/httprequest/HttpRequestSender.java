/*
 * Entry point for sending one HTTP request. It checks that the app holds the INTERNET permission,
 * picks an executor by the device's API level and runs it through HttpRequestRunner. It returns
 * null when the permission is missing or the runner stops early; otherwise it returns the
 * collected HttpResponse2.
 */
package jp.co.weltalin.android.ads.util.httprequest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;

import jp.co.weltalin.android.ads.util.Logger;

public class HttpRequestSender {
    
    public static HttpResponse2 sendRequest(
        Context context,
        int requestMethod, String requestUrl, HashMap<String, String> requestHeaders) {
        
        // INTERNET接続許可のチェック
        if ( !hasInternetPermission(context) ) {
            Logger.warn("Failed to request.");
            Logger.warn("Missing permission: INTERNET");
            // Returning null before any executor is built means no network call is attempted.
            return null;
        }
        
        int sdkVersion = Build.VERSION.SDK_INT;
        
        HttpRequestRunner runner = null;
        // API level 8 or lower uses the Apache client, and level 9 or higher uses
        // HttpURLConnection.
        if ( isOldSdk(sdkVersion) ) {
            runner = new HttpRequestRunner(new ApacheHttpRequest(requestMethod, requestUrl, requestHeaders));
        } else {
            runner = new HttpRequestRunner(new UrlConnectionRequest(requestMethod, requestUrl, requestHeaders));
        }
        
        return runner.run();
        
    }
    
    private static boolean hasInternetPermission(Context context) {
        boolean permitted = false;
        // Granted when either this app or the process calling into it holds INTERNET.
        if ( context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED ) {
            permitted = true;
        }
        return permitted;
    }
    
    private static boolean isOldSdk(int sdkVersion) {
        boolean result = false;
        if ( sdkVersion <= 8 ) result = true;
        return result;
    }
    
}

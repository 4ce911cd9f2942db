/*
 * Notification listener: message text plus string parameters, with no error path.
 */
package com.calrinex;

import java.util.Map;

/**
 * 通知を受け取った時のコールバック
 */
public interface OnReceiveNotificationCallback {
    void onReceive(String message, Map<String, String> parameters);
}

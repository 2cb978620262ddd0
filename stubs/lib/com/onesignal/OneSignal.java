/*
 * Stand-in for the OneSignal push service SDK, which no registry here serves. It holds only the
 * members the app calls: it keeps the external user id it is given and answers
 * removeExternalUserId by clearing it. No push messages are sent or received.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {
    public enum LOG_LEVEL { NONE, VERBOSE }

    public interface OSExternalUserIdUpdateCompletionHandler {
        void onSuccess(JSONObject results);

        void onFailure(ExternalIdError error);
    }

    public static class ExternalIdError {
        private final String message;

        ExternalIdError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static Context appContext;
    private static String appId;
    private static String externalUserId;

    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLevel) {
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String id) {
        appId = id;
    }

    /**
     * Answers at once, on the calling thread, with a fixed success. The real SDK waits for its
     * server.
     */
    public static void removeExternalUserId(OSExternalUserIdUpdateCompletionHandler handler) {
        if (appContext == null || appId == null) {
            handler.onFailure(new ExternalIdError("OneSignal is not initialized"));
            return;
        }
        try {
            JSONObject results = new JSONObject().put("push", new JSONObject().put("success", true));
            externalUserId = null;
            handler.onSuccess(results);
        } catch (org.json.JSONException e) {
            handler.onFailure(new ExternalIdError(e.getMessage()));
        }
    }

    public static void setExternalUserId(String id) {
        externalUserId = id;
    }

    public static String getExternalUserId() {
        return externalUserId;
    }
}

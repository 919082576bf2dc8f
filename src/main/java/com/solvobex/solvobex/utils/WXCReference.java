/*
 * Keeps one shared instance that reads and writes the user name and password as strings in the
 * app's private SharedPreferences file "wxc_reference". setAppContext must be called before any
 * getter or saver, because preferences() uses the stored context on every call. Missing keys read
 * back as "". Saves use apply, which updates the in-memory values at once and writes to disk in
 * the background.
 */
package com.solvobex.solvobex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记住用户名（密码不保存）
 */
public class WXCReference {

    private static final String PREFERENCE_NAME = "wxc_reference";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PASSWORD = "user_password";

    private static WXCReference sInstance;

    private Context mContext;

    /**
     * synchronized keeps two threads from each creating an instance on first use.
     */
    public static synchronized WXCReference instance() {
        if (sInstance == null) {
            sInstance = new WXCReference();
        }
        return sInstance;
    }

    public void setAppContext(Context context) {
        mContext = context;
    }

    /**
     * The preferences are looked up on every call rather than cached, so any context set later
     * takes effect on the next read or write.
     */
    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getUserName() {
        return preferences().getString(KEY_USER_NAME, "");
    }

    public String getUserPassword() {
        return preferences().getString(KEY_USER_PASSWORD, "");
    }

    public void saveUserName(String userName) {
        preferences().edit().putString(KEY_USER_NAME, userName).apply();
    }

    public void saveUserPassword(String password) {
        preferences().edit().putString(KEY_USER_PASSWORD, password).apply();
    }
}

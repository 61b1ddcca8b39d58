/*
 * Keeps one lazily created AccountInfo for the whole process, using double-checked locking on a
 * private lock, and lets callers swap that shared object for a clone of another.
 */
package com.welbebex;

import android.text.TextUtils;

/**
 * Process-wide account holder. hasCredentials needs the room id, param token and param address
 * all non-empty.
 */
public class AccountInfo extends TaskInfo implements Cloneable {

    private static final byte[] LOCK = new byte[0];
    /**
     * Volatile so a thread that skips the lock in getInstance still sees a fully built object.
     */
    private static volatile AccountInfo instance;
    private int versionCode = 0;

    public static AccountInfo getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null)
                    instance = new AccountInfo();
            }
        }
        return instance;
    }
    
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(getRoomId()) &&
                !TextUtils.isEmpty(getParamToken()) &&
                !TextUtils.isEmpty(getParamAddr());
    }

    @Override
    public AccountInfo clone() throws CloneNotSupportedException {
        return (AccountInfo) super.clone();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void replaceInstance(AccountInfo accountInfo) {
        try {
            // Object.clone copies fields shallowly. A null argument or a clone failure is only
            // logged and leaves the old instance in place.
            instance = accountInfo.clone();
        } catch (Exception e) {
            RpLogger.logException(e);
        }
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}

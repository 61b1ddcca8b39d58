/*
 * Callback that receives a single integer status through onStatus.
 */
package com.welbebex;

public interface StatusCallback {
    public void onStatus(int sc);
}

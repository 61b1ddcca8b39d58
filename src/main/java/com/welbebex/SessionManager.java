/*
 * Lazily created singleton whose reset swaps in a fresh device list and a blank AccountInfo.
 */
package com.welbebex;

import java.util.ArrayList;

/**
 * Drops the signed-in user's cached data on logout.
 */
public class SessionManager {
    private static SessionManager instance = null;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Empties the device list and the room info of the account.
     */
    public void reset() {
        // Assigns a new list instead of calling clear(), so code still holding the old list keeps
        // its contents.
        DataCache.getInstance().devices = new ArrayList<TaskInfo>();
        AccountInfo.getInstance().replaceInstance(new AccountInfo());
    }
}

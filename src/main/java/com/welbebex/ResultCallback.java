/*
 * Single-method listener; its codes and messages come from UserSession.
 */
package com.welbebex;

/**
 * Result of UserSession.loginByToken: 202 with the nickname on success, 201 with the server
 * message on failure.
 */
public interface ResultCallback {
    void onResult(int code, String msg);
}

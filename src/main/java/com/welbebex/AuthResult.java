/*
 * Holds the outcome that BindTask reads after a device authorization call.
 */
package com.welbebex;

public class AuthResult {
    public int code;
    public boolean success;
    public String deviceId;
    public String message;
}

package com.by.tolink.update.model;

/**
 * 服务器上最新安装包的版本信息，由 ServerApi.getAppVersion 填写
 */
public class AppVersionInfo {
    public String version;
    public int versionCode;
    public String apkName;
    public String info;
    public int isNeed;
}

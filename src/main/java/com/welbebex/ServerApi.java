/*
 * Wraps each backend endpoint the app calls in one method. The method builds a JSON body or an
 * empty query and sends it through the ApiClient singleton to baseUrl plus a fixed path. It logs
 * the request and the reply through RpLogger. It then either returns the raw reply text or reads
 * the common envelope of code, msg and data, where code 200 marks success. Each request method
 * catches its own exceptions, so callers get an empty string, false, null or 0 instead of a throw.
 * Authentication rides on the token held by ApiClient, which loadUserWithToken sets before asking
 * for the user.
 */
package com.welbebex;

import android.text.TextUtils;

import java.net.ConnectException;

import org.json.JSONObject;

import com.by.tolink.update.model.AppVersionInfo;

/**
 * Lazily created singleton. The request methods keep no instance fields, so the one instance
 * serves only as a shared entry point.
 */
public class ServerApi {

    private static ServerApi instance = null;
    /**
     * Empty array used only as the monitor for getInstance; its contents are never read.
     */
    private final static byte[] lock = new byte[0];
    /**
     * Read once, when the class loads, from the system property welbebex.baseUrl, with a built-in
     * default. Every endpoint path appended to it starts with a slash, so a base ending in a slash
     * would produce a double slash in every URL.
     */
    private static String baseUrl = System.getProperty("welbebex.baseUrl", "https://www.api-server.example");

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer test from each building one.
     */
    public static ServerApi getInstance(){
        if (instance == null){
            synchronized (lock){
                if (instance == null){
                    instance = new ServerApi();
                }
            }
        }
        return instance;
    }

    /**
     * The three page helpers only join baseUrl and a path and make no request; for example,
     * getDownloadUrl gives the base followed by /download/.
     */
    public static String getDownloadUrl(){
        return baseUrl + "/download/";
    }

    public static String getUserAgreementUrl(){
        return baseUrl + "/yh.html";
    }
    public static String getPrivacyPolicyUrl(){
        return baseUrl + "/ys.html";
    }

    /**
     * An empty path returns false without any request. Otherwise it returns true only when the
     * reply parses as JSON carrying code 200. An empty reply, a missing code, any other code or a
     * parse error all give false. When code is present, msg must be too, since getString throws on
     * a missing key and the call ends in the catch.
     */
    public boolean uploadImage(String imgPath,String imgName){
        try {
            if (TextUtils.isEmpty(imgPath)){
                return false;
            }
            String url = baseUrl + "/admin/upload/files";
            String resp = ApiClient.getInstance().uploadFile(url, imgPath, imgName);
            RpLogger.logInfo(String.format("uploadImg res:%s",resp));
            if (!TextUtils.isEmpty(resp)){
                JSONObject jRes = new JSONObject(resp);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    String msg = jRes.getString("msg");
                    if (code == 200){
                        return true;
                    }
                }
            }

        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return false;
    }

    /**
     * Posts the code under wx_code and returns the raw reply for UserSession.loginByWx to parse.
     * On any exception it logs and returns an empty string, which that caller treats as failure.
     */
    public String wxLogin(String wxCode){
        try {
            // admin/users/wxlogin
            JSONObject jParam = new JSONObject();
            jParam.put("wx_code",wxCode);
            String ps = jParam.toString();
            RpLogger.logInfo(String.format("wxlogin jParam:%s",ps));
            String url = baseUrl + "/admin/users/wxlogin";
            String resp = ApiClient.getInstance().postJson(url,jParam.toString());
            RpLogger.logInfo(String.format("wxlogin res:%s",resp));
            return  resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }

    /**
     * Sends the room id, room password, bought minutes and this device's id taken from AppConfig.
     * Returns the raw reply, or an empty string on any error.
     */
    public String addPhoneToRoom(String rtcRoomId,String roomPass,int buyMin){
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("rtcroom_id",rtcRoomId);
            jParam.put("room_password",roomPass);
            jParam.put("buy_time_min",buyMin);
            jParam.put("device_id",AppConfig.getInstance().deviceId);
            RpLogger.logInfo(String.format("addPhone param:%s",jParam.toString()));
            String url = baseUrl + "/admin/rtcroom/addphone";
            String resp = ApiClient.getInstance().postJson(url,jParam.toString());
            RpLogger.logInfo(String.format("addPhone res:%s",resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }


    /**
     * Installs the token on ApiClient first, so the getUserMsg call that follows is made with it.
     * The token stays installed even when that request fails. UserSession.loginByToken parses the
     * returned text.
     */
    public String loadUserWithToken(String token){
        try {
            ApiClient.getInstance().setToken(token);
            return getUserMsg();

        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }

    /**
     * Points the path at the server's upload folder and hands the request to
     * ApiClient.downloadBitmap, which reports the image through callback; true only means the
     * request was handed off. For example, a.png is sent as /public/storage/uploaded/a.png, while
     * a path already containing that folder is sent unchanged. A null imgPath throws in contains
     * and returns false.
     */
    public boolean downloadImage(String filter,String imgPath,ApiClient.BitmapCallback callback){
        try {
            String phyPath = imgPath;
            if (!imgPath.contains("/public/storage/uploaded/")){
                phyPath = "/public/storage/uploaded/" + imgPath;
            }
            JSONObject jParam = new JSONObject();
            jParam.put("imgpath",phyPath);
            RpLogger.logInfo(String.format("downloadImg jParam:%s",jParam));
            String url = baseUrl + "/admin/download/files";
            ApiClient.getInstance().downloadBitmap(url,filter, jParam.toString(), callback);
            return true;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return false;
    }

    /**
     * Has three outcomes. A filled AppVersionInfo comes back when code is 200 and data.apk holds
     * all five keys. An AppVersionInfo with untouched fields comes back when the reply is empty,
     * lacks code or has another code. Null comes back when parsing throws, for example when code
     * is 200 but a key under data.apk is missing.
     */
    public AppVersionInfo getAppVersion(){
        AppVersionInfo avInfo = new AppVersionInfo();
        try {
            String url = baseUrl + "/admin/rtcroom/getappversion";
            String resp = ApiClient.getInstance().getWithParams(url,"",null);
            RpLogger.logInfo(String.format("getAppVersion res:%s",resp));
            if (!TextUtils.isEmpty(resp)){
                JSONObject jRes = new JSONObject(resp);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    if (code == 200){
                        JSONObject jData = jRes.getJSONObject("data");
                        JSONObject jApk = jData.getJSONObject("apk");
                        String apkVersion = jApk.getString("version");
                        int versionCode = jApk.getInt("versioncode");
                        String apkName = jApk.getString("apkname");
                        String apkInfo = jApk.getString("info");
                        int isNeed = jApk.getInt("isneed");
                        avInfo.version = apkVersion;
                        avInfo.versionCode = versionCode;
                        avInfo.apkName = apkName;
                        avInfo.info = apkInfo;
                        avInfo.isNeed = isNeed;
                    }
                }
            }
            return avInfo;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return null;
    }

    /**
     * Asks for the list tied to this device, keyed by device_id from AppConfig. Returns the raw
     * reply, or an empty string on error.
     */
    public String getHaveInfoList(){
        try {
            String strDeviceId = AppConfig.getInstance().deviceId;
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("device_id",strDeviceId);

            RpLogger.logInfo(String.format("getHaveInfoList param:%s",jsonParams.toString()));

            String url = baseUrl + "/admin/rtcroom/gethaveinfolist";
            String resp = ApiClient.getInstance().postJson(url,jsonParams.toString());
            RpLogger.logInfo(String.format("getHaveInfoList res:%s",resp));

            return resp;
        }
        catch (Exception ex) {
            RpLogger.logException(ex);

        }
        return "";
    }
    /**
     * Always asks for page 1 with a limit of 5, so at most the first five entries are requested.
     * Unlike getHaveInfoList, it sends no device_id.
     */
    public String getOwnInfoList(){
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("page",1);
            jsonParams.put("limit",5);
            String url = baseUrl + "/admin/rtcroom/getowninfolist";
            String resp = ApiClient.getInstance().postJson(url,jsonParams.toString());

            RpLogger.logInfo(String.format("getOwnDeviceInfoList res:%s",resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }
    /**
     * Posts the room id under rtcroom_id and returns the raw reply, or an empty string on error.
     */
    public String getPublicStatus(String rtcRoomId){
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("rtcroom_id",rtcRoomId);
            RpLogger.logInfo(String.format("getPublicStatus param:%s",jsonParam));
            String url = baseUrl + "/admin/rtcroom/getpublicstatus";
            String resp = ApiClient.getInstance().postJson(url,jsonParam.toString());
            RpLogger.logInfo(String.format("getPublicStatus res:%s",resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }
    /**
     * Looks up the room by the device id passed in rather than AppConfig's own. Returns the raw
     * reply, or an empty string.
     */
    public String getRoomInfoByDeviceId(String deviceId){
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("device_id",deviceId);
            RpLogger.logInfo(String.format("getRoomInfoByDeviceId param:%s",jParam.toString()));
            String url = baseUrl + "/admin/rtcroom/getroominfo";
            String resp = ApiClient.getInstance().postJson(url,jParam.toString());
            RpLogger.logInfo(String.format("getRoomInfoByDeviceId res:%s",resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }

        return "";
    }

    /**
     * Sends nothing and returns an empty string unless AccountInfo reports credentials. Otherwise
     * it returns data.screen_img from a code 200 reply. An empty reply, another code or a parse
     * error also give an empty string, so callers cannot tell these cases apart.
     */
    public String getRoomScreenImg(String roomId){
        try {
            if (AccountInfo.getInstance().hasCredentials()){
                JSONObject jParam = new JSONObject();
                jParam.put("rtcroom_id",roomId);
                RpLogger.logInfo(String.format("getRoomScreenImg param:%s",jParam));
                String url = baseUrl + "/admin/rtcroom/getroomscreenimg";
                String resp = ApiClient.getInstance().postJson(url,jParam.toString());
                RpLogger.logInfo(String.format("getRoomScreenImg res:%s",resp));
                JSONObject jResp = null;
                if (!TextUtils.isEmpty(resp)){
                    jResp = new JSONObject(resp);
                    if (jResp.has("code")){
                        int status = jResp.getInt("code");
                        if (status == 200){
                            JSONObject jData = jResp.getJSONObject("data");
                            return jData.getString("screen_img");
                        }
                    }
                }

            }

        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }

    /**
     * Returns data.timespand from a code 200 reply. An empty reply, a missing code or another code
     * return the fallback constant. Any exception returns 0 without logging. Callers can therefore
     * get three kinds of value: the server's time, the fallback, or 0.
     */
    public long getServerTime(){
        try {
            // 2100-01-01 00:00:00 UTC, used when the server gives no time
            long exceptTs = 4102416000L;
            String url = baseUrl + "/admin/rtcroom/getservertime";
            String resp = ApiClient.getInstance().getWithParams(url,"",null);
            RpLogger.logInfo(String.format("getServerTime res:%s",resp));
            if (!TextUtils.isEmpty(resp)){
                JSONObject jResp = new JSONObject(resp);
                if (jResp.has("code")){
                    int status = jResp.getInt("code");
                    if (status == 200){
                        JSONObject jData = jResp.getJSONObject("data");
                        return jData.getLong("timespand");
                    }
                }

            }
            return exceptTs;
        }
        catch (Exception ex){
        }
        return 0;
    }

    /**
     * Asks the server to send a code to the given phone number and returns the raw reply. The code
     * itself is checked later through smsCodeLogin.
     */
    public  String getSmsCode(String phone){
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("phonenum",phone);
            RpLogger.logInfo(String.format("getSmsCode jParam:%s",jParam.toString()));
            String url = baseUrl + "/admin/users/getsmscode";
            String resp = ApiClient.getInstance().postJson(url,jParam.toString());
            RpLogger.logInfo(String.format("getSmsCode res:%s",resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }
    /**
     * Uses the same fixed paging as getOwnInfoList, page 1 with limit 5, but calls getinfolist.
     * Returns the raw reply, or an empty string.
     */
    public String getSquareDevicesList(){
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("page",1);
            jParam.put("limit",5);
            String url = baseUrl + "/admin/rtcroom/getinfolist";
            String res = ApiClient.getInstance().postJson(url,jParam.toString());
            RpLogger.logInfo(String.format("getSquareDevicesList res:%s",res));
            return res;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }

    /**
     * Fetches login and room data for this device by its AppConfig device id, and
     * UserSession.loadSubPhoneLoginInfo parses the reply. On failure it prints the stack trace
     * rather than logging through RpLogger, then returns an empty string.
     */
    public String getSubPhoneLoginMsg() {
        try {
            JSONObject jParam = new JSONObject();
            String deviceId = AppConfig.getInstance().deviceId;
            jParam.put("device_id", deviceId);
            RpLogger.logInfo(String.format("getSubPhoneLoginMsg param:%s", jParam.toString()));
            String url = baseUrl + "/admin/users/subphonegetloginmsg";
            String res = ApiClient.getInstance().postJson(url, jParam.toString());
            RpLogger.logInfo(String.format("getSubPhoneLoginMsg res:%s", res));
            return res;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * GET that depends on whatever token is already set on ApiClient; loadUserWithToken and
     * UserSession.refreshUserInfo go through it. A ConnectException is logged through RpLogger and
     * other exceptions are only printed. Both return an empty string.
     */
    public String getUserMsg(){
        try {
            String url = baseUrl + "/admin/users/getusermsg";
            String resp = ApiClient.getInstance().getWithParams(url,"",null);
            RpLogger.logInfo(String.format("getUserMsg res:%s",resp));
            return resp;
        }
        catch (ConnectException cex){
            RpLogger.logException(cex);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return  "";
    }

    /**
     * Same GET pattern and error handling as getUserMsg. UserSession.loadWxUserInfo reads
     * headimgurl and nickname from the reply.
     */
    public String getWxUserInfo(){
        try {
            String url = baseUrl + "/admin/users/getwxuserinfo";
            String resp = ApiClient.getInstance().getWithParams(url,"",null);
            RpLogger.logInfo(String.format("getWxUserInfo res:%s",resp));
            return resp;
        }
        catch (ConnectException cex){
            RpLogger.logException(cex);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return  "";
    }
    /**
     * Posts user_name and pass and returns the raw reply for UserSession.loginWithPassword. Any
     * exception gives an empty string.
     */
    public String login(String userName,String pass){
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("user_name",userName);
            // logged before the password is added
            RpLogger.logInfo(String.format("login jParam:%s",jParam.toString()));
            jParam.put("pass",pass);
            String url = baseUrl + "/admin/users/login";
            String resp = ApiClient.getInstance().postJson(url,jParam.toString());
            RpLogger.logInfo(String.format("login res:%s",resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }
    /**
     * Creates a listing when rtcRoomId is empty and updates one otherwise. In the update case the
     * id is put into the body and the URL switches from publicphoneinfo to updatepublicphoneinfo.
     * Any exception returns roomId, which is still the empty string.
     */
    public String publishPhoneInfo(String rtcRoomId,boolean isVipRoom,String unitPrice,String featureDesp, String picDesp,String roomPasswd,String imgNames){
        String roomId = "";
        try {
            JSONObject jParam = new JSONObject();
            if (!TextUtils.isEmpty(rtcRoomId)){
                jParam.put("rtcroom_id",rtcRoomId);
            }

            // The flag is inverted: isVipRoom true sends is_public 0, and false sends 1.
            jParam.put("is_public",isVipRoom ? 0 : 1);
            // unitPrice must be a decimal integer string. For example, 15 is sent as the number
            // 15, while an empty string or 1.5 throws NumberFormatException and the method returns
            // an empty string.
            jParam.put("unit_price",Integer.valueOf(unitPrice));
            // picDesp fills phone_intro and featureDesp fills phone_content.
            jParam.put("phone_intro",picDesp);
            jParam.put("phone_content",featureDesp);
            jParam.put("room_password",roomPasswd);
            jParam.put("img_data",imgNames);
            String deviceId = AppConfig.getInstance().deviceId;
            jParam.put("device_id",deviceId);
            RpLogger.logInfo(String.format("publishPhoneInfo param:%s",jParam.toString()));
            String resp = "";
            String url = baseUrl;
            if (TextUtils.isEmpty(rtcRoomId)){
                url += "/admin/rtcroom/publicphoneinfo";
                resp = ApiClient.getInstance().postJson(url,jParam.toString());
            }
            else {
                url += "/admin/rtcroom/updatepublicphoneinfo";
                resp = ApiClient.getInstance().postJson(url,jParam.toString());
            }

            RpLogger.logInfo(String.format("publishPhoneInfo res:%s",resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return roomId;
    }

    /**
     * Builds the same body as publishPhoneInfo, with the same is_public and unit_price rules. The
     * differences are that rtcroom_id is always included, even when empty, and the request always
     * goes to publicsubphoneinfo.
     */
    public String publishSubPhoneInfo(String rtcRoomId, boolean isVipRoom, String unitPrice, String featureDesp, String picDesp, String roomPasswd, String imgNames) {
        String roomId = "";
        try {
            JSONObject jParam = new JSONObject();


            jParam.put("is_public", isVipRoom ? 0 : 1);
            jParam.put("unit_price", Integer.valueOf(unitPrice));
            jParam.put("phone_intro", picDesp);
            jParam.put("phone_content", featureDesp);
            jParam.put("room_password", roomPasswd);
            jParam.put("img_data", imgNames);
            String deviceId = AppConfig.getInstance().deviceId;
            jParam.put("rtcroom_id", rtcRoomId);
            jParam.put("device_id", deviceId);
            RpLogger.logInfo(String.format("publishSubPhoneInfo param:%s", jParam.toString()));
            String resp = "";
            String url = baseUrl + "/admin/rtcroom/publicsubphoneinfo";
            resp = ApiClient.getInstance().postJson(url, jParam.toString());
            RpLogger.logInfo(String.format("publishSubPhoneInfo res:%s", resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return roomId;
    }

    /**
     * Returns data.token from a code 200 reply. An empty reply, another code, a connection failure
     * or a parse error all give an empty string. UserSession.loginByToken stores whatever comes
     * back.
     */
    public String refreshToken(String oldToken){
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("token",oldToken);
            RpLogger.logInfo(String.format("refreshToken jParam:%s",jParam.toString()));
            String url = baseUrl + "/admin/users/refreshtoken";
            String resp = ApiClient.getInstance().postJson(url,jParam.toString());
            RpLogger.logInfo(String.format("refreshToken res:%s",resp));
            String newToken = "";
            if (!TextUtils.isEmpty(resp)){
                JSONObject jRes = new JSONObject(resp);
                if (jRes.has("code")){
                    int code= jRes.getInt("code");
                    if (code == 200){
                        JSONObject jData = jRes.getJSONObject("data");
                        newToken = jData.getString("token");
                    }
                }
            }
            return newToken;
        }
        catch (ConnectException cEx){
            RpLogger.logException(cEx);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * GET with no parameters of its own. Returns the raw reply, with the same error handling as
     * getUserMsg.
     */
    public String setUserInvalid(){
        try {
            String url = baseUrl + "/admin/users/setusrinvalid";
            String resp = ApiClient.getInstance().getWithParams(url,"",null);
            RpLogger.logInfo(String.format("setUserInvalid res:%s",resp));
            return resp;
        }
        catch (ConnectException cex){
            RpLogger.logException(cex);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return  "";
    }
    /**
     * Posts the phone number together with the received code. UserSession.loginBySmsCode parses
     * the reply.
     */
    public String smsCodeLogin(String phone,String smsCode){
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("phonenum",phone);
            jParam.put("code",smsCode);
            RpLogger.logInfo(String.format("smsCodelogin jParam:%s",jParam.toString()));
            String url = baseUrl + "/admin/users/smscodelogin";
            String resp = ApiClient.getInstance().postJson(url,jParam.toString());
            RpLogger.logInfo(String.format("smsCodelogin res:%s",resp));
            return resp;
        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return "";
    }

    /**
     * Returns false without a request when AccountInfo has no credentials, and true only on code
     * 200. imgName is always prefixed with the upload folder, so s.jpg is stored as
     * /public/storage/uploaded/s.jpg. Unlike downloadImage, it does not check whether the name
     * already holds that prefix.
     */
    public boolean updateScreenImg(String roomId,String imgName){
        try {
            if (AccountInfo.getInstance().hasCredentials()){
                JSONObject jParam = new JSONObject();
                jParam.put("rtcroom_id",roomId);
                String phyPath = "/public/storage/uploaded/" + imgName;
                jParam.put("screen_img",phyPath);
                RpLogger.logInfo(String.format("updateScreenImg param:%s",jParam));
                String url = baseUrl + "/admin/rtcroom/updatescreenimg";
                String resp = ApiClient.getInstance().postJson(url,jParam.toString());
                RpLogger.logInfo(String.format("updateScreenImg res:%s",resp));
                JSONObject jResp = null;
                if (!TextUtils.isEmpty(resp)){
                    jResp = new JSONObject(resp);
                    if (jResp.has("code")){
                        int status = jResp.getInt("code");
                        if (status == 200){
                            return true;
                        }
                    }
                }

            }

        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return false;
    }

}

/*
 * Holds the signed-in user's profile and token in one shared, mutable object filled from ServerApi
 * replies. Each login path (token, password, SMS code, wx code or the sub-phone lookup) reads the
 * same code, msg and data envelope. It copies the data fields into the public fields and calls
 * setToken, which also hands the token to ApiClient. A 401 from the profile requests empties the
 * session through clearSession. logout also blanks the saved AppConfig entries and stops the
 * floating service.
 */
package com.welbebex;

import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONObject;

public class UserSession {

    /**
     * volatile so a thread that skips the lock in getInstance never sees a partly built object.
     */
    private static volatile UserSession instance = null;
    private final static byte[] lock = new byte[0];
    public String phone = "";
    public String realName = "";
    public String token = "";
    public String userName = "";
    public String nickname = "";
    public Bitmap avatar = null;
    public int coin = 0;
    public int vip = 0;
    public String headImgUrl = "";
    /**
     * Starts at -1, while clearSession sets 0, so -1 marks a session that was never cleared.
     */
    public int state = -1;

    public static UserSession getInstance(){
        if (instance == null){
            synchronized (lock){
                if (instance == null){
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }



    /**
     * The callback gets 202 with the user name on success and 201 with the server's msg otherwise.
     * The 201 case includes a 401, after clearSession, and an empty message when the reply is
     * empty or lacks code. On success the token is refreshed, and whatever refreshToken returns,
     * even an empty string, is saved under token in AppConfig and installed by setToken. An
     * exception skips the callback and returns false.
     */
    public boolean loginByToken(String token, ResultCallback callback){
        try {
            String res = ServerApi.getInstance().loadUserWithToken(token);
            String retMsg = "";
            if (!TextUtils.isEmpty(res)){
                JSONObject jRes = new JSONObject(res);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    String msg = jRes.getString("msg");
                    retMsg = msg;

                        if (code == 200){
                            JSONObject jData = jRes.getJSONObject("data");
                            String nickname = jData.getString("user_name");
                            int nCoin = jData.getInt("coin");
                            int nVip = jData.getInt("vip");
                            String ph = jData.getString("phone");
                            String name = jData.getString("realName");
                            setUserInfo(ph,name,nickname,nCoin,nVip);
                            //刷新token
                            String tk = ServerApi.getInstance().refreshToken(token);
                            AppConfig.getInstance().putString("token",tk);
                            setToken(tk);
                            if (callback != null){
                                callback.onResult(202,nickname);
                            }
                            return true;

                    }
                    else if (code == 401){
                        clearSession();
                    }

                }
            }
            if (callback != null){
                callback.onResult(201,retMsg);
            }


        }
        catch (Exception ex){
            RpLogger.logException(ex);
        }
        return false;
    }

    /**
     * Resets only the in-memory fields. The token saved in AppConfig and the one set on ApiClient
     * are left as they were; logout blanks the AppConfig copy.
     */
    public void clearSession(){
        phone = "";
        realName = "";
        token = "";
        userName = "";
        coin = 0;
        vip = 0;
        nickname = "";
        headImgUrl = "";
        avatar = null;
        state = 0;

    }

    /**
     * Applies data.baseinfo through AccountInfo.setRoomInfo before reading data.logininfo. If
     * logininfo is missing, getJSONObject throws, so the room info stays set but the method
     * returns false. The login part sets phone, realName, token, userName and vip, but not coin or
     * nickname.
     */
    public boolean loadSubPhoneLoginInfo(){
        try {
            String resp = ServerApi.getInstance().getSubPhoneLoginMsg();
            if (!TextUtils.isEmpty(resp)){
                JSONObject jRes = new JSONObject(resp);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    String strMsg = jRes.getString("msg");
                    if (code == 200){
                        JSONObject jData = jRes.getJSONObject("data");
                        JSONObject jBaseInfo = jData.getJSONObject("baseinfo");
                        if (jBaseInfo != null){
                            String roomId = jBaseInfo.getString("rtcroom_id");
                            String roomAddr = jBaseInfo.getString("room_addr");
                            String paramAddr = jBaseInfo.getString("param_addr");
                            String paramId = jBaseInfo.getString("param_id");
                            String paramToken = jBaseInfo.getString("param_token");
                            AccountInfo.getInstance().setRoomInfo(roomId,roomAddr,paramAddr,paramId,paramToken);
                        }
                        JSONObject jLoginInfo = jData.getJSONObject("logininfo");
                        if (jLoginInfo != null){
                            phone = jLoginInfo.getString("phone");
                            realName = jLoginInfo.getString("realName");
                            token = jLoginInfo.getString("token");
                            userName = jLoginInfo.getString("user_name");
                            vip = jLoginInfo.getInt("vip");
                            setToken(token);
                        }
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
     * Fills only headImgUrl and nickname, leaving the other fields as they were. A 401 clears the
     * session and, like any other failure, returns false.
     */
    public boolean loadWxUserInfo(){
        try {
            String res = ServerApi.getInstance().getWxUserInfo();
            if (!TextUtils.isEmpty(res)){
                JSONObject jRes = new JSONObject(res);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    String strMsg = jRes.getString("msg");
                    if (code == 200){
                        JSONObject jData = jRes.getJSONObject("data");
                        String headimgurl = jData.getString("headimgurl");
                        String nickname = jData.getString("nickname");
                        setHeadImgUrl(headimgurl);
                        setNickname(nickname);
                        return true;
                    }
                    else if (code == 401){
                        clearSession();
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
     * Judged only by userName being non-empty, so a session holding a token but an empty userName
     * counts as logged out.
     */
    public  boolean isLoggedIn(){
        if (!TextUtils.isEmpty(userName) ){
            return true;
        }
        return false;
    }

    /**
     * Copies the data fields straight into this object, and each getString or getInt throws on a
     * missing key. So a reply without updated_at returns false even though the fields before it
     * were already written. nickname is not touched.
     */
    public boolean loginWithPassword(String userName,String pass){
        try {
            String resp = ServerApi.getInstance().login(userName,pass);
            if (!TextUtils.isEmpty(resp)){
                JSONObject jRes = new JSONObject(resp);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    String msg = jRes.getString("msg");
                    if (code == 200){
                        JSONObject jData = jRes.getJSONObject("data");
                        phone = jData.getString("phone");
                        realName = jData.getString("realName");
                        token = jData.getString("token");
                        // The parameter userName shadows the field, so the qualified name is what
                        // writes the field.
                        UserSession.this.userName = jData.getString("user_name");
                        coin = jData.getInt("coin");
                        vip = jData.getInt("vip");
                        String updatedAt = jData.getString("updated_at");
                        setToken(token);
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
     * First blanks the saved user name, password, token and rnd_pass and resets is_subphone to 0.
     * Then it clears the in-memory session and resets SessionManager. Last, it stops the float
     * service with MainActivity.activityContext.
     */
    public void logout(){
        AppConfig.getInstance().putString("user_name","");
        AppConfig.getInstance().putString("pwd","");
        AppConfig.getInstance().putString("token","");
        AppConfig.getInstance().putString("rnd_pass","");
        AppConfig.getInstance().putInt("is_subphone",0);
        UserSession.getInstance().clearSession();
        SessionManager.getInstance().reset();
        FloatServiceHelper.stopFloatService(MainActivity.activityContext,null);

    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    /**
     * The given nickname fills both userName and nickname, so isLoggedIn turns true whenever it is
     * non-empty.
     */
    public void setUserInfo(String phone,String realName,String nickname,int coin,int vip){
        this.phone =phone;
        this.realName = realName;
        this.userName = nickname;
        this.coin = coin;
        this.vip = vip;
        this.nickname = nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Keeps the field and ApiClient's token equal. Writing token directly, as clearSession does,
     * leaves ApiClient holding the previous one.
     */
    public void setToken(String token){
        this.token = token;
        ApiClient.getInstance().setToken(this.token);
    }
    /**
     * Uses the same parsing and field copy as loginWithPassword, fed by smsCodeLogin. Returns
     * false on an empty reply, a code other than 200 or a missing key.
     */
    public boolean loginBySmsCode(String phone,String smsCode){
        try {
            String res = ServerApi.getInstance().smsCodeLogin(phone,smsCode);
            if (!TextUtils.isEmpty(res)){
                JSONObject jRes = new JSONObject(res);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    String msg = jRes.getString("msg");
                    if (code == 200){
                        JSONObject jData = jRes.getJSONObject("data");
                        UserSession.this.phone = jData.getString("phone");
                        realName = jData.getString("realName");
                        token = jData.getString("token");
                        userName = jData.getString("user_name");
                        coin = jData.getInt("coin");
                        vip = jData.getInt("vip");
                        String updateAt = jData.getString("updated_at");
                        setToken(token);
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
     * Uses the same profile parsing as loginByToken, but relies on the token already on ApiClient
     * and does no token refresh or callback. A 401 clears the session.
     */
    public boolean refreshUserInfo(){
        try {
            String res = ServerApi.getInstance().getUserMsg();
            if (!TextUtils.isEmpty(res)){
                JSONObject jRes = new JSONObject(res);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    String strMsg = jRes.getString("msg");
                    if (code == 200){
                        JSONObject jData = jRes.getJSONObject("data");
                        String nickname = jData.getString("user_name");
                        int nCoin = jData.getInt("coin");
                        int nVip = jData.getInt("vip");

                        String ph = jData.getString("phone");
                        String name = jData.getString("realName");
                        setUserInfo(ph,name,nickname,nCoin,nVip);
                        return true;
                    }
                    else if (code == 401){
                        clearSession();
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
     * Uses the same field copy and failure cases as loginWithPassword, fed by the wxLogin reply.
     */
    public boolean loginByWx(String wxCode){
        try {
            String res = ServerApi.getInstance().wxLogin(wxCode);
            if (!TextUtils.isEmpty(res)){
                JSONObject jRes = new JSONObject(res);
                if (jRes.has("code")){
                    int code = jRes.getInt("code");
                    String msg = jRes.getString("msg");
                    if (code == 200){
                        JSONObject jData = jRes.getJSONObject("data");
                        phone = jData.getString("phone");
                        realName = jData.getString("realName");
                        token = jData.getString("token");
                        userName = jData.getString("user_name");
                        coin = jData.getInt("coin");
                        vip = jData.getInt("vip");
                        String updateAt = jData.getString("updated_at");
                        setToken(token);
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

}

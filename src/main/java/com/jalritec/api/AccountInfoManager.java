/*
 * Keeps the signed-in user's token, profile, userRonglian credentials, balances, flags and
 * location settings in key-value preferences, behind a lazily created shared instance. Server JSON
 * comes in through saveAccountInfoWithLogin or saveAccountInfoWithLoadedUserInfo. These split it
 * into "user", "userRonglian" and "userProperty" sections and pass each field to a typed setter,
 * which skips values that fail its guard. The reload methods start GET requests with this object
 * as the callback; onRequestSuccess routes each reply by request tag back into the same save paths
 * and then broadcasts NOTIFICATION_PROPERTY_SUC. User-id changes and logout reach
 * PropertyChangeListeners, while phone binding and reload completion go out as broadcast Intents.
 */
package com.jalritec.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.common.PFPage;
import com.jalritec.common.PFSystemTime;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity2.PFCityActivity;

import fyc.framework.util.PrefsUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoManager implements RoboSpiceInterface {
    public  static final String TAG = "AccountInfoManager";
    private static final String STANDARD_APP_IS_REVIEW_KEY = "STANDARD_APP_IS_REVIEW_KEY";
    private static final String STANDARD_IS_PHONE_REGIST_KEY = "STANDARD_IS_PHONE_REGIST_KEY";
    private static final String STANDARD_IAP_PAY_MODE_KEY = "STANDARD_IAP_PAY_MODE_KEY";
    private static final String STANDARD_IAP_UPDATE_BVRS_KEY = "STANDARD_IAP_UPDATE_BVRS_KEY";
    private static final String STANDARD_IAP_ADS_POP_BVRS_KEY = "STANDARD_IAP_ADS_POP_BVRS_KEY";
    private static final String STANDARD_IS_FORCE_TIPS_KEY = "STANDARD_IS_FORCE_TIPS_KEY";
    private static final String STANDARD_IS_ADS_READ_KEY = "STANDARD_IS_ADS_READ_KEY";
    /**
     * Tag for the user-property reload; onRequestSuccess compares it case-insensitively. The
     * profile and teacher-summary requests use the inline literals "loadRequestTag" and
     * "fourthRequestTag" instead.
     */
    static final String infoRequestTag = "infoRequestTag";

    /**
     * Preference keys, one per stored value. Keys that are removed or overwritten together must
     * stay in step with clearAccountInfoWithLogout, which lists them one by one.
     */
    static String standardLocationOpenProvinceKey = "locationOpenProvinceKey";
    static String standardLocationOpenCityKey = "locationOpenCityKey";
    static String standardLocationDeviceProvinceKey = "locationDeviceProvinceKey";
    static String standardLocationDeviceCityKey = "locationDeviceCityKey";
    static String userSelectedCityKey = "userSelectedCityKey";
    static String userSelectedCityLatitudeKey = "userSelectedCityLatitudeKey";
    static String userSelectedCityLongitudeKey = "userSelectedCityLongitudeKey";
    static String userSelectedCityCodeKey = "userSelectedCityCodeKey";
    static String userSelectedCityVarCodeKey = "userSelectedCityVarCodeKey";
    static String standardUserIdKey = "userIdKey";
    static String standardUserPhoneNumKey = "userPhoneKey";
    static String standardUserNicknameKey = "userNickKey";
    static String standardUserGenderKey = "userGenderKey";
    static String standardUserPortraitKey = "userPortraitKey";
    static String standardUserDescAudioKey = "userDescAudioKey";
    static String standardUserBirthKey = "userBirthKey";
    static String standardUserAlbumKey = "userAlbumKey";
    static String standardUserDescriptionKey = "userDescriptionKey";
    static String standardUserTagKey = "userTagKey";
    static String standardTeacherKey = "standardTeacherKey";
    static String standardRonglianSidKey = "ronglianSidKey";
    static String standardRonglianPwdKey = "ronglianPwdKey";
    static String standardRonglianTokenKey = "ronglianTokenKey";
    static String standardRonglianVoipKey = "ronglianVoipKey";
    static String standardPropertyPointKey = "propertyPointKey";
    static String standardPropertyCoinKey = "propertyCoinKey";
    static String standardPropertySuperVipKey = "propertySuperVipKey";
    static String standardPropertyVipExpireKey = "propertyVipExpireKey";
    static String standardPropertyCallPriceKey = "propertyCallPriceKey";
    static String standardPropertyLoginStatusKey = "propertyLoginStatusKey";
    static String standardPropertyRMBKey = "standardPropertyRMBKey";

    static String standardLocationDidUpdateKey = "locationDidUpdateKey";
    static String standardLocationLongitudeKey = "locationLongitudeKey";
    static String standardLocationLatitudeKey = "locationLatitudeKey";
    static String standardLocationCityKey = "locationCityKey";
    /**
     * Held only in this static field, not in preferences, so a city set through saveLocationCity
     * lasts only while the process is alive. isInOpenCity falls back to it when no city has been
     * selected.
     */
    static String standardLocationCity = "成都";

    static String identifierUserProperty = "loadUserProperty";

    /**
     * Single instance handed out by sharedManager; onRequestSuccess and the reload methods also go
     * through it rather than through this.
     */
    static AccountInfoManager _sharedManager = null;
    /**
     * Carries the "userId" and "NOTIFICATION_USER_LOG_OUT" events to registered listeners.
     * PropertyChangeSupport skips an event when the old and new values are equal and non-null.
     */
    private         final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private Context mContext = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards. The constructor
     * reads the application instance, so that must exist before the first call.
     */
    public static AccountInfoManager sharedManager() {
        if (_sharedManager == null) {
            _sharedManager = new AccountInfoManager();
        }
       return _sharedManager;
    }


    /**
     * PropertyChangeSupport would register the same listener twice and notify it twice, so
     * membership is checked first. Calling this again with a listener already present only logs
     * the unchanged count.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {  
        List<PropertyChangeListener> list = Arrays.asList(changeSupport.getPropertyChangeListeners());
        if (!list.contains(listener)) {
            changeSupport.addPropertyChangeListener(listener);
        }
        String s = String.format ("addPropertyChangeListener(%s); number of listeners is  %d", listener, changeSupport.getPropertyChangeListeners().length);
        Log.i(TAG, s);
    }  
  
    public void removePropertyChangeListener(PropertyChangeListener listener) {  
        changeSupport.removePropertyChangeListener(listener);   
        String s = String.format ("removePropertyChangeListener(%s); number of listeners is %d", listener, changeSupport.getPropertyChangeListeners().length);
        Log.i(TAG, s);
    }  

    public AccountInfoManager() {
        this.mContext = MusicApplication.shareInstance();
    }

    /**
     * Handles the login reply. Unlike the loaded-info path it has no "userProperty" section and
     * does not null-check the sections here, because saveDicyWithUserInfo and
     * saveDicyWithUserRonglian check for null themselves. The token is written straight to
     * preferences, without the non-empty guard that saveLoginUserToken applies.
     */
    public void saveAccountInfoWithLogin(JSONObject dic) {
        String userToken = dic.optString("X-MEET-USER-TOKEN");
        if (userToken != null) {
            PrefsUtils.putValue(this.mContext, "X-MEET-USER-TOKEN", userToken);
        }
        JSONObject userInfo = dic.optJSONObject("user");
        this.saveDicyWithUserInfo(userInfo);
        JSONObject rong = dic.optJSONObject("userRonglian");
        this.saveDicyWithUserRonglian(rong);
    }

    /**
     * Handles replies from the property and profile reloads. Each of the three sections is saved
     * only when present, so a reply holding just "userProperty" leaves the stored profile and
     * credentials untouched.
     */
    public void saveAccountInfoWithLoadedUserInfo(JSONObject dic) {
        JSONObject userInfo = dic.optJSONObject("user");
        if (userInfo != null) {
            this.saveDicyWithUserInfo(userInfo);
        }

        JSONObject rong = dic.optJSONObject("userRonglian");
        if (rong != null) {
            this.saveDicyWithUserRonglian(rong);
        }

        JSONObject property = dic.optJSONObject("userProperty");
        if (property != null) {
            this.saveDicyWithUserProperty(property);
        }
    }

    /**
     * Removes token, profile, credential and balance keys, then writes 0 as the user id so
     * isUserLogined turns false. The teacher flag, login status, review/pay settings and location
     * keys are left as they are. The event goes from false to true, so it reaches listeners on
     * every call.
     */
    public void clearAccountInfoWithLogout() {
        PrefsUtils.removeKey(this.mContext, "X-MEET-USER-TOKEN");
        PrefsUtils.removeKey(this.mContext, standardUserIdKey);
        PrefsUtils.removeKey(this.mContext, standardUserPhoneNumKey);
        PrefsUtils.removeKey(this.mContext, standardUserNicknameKey);
        PrefsUtils.removeKey(this.mContext, standardUserGenderKey);
        PrefsUtils.removeKey(this.mContext, standardUserPortraitKey);
        PrefsUtils.removeKey(this.mContext, standardUserDescAudioKey);
        PrefsUtils.removeKey(this.mContext, standardUserBirthKey);
        PrefsUtils.removeKey(this.mContext, standardUserAlbumKey);
        PrefsUtils.removeKey(this.mContext, standardUserDescriptionKey);
        PrefsUtils.removeKey(this.mContext, standardUserTagKey);

        PrefsUtils.removeKey(this.mContext, standardRonglianSidKey);
        PrefsUtils.removeKey(this.mContext, standardRonglianPwdKey);
        PrefsUtils.removeKey(this.mContext, standardRonglianTokenKey);
        PrefsUtils.removeKey(this.mContext, standardRonglianVoipKey);

        PrefsUtils.removeKey(this.mContext, standardPropertyPointKey);
        PrefsUtils.removeKey(this.mContext, standardPropertyCoinKey);
        PrefsUtils.removeKey(this.mContext, standardPropertySuperVipKey);
        PrefsUtils.removeKey(this.mContext, standardPropertyVipExpireKey);
        PrefsUtils.removeKey(this.mContext, standardPropertyCallPriceKey);
        PrefsUtils.removeKey(this.mContext, standardPropertyRMBKey);

        PrefsUtils.putValue(this.mContext, standardUserIdKey, 0);

        this.changeSupport.firePropertyChange("NOTIFICATION_USER_LOG_OUT", false, true);
        PFPage.empty();
    }

    /**
     * Missing fields arrive as optInt 0 or optString "", which most setters below ignore. For
     * example, a reply without "nickname" keeps the old nickname. A missing "id" stores nothing
     * but still fires a userId event from the old id to 0. Description and tags have no guard, so
     * an empty value overwrites them.
     */
    public void saveDicyWithUserInfo(JSONObject dic) {
        if (dic != null) {
            int userId = dic.optInt("id");
            this.saveLoginUserId(userId);

            String nickname = dic.optString("nickname");
            this.saveLoginUserNickname(nickname);

            int portraitId = dic.optInt("portrait");
            this.saveLoginUserPortrait(portraitId);

            String birth = dic.optString("birthday");
            this.saveLoginUserBirth(birth);

            int gender = dic.optInt("gender");
            this.saveLoginUserGender(gender);

            int descriptionAudio = dic.optInt("description_audio");
            this.saveLoginUserDescAudio(descriptionAudio);

            String album = dic.optString("album");
            this.saveLoginUserAlbum(album);

            String description = dic.optString("description");
            this.saveLoginUserDescription(description);

            String tags = dic.optString("tags");
            this.saveLoginUserTag(tags);
        }
    }

    /**
     * Each value is stored only when non-empty, so a missing key keeps the earlier credential.
     * Note the crossover in names: "sub_token" goes to the token key and "voip_account" goes to
     * the voip key.
     */
    public void saveDicyWithUserRonglian(JSONObject dic) {
        if (dic != null) {
            String sub_account_sid = dic.optString("sub_account_sid");
            this.saveUserRonglianSid(sub_account_sid);

            String sub_token = dic.optString("sub_token");
            this.saveUserRonglianVoipToken(sub_token);

            String voip_account = dic.optString("voip_account");
            this.saveUserRonglianVoipAccount(voip_account);

            String voip_pwd = dic.optString("voip_pwd");
            this.saveUserRonglianPwd(voip_pwd);
        }
    }



    /**
     * optDouble gives NaN for a missing key, and NaN >= 0 is false, so an absent vip_expire,
     * call_price or rmb keeps the stored value. A missing point, coin or super_vip comes back from
     * optInt as 0, which passes the >= 0 guard and overwrites the stored value with 0.
     */
    public void saveDicyWithUserProperty(JSONObject dic) {
        if (dic != null) {
            String userPhoneNum = dic.optString("phone");
            this.saveLoginUserPhoneNum(userPhoneNum);

            int userPoint = dic.optInt("point");
            this.saveUserPropertyPoint(userPoint);

            int userCoin = dic.optInt("coin");
            this.saveUserPropertyCoin(userCoin);

            int superVipId = dic.optInt("super_vip");
            this.saveUserPropertySuperVip(superVipId);

            float vipExpire = (float) dic.optDouble("vip_expire");
            this.saveUserPropertyVipExpire(vipExpire);

            float callPrice = (float) dic.optDouble("call_price");
            this.saveUserPropertyCallPrice(callPrice);

            float rmb = (float) dic.optDouble("rmb");
            this.saveUserPropertyRMB(rmb);
            }
    }

    /**
     * Uses the literal key "X-MEET-USER-TOKEN", the same one written at login and removed at
     * logout; "" comes back when nothing is stored.
     */
    public String loginUserToken() {
        return PrefsUtils.getString(this.mContext, "X-MEET-USER-TOKEN", "");
    }

    public void saveLoginUserToken(String token) {
        if (token.length() > 0) {
            PrefsUtils.putValue(this.mContext, "X-MEET-USER-TOKEN", token);
        }
    }

    /**
     * Set to true by the teacher-summary reply. Nothing shown here sets it to false, and logout
     * does not remove it.
     */
    public boolean isTeacher() {
        return PrefsUtils.getBoolean(mContext, standardTeacherKey, false);
    }
    
    public void saveTeacher(boolean teacher) {
          PrefsUtils.putValue(mContext, standardTeacherKey, teacher);
    }

    /**
     * True only for a stored id above zero. Logout writes 0 and saveLoginUserId never stores a
     * non-positive id.
     */
    public boolean isUserLogined() {
        return this.loginUserId() > 0;
    }

    public int loginUserId() {
        return PrefsUtils.getInt(this.mContext, standardUserIdKey, 0);
    }

    /**
     * The old id is read before writing so the event carries both values. For example, old 0 and
     * new 42 stores 42 and notifies; new 42 over old 42 stores again but PropertyChangeSupport
     * stays silent; new 0 over old 42 stores nothing yet reports 42 to 0.
     */
    public void saveLoginUserId(int id) {
        int old = this.loginUserId();
        if (id > 0) {
            PrefsUtils.putValue(this.mContext, standardUserIdKey, id);
        }

        changeSupport.firePropertyChange("userId", old, id);
    }

    public String loginUserNickname() {
        return PrefsUtils.getString(this.mContext, standardUserNicknameKey, "");
    }

    public void saveLoginUserNickname(String nickname) {
        if (nickname.length() > 0) {
            PrefsUtils.putValue(this.mContext, standardUserNicknameKey, nickname);
        }
    }

    public int loginUserGender() {
        return PrefsUtils.getInt(this.mContext, standardUserGenderKey, 0);
    }

    /**
     * Zero passes the guard, so a reply without "gender" resets the stored gender to 0.
     */
    public void saveLoginUserGender(int gender) {
        if (gender >= 0) {
            PrefsUtils.putValue(this.mContext, standardUserGenderKey, gender);
        }
    }

    public int loginUserPortrait() {
        return PrefsUtils.getInt(this.mContext, standardUserPortraitKey, 0);
    }

    public void saveLoginUserPortrait(int portrait) {
        if (portrait > 0) {
            PrefsUtils.putValue(this.mContext, standardUserPortraitKey, portrait);
        }
    }

    /**
     * Stored as decimal text by saveLoginUserDescAudio and parsed back, with "0" when absent. Any
     * non-numeric text under this key would make parseInt throw NumberFormatException.
     */
    public int loginUserDescAudio() {
        return Integer.parseInt(PrefsUtils.getString(this.mContext, standardUserDescAudioKey, "0"));
    }

    public void saveLoginUserDescAudio(int desc) {
        if (desc > 0) {
            PrefsUtils.putValue(this.mContext, standardUserDescAudioKey, "" + desc);
        }
    }


    public String loginUserBirth() {
        return PrefsUtils.getString(this.mContext, standardUserBirthKey, "");
    }

    public void saveLoginUserBirth(String birth) {
        if (birth.length() > 0) {
            PrefsUtils.putValue(this.mContext, standardUserBirthKey, birth);
        }
    }

    public String loginUserAlbum() {
        return PrefsUtils.getString(this.mContext, standardUserAlbumKey, "");
    }

    public void saveLoginUserAlbum(String album) {
        if (album.length() > 0) {
            PrefsUtils.putValue(this.mContext, standardUserAlbumKey, album);
        }
    }

    public String loginUserDescription() {
        return PrefsUtils.getString(this.mContext, standardUserDescriptionKey, "");
    }

    /**
     * No empty check, unlike the neighbouring setters, so "" from a missing JSON field replaces
     * the previous description.
     */
    public void saveLoginUserDescription(String description) {
            PrefsUtils.putValue(this.mContext, standardUserDescriptionKey, description);
    }

    public String loginUserTag() {
        return PrefsUtils.getString(this.mContext, standardUserTagKey, "");
    }

    public void saveLoginUserTag(String tag) {
       PrefsUtils.putValue(this.mContext, standardUserTagKey, tag);
    }

    /**
     * Needs at least one open list (provinces or cities) and at least one device location part;
     * otherwise the answer is false. Matching uses substring containment on the comma-joined list,
     * so a device province "B" is open against the list "A,B", and it would also match inside a
     * longer entry that contains "B".
     */
    public boolean userLocationIsOpen() {
        boolean result = false;

        String provinces = this.getOpenLocationWithProvinces();
        String cities = this.getOpenLocationWithCities();
        String userProvince = this.getDeviceProvince();
        String userCity = this.getDeviceCity();

        boolean configed = !(TextUtils.isEmpty(provinces) && TextUtils.isEmpty(cities));
        boolean locatied = !(TextUtils.isEmpty(userProvince) && TextUtils.isEmpty(userCity));

        if (configed && locatied) {
            boolean open = false;
            // The open-list getters return null for empty or "null" text, hence the null checks
            // before contains. The device getters return "" instead, which TextUtils.isEmpty
            // screens out.
            if (provinces != null && !TextUtils.isEmpty(userProvince)) {
                open |= provinces.contains(userProvince);
            }
            if (cities != null && !TextUtils.isEmpty(userCity)) {
                open |= cities.contains(userCity);
            }
            result = open;
        }
        return result;
    }

    /**
     * Returns true until a value has been saved under this key.
     */
    public boolean isAppInReviewStatus() {
        boolean result = PrefsUtils.getBoolean(this.mContext, STANDARD_APP_IS_REVIEW_KEY, true);
        return result;
    }

    public void saveAppInReviewStatus(boolean inReview) {
        PrefsUtils.putValue(this.mContext, STANDARD_APP_IS_REVIEW_KEY, inReview);
    }

    /**
     * Returns true until a value has been saved under this key.
     */
    public boolean isPhoneRegister() {
        boolean result = PrefsUtils.getBoolean(this.mContext, STANDARD_IS_PHONE_REGIST_KEY, true);
        return result;
    }

    public void savePhoneRegister(boolean phoneRegister) {
        PrefsUtils.putValue(this.mContext, STANDARD_IS_PHONE_REGIST_KEY, phoneRegister);
    }

    /**
     * Falls back to 10 when no pay mode has been saved.
     */
    public int getPayMode() {
        int payMode = PrefsUtils.getInt(this.mContext, STANDARD_IAP_PAY_MODE_KEY, 10);
        return payMode;
    }

    public void savePayMode(int payMode) {
        PrefsUtils.putValue(this.mContext, STANDARD_IAP_PAY_MODE_KEY, payMode);
    }

    public String getUpdateBvrs() {
        String payMode = PrefsUtils.getString(this.mContext, STANDARD_IAP_UPDATE_BVRS_KEY, "");
        return payMode;
    }

    public void saveUpdateBrs(String payMode) {
        PrefsUtils.putValue(this.mContext, STANDARD_IAP_UPDATE_BVRS_KEY, payMode);
    }

    public String getAdsPopBvrs() {
        String payMode = PrefsUtils.getString(this.mContext, STANDARD_IAP_ADS_POP_BVRS_KEY, "");
        return payMode;
    }

    public void saveAdsPopBrs(String payMode) {
        PrefsUtils.putValue(this.mContext, STANDARD_IAP_ADS_POP_BVRS_KEY, payMode);
    }

    /**
     * Joins the entries with commas and no trailing comma; for example {"A","B","C"} becomes
     * "A,B,C". An empty array stores "", which getOpenLocationWithCities reports as null.
     */
    public void saveOpenLocationWithCities(String[] cities) {
        StringBuilder build = new StringBuilder("");
        for (int i = 0; i < cities.length; ++i) {
            build.append(cities[i]);
            if (i != cities.length - 1) {
                build.append(",");
            }
        }
        PrefsUtils.putValue(this.mContext, standardLocationOpenCityKey, build.toString());
    }

    /**
     * The key is the constant with the path appended, so each path keeps its own flag. It returns
     * true until saveActivityTips stores a value for that path.
     */
    public boolean isActivityTips(String path) {
        boolean isActivityTips = PrefsUtils.getBoolean(this.mContext, STANDARD_IS_FORCE_TIPS_KEY + path, true);
        return isActivityTips;
    }

    public void saveActivityTips(boolean forceTips, String path) {
        PrefsUtils.putValue(this.mContext, STANDARD_IS_FORCE_TIPS_KEY + path, forceTips);
    }

    /**
     * Keyed per path like isActivityTips, but returns false until saveAdsRead marks the path.
     */
    public boolean isAdsRead(String path) {
        boolean isActivityTips = PrefsUtils.getBoolean(this.mContext, STANDARD_IS_ADS_READ_KEY + path, false);
        return isActivityTips;
    }

    public void saveAdsRead(boolean forceTips, String path) {
        PrefsUtils.putValue(this.mContext, STANDARD_IS_ADS_READ_KEY + path, forceTips);
    }

    /**
     * Both "" and the text "null" in any letter case become null, so callers see one value for "no
     * list configured".
     */
    public String getOpenLocationWithCities() {
        String result = PrefsUtils.getString(this.mContext, standardLocationOpenCityKey, "");
        if (TextUtils.isEmpty(result) || "null".equalsIgnoreCase(result)) {
            result = null;
        }
        return result;
    }

    /**
     * Same joining as saveOpenLocationWithCities, written to the province key.
     */
    public void saveOpenLocationWithProvinces(String[] cities) {
        StringBuilder build = new StringBuilder("");
        for (int i = 0; i < cities.length; ++i) {
            build.append(cities[i]);
            if (i != cities.length - 1) {
                build.append(",");
            }
        }
        PrefsUtils.putValue(this.mContext, standardLocationOpenProvinceKey, build.toString());
    }

    public String getOpenLocationWithProvinces() {
        String result = PrefsUtils.getString(this.mContext, standardLocationOpenProvinceKey, "");
        if (TextUtils.isEmpty(result) || "null".equalsIgnoreCase(result)) {
            result = null;
        }
        return result;
    }

    /**
     * Drops one trailing 省 before storing, so the stored name is compared without it in
     * userLocationIsOpen. A null province stores nothing.
     */
    public void saveDeviceProvince(String province) {
        if (province != null) {
            String str = province;
            if (str.endsWith("省")) {
                str = str.substring(0, str.length() - 1);
                province = str;
            }
            PrefsUtils.putValue(this.mContext, standardLocationDeviceProvinceKey, province);
        }
    }

    public String getDeviceProvince() {
        return PrefsUtils.getString(this.mContext, standardLocationDeviceProvinceKey,"");
    }

    /**
     * Drops one trailing 市 before storing. A null city stores nothing, and the earlier value
     * stays.
     */
    public void saveDeviceCity(String city) {
        if (city != null) {
            String str = city;
            if (str.endsWith("市")) {
                str = str.substring(0, str.length() - 1);
                city = str;
            }
            PrefsUtils.putValue(this.mContext, standardLocationDeviceCityKey, city);
        }
    }

    public String getDeviceCity() {
        return PrefsUtils.getString(this.mContext, standardLocationDeviceCityKey,"");
    }

    /**
     * Stored under the latitude key as text; null leaves the earlier value.
     */
    public void saveDeviceLan(String lan) {
        if (lan != null) {
            PrefsUtils.putValue(this.mContext, standardLocationLatitudeKey, lan);
        }
    }

    public String getDeviceLan() {
        return PrefsUtils.getString(this.mContext, standardLocationLatitudeKey,"");
    }

    public void saveDeviceLon(String lon) {
        if (lon != null) {
            PrefsUtils.putValue(this.mContext, standardLocationLongitudeKey, lon);
        }
    }

    public String getDeviceLon() {
        return PrefsUtils.getString(this.mContext, standardLocationLongitudeKey,"");
    }


    public String userRonglianSid() {
        return PrefsUtils.getString(this.mContext, standardRonglianSidKey, "");
    }

    public void saveUserRonglianSid(String vsid) {
        if (vsid.length() > 0) {
            PrefsUtils.putValue(this.mContext, standardRonglianSidKey, vsid);
        }
    }

    public String userRonglianPwd() {
        return PrefsUtils.getString(this.mContext, standardRonglianPwdKey, "");
    }

    public void saveUserRonglianPwd(String vpwd) {
        if (vpwd.length() > 0) {
            PrefsUtils.putValue(this.mContext, standardRonglianPwdKey, vpwd);
        }
    }

    public String userRonglianSubToken() {
        return PrefsUtils.getString(this.mContext, standardRonglianTokenKey, "");
    }

    public void saveUserRonglianVoipToken(String vtoken) {
        if (vtoken.length() > 0) {
            PrefsUtils.putValue(this.mContext, standardRonglianTokenKey, vtoken);
        }
    }

    public String userRonglianVoipAccount() {
        return PrefsUtils.getString(this.mContext, standardRonglianVoipKey, "");
    }

    public void saveUserRonglianVoipAccount(String vaccount) {
        if (vaccount.length() > 0) {
            PrefsUtils.putValue(this.mContext, standardRonglianVoipKey, vaccount);
        }
    }

    /**
     * The literal text "null" becomes a Java null, while a missing value stays "". Callers should
     * treat both as "no phone".
     */
    public String loginUserPhoneNum() {
        String phone = PrefsUtils.getString(this.mContext, standardUserPhoneNumKey, "");
        if (phone.equals("null")) {
            phone = null;
        }
        return phone;
    }

    /**
     * The previous value is read before overwriting. The broadcast goes out only when that value
     * was empty, null or "null" and the new one is non-empty, so it marks the first binding rather
     * than every refresh.
     */
    public void saveLoginUserPhoneNum(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            String pre = loginUserPhoneNum();

            PrefsUtils.putValue(this.mContext, standardUserPhoneNumKey, phone);
            if (TextUtils.isEmpty(pre)) {
                Intent intent = new Intent("NOTIFICATION_BIND_PHONE_SUC");
                mContext.sendBroadcast(intent);
            }
        }
    }

    public int userPropertyPoint() {
        return PrefsUtils.getInt(this.mContext, standardPropertyPointKey, 0);
    }

    public void saveUserPropertyPoint(int point) {
        if (point >= 0) {
            PrefsUtils.putValue(this.mContext, standardPropertyPointKey, point);
        }
    }

    public int userPropertyCoin() {
        return PrefsUtils.getInt(this.mContext, standardPropertyCoinKey, 0);
    }

    public void saveUserPropertyCoin(int coin) {
        if (coin >= 0) {
            PrefsUtils.putValue(this.mContext, standardPropertyCoinKey, coin);
        }
    }

    public int userPropertySuperVip() {
        return PrefsUtils.getInt(this.mContext, standardPropertySuperVipKey, 0);
    }

    public void saveUserPropertySuperVip(int value) {
        if (value >= 0) {
            PrefsUtils.putValue(this.mContext, standardPropertySuperVipKey, value);
        }
    }

    public int userPropertyLoginStatus() {
        return PrefsUtils.getInt(this.mContext, standardPropertyLoginStatusKey, 0);
    }

    public void saveUserPropertyLoginStatus(int value) {
        PrefsUtils.putValue(this.mContext, standardPropertyLoginStatusKey, value);
    }

    /**
     * Expiry as a float written from the "vip_expire" reply field; isVip compares it with
     * PFSystemTime.sysTimeInterval().
     */
    public float userPropertyVipExpire() {
        return PrefsUtils.getFloat(this.mContext, standardPropertyVipExpireKey, 0f);
    }

    public void saveUserPropertyVipExpire(float expire) {
        if (expire >= 0) {
            PrefsUtils.putValue(this.mContext, standardPropertyVipExpireKey, expire);
        }
    }

    public float userPropertyCallPrice() {
        return PrefsUtils.getFloat(this.mContext, standardPropertyCallPriceKey, 0f);
    }

    public void saveUserPropertyCallPrice(float price) {
        if (price >= 0) {
            PrefsUtils.putValue(this.mContext, standardPropertyCallPriceKey, price);
        }
    }


    public float userPropertyRMB() {
        return PrefsUtils.getFloat(this.mContext, standardPropertyRMBKey, 0f);
    }

    public void saveUserPropertyRMB(float rmb) {
        if (rmb >= 0) {
            PrefsUtils.putValue(this.mContext, standardPropertyRMBKey, rmb);
        }
    }

    /**
     * A failure while building or starting the request is caught and ignored, and the teacher
     * summary is requested either way. The reply comes back through onRequestSuccess with
     * infoRequestTag.
     */
    public void reloadUserProperty() {
        try {
            String urlString = PFInterface.userPropertyUrl(AccountInfoManager.sharedManager().loginUserId());
            RoboSpiceManager.getInstance().startGetRequest(null, urlString, false, infoRequestTag, 0, this);
        }catch (Exception e) {

        }

        reloadTeacherSummary();
    }

    /**
     * Same pattern as reloadUserProperty, but for the profile URL under "loadRequestTag"; both
     * replies go through saveAccountInfoWithLoadedUserInfo.
     */
    public void reloadUserProfile() {
        try {
        String urlString = PFInterface.userProfileUrl(AccountInfoManager.sharedManager().loginUserId());
        RoboSpiceManager.getInstance().startGetRequest(null, urlString, false, "loadRequestTag", 0, this);
        }catch (Exception e) {

        }

        reloadTeacherSummary();
    }


    /**
     * Requested only while the teacher flag is false. Once a reply sets it to true, later reloads
     * stop asking. This call is not wrapped in a try block.
     */
    public void reloadTeacherSummary() {
        if (!isTeacher()) {
            String urlString = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
            RoboSpiceManager.getInstance().startGetRequest(null, urlString, false, "fourthRequestTag", 0, this);
        }
    }
    /**
     * A reply without "errorCode" gives optInt 0 and is handled as success. Whatever the outcome,
     * including a JSON parse failure or an error code, the NOTIFICATION_PROPERTY_SUC broadcast at
     * the end is sent, so receivers know the reply arrived, not that it succeeded.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String json,
                                 String url) {
        try {

        JSONObject dic = new JSONObject(json);
        int errorCode = dic.optInt("errorCode");
        if (errorCode == 0) {
            if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
                AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(dic);

            } else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(dic);

            } else if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {
                // The teacher flag is only ever raised here; a null or missing "teacher" leaves
                // the stored flag as it was.
                if (!dic.isNull("teacher")) {
                    AccountInfoManager.sharedManager().saveTeacher(true);
                }
            }
        } else {
            Log.i(TAG, "errorDetail");
        }

        } catch (JSONException e) {
            e.printStackTrace();

        }

        Intent intent = new Intent("NOTIFICATION_PROPERTY_SUC");
        this.mContext.sendBroadcast(intent);

    }

    /**
     * Sends the same broadcast as a successful reply, so listeners waiting on a reload are
     * released on failure too.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        Intent intent = new Intent("NOTIFICATION_PROPERTY_SUC");
        this.mContext.sendBroadcast(intent);
    }


    /**
     * True when super_vip is exactly 1, or when the stored expiry is later than the current time.
     * For example, expiry 1000 against time 900 is VIP, and against time 1000 it is not. With
     * nothing stored, the expiry reads as 0.
     */
    public boolean isVip() {
        float tem = PFSystemTime.sysTimeInterval();
        float time = tem + 0;
        float vipexpire = userPropertyVipExpire();
        Log.i("timestarp", "time:" + time);
        boolean result = (userPropertySuperVip() == 1) || (vipexpire > time);

        return result;
    }

    public void saveLocationCity(String city) {
        standardLocationCity = city;
    }

    public String getLocationCity() {
        return standardLocationCity;
    }

    public void saveUserSelectedCity(String city) {
        PrefsUtils.putValue(this.mContext, userSelectedCityKey, city);
    }

    public String getUserSelectedCity() {
        String value = PrefsUtils.getString(this.mContext, userSelectedCityKey, "");
        return value;
    }

    /**
     * Negative latitudes are not stored, and the getter returns 0 when nothing was saved.
     */
    public void saveUserSelectedLatitude(float latiude) {
        if (latiude >= 0) {
            PrefsUtils.putValue(this.mContext, userSelectedCityLatitudeKey, latiude);
        }
    }

    public float getUserSelectedLatitude() {
        float value = PrefsUtils.getFloat(this.mContext, userSelectedCityLatitudeKey, 0);
        return value;
    }

    /**
     * Negative longitudes are not stored, and the getter returns 0 when nothing was saved.
     */
    public void saveUserSelectedLongitude(float longitude) {
        if (longitude >= 0) {
            PrefsUtils.putValue(this.mContext, userSelectedCityLongitudeKey, longitude);
        }
    }

    public float getUserSelectedLongitude() {
        float value = PrefsUtils.getFloat(this.mContext, userSelectedCityLongitudeKey, 0);
        return value;
    }


    /**
     * Accepts -1 and above; -1 is also what getUserSelectedCityCode returns when nothing was
     * stored.
     */
    public void saveUserSelectedCityCode(int cityId) {
        if (cityId >= -1) {
            PrefsUtils.putValue(this.mContext, userSelectedCityCodeKey, cityId);
        }
    }

    public int getUserSelectedCityCode() {
        int value = PrefsUtils.getInt(this.mContext, userSelectedCityCodeKey, -1);
        return value;
    }

    /**
     * Uses the selected city, or the in-memory location city when none was selected. It then looks
     * for a case-insensitive exact name match in every group of MusicApplication.cities and
     * returns true at the first hit. An empty city list gives false.
     */
    public boolean isInOpenCity() {
        boolean result = false;
        String city = getUserSelectedCity();
        if (city.isEmpty() || city.length() == 0) {
            city = getLocationCity();
        }

        if (MusicApplication.cities.size() > 0) {
            int i, j;
            for (i = 0; i < MusicApplication.cities.size(); i++) {
                PFCityActivity.Cities cities = MusicApplication.cities.get(i);
                for (j = 0; j < cities.cities.size(); j++) {
                    PFCityActivity.City c = cities.cities.get(j);
                    if (city.equalsIgnoreCase(c.name)) {
                        return true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same search as the no-argument form, but the given city replaces the selected one, and an
     * empty value falls back to the location city.
     */
    public boolean isInOpenCity(String city) {
        boolean result = false;

        if (city.isEmpty() || city.length() == 0) {
            city = getLocationCity();
        }

        if (MusicApplication.cities.size() > 0) {
            int i, j;
            for (i = 0; i < MusicApplication.cities.size(); i++) {
                PFCityActivity.Cities cities = MusicApplication.cities.get(i);
                for (j = 0; j < cities.cities.size(); j++) {
                    PFCityActivity.City c = cities.cities.get(j);
                    if (city.equalsIgnoreCase(c.name)) {
                        return true;
                    }
                }
            }
        }

        return result;
    }



    /**
     * Stores the text as given, with no null or empty check.
     */
    public void saveCityVarCode(String var_code) {
        PrefsUtils.putValue(this.mContext, userSelectedCityVarCodeKey, var_code);
    }

    public String getCityVarCode() {
        String value = PrefsUtils.getString(this.mContext, userSelectedCityVarCodeKey, "");
        return value;
    }
 
}

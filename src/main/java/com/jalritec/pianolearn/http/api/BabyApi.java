/*
 * Builds JSON request bodies for the piano server's endpoints and passes each one to a new
 * publication object, which performs the request and reports back through the caller's listener.
 * Each JSON request method first adjusts the shared ApiConfig flags and then calls sendInfo, which
 * sends the JSON with UpdatePublication. The song-type call instead goes through excuteInfo, which
 * sends only a URL with DownloadPublication. Both paths reset the config to its defaults right
 * after sending. Credentials stored by setAccess are attached to every later request while both
 * values are non-null, and one instance can be shared through getInstance.
 */
package com.jalritec.pianolearn.http.api;

import android.content.Context;

import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.DownloadPublication.myOnsendInfomationListener;
import com.jalritec.pianolearn.http.UpdatePublication;

import org.json.JSONObject;

/**
 * 宝宝所有接口
 *
 */
public final class BabyApi {

    //PIANO
    public static final String BASEURL = com.jalritec.config.ServerSettings.url("/piano/index.php");

    public static final String Auth_BODY = "YOUR_AUTH_BODY";
	
	public static final String AUTH_HEAD = "Ucenter-Authorization";    
	
	public static final String RESULT_SUCCESS = "success";
	
	public static final String RESULT_FAILED = "failed";
	
	public static final String LOGIN_TYPE_QQ = "qq";
	
	public static final String LOGIN_TYPE_SINA = "sina";
	
	public static final String LOGIN_TYPE_GROUTH = "meetstudio";
	
	/**
	 * Each endpoint is BASEURL followed by a controller and action path; for example, login
	 * resolves to BASEURL + "/PianoUser/login".
	 */
	public static final String PIANO_SONG_TYPE = BASEURL + "/TestPiano/testjson";
	
	public static final String PIANO_SONG_COMMENT = BASEURL + "/PianoFavor/score";
	
	public static final String PIANO_SONG_SEARCH = BASEURL + "/PianoFavor/searchSongs";
	
	public static final String PIANO_SONG_COLLECTION = BASEURL + "/PianoFavor/getSongsByUser";
	
	
	public static final String PIANO_USER_REGIST = BASEURL + "/PianoUser/registerMac";
	
	public static final String PIANO_USER_REGIST_UCENTER = BASEURL + "/PianoUser/registerUctWithMac";
	
	public static final String PIANO_USER_LOGIN = BASEURL + "/PianoUser/login";
	
	public static final String PIANO_USER_SCORE_ADD = BASEURL + "/PianoUser/updateUserScore";
	
	
	public static final String PIANO_MATKET_SEARCH = BASEURL + "/PianoSearchSongs/searchSongs";

	public static final String PIANO_MATKET_HOT = BASEURL + "/PianoSearchSongs/hotSongs";
	
	public static final String PIANO_MATKET_TYPE = BASEURL + "/PianoSearchSongs/typeSongs";
	
	
	public static final String PIANO_UNLOCK_TEST= BASEURL + "/PianoFavor/unlockAsong";
	
	public static final String PIANO_UNLOCK = BASEURL + "/PianoFavor/unlockAsongConfirm";
	
	public static final String PIANO_vip_ADDVIP = BASEURL + "/PianoVip/addVip";

	public static final String PIANO_VIP_ISVIP = BASEURL + "/PianoVip/isVip";
	
	
	
	
	
	/**
	 * Each error code is paired with the reason text next to it; for history, the reason constant
	 * comes before its code.
	 */
	public static final String ERROR_CODE_ACCOUNT = "account";
	
	public static final String ERROR_REASON_ACCOUNT = "账号已存在";
	
	public static final String ERROR_CODE_NICKNAME = "nickname";
	
	public static final String ERROR_REASON_NICKNAME = "昵称已存在";
	
	public static final String ERROR_CODE_EMAIL = "email";
	
	public static final String ERROR_REASON_EMAIL = "邮箱或者密码错误";
	
	public static final String ERROR_CODE_PHONE = "phone";
	
	public static final String ERROR_REASON_PHONE = "手机号或者密码错误";
	
	public static final String ERROR_CODE_BINDING = "binding";
	
	public static final String ERROR_REASON_BINDING = "binding必须为exist或者new";
	
	public static final String ERROR_CODE_TOKEN = "token";
	
	public static final String ERROR_REASON_TOKEN = "未授权或授权过期";
	
	public static final String ERROR_REASON_HISTORY = "登陆历史保存失败";
	
	public static final String ERROR_CODE_HISTORY = "history";
	
	public static final String ERROR_CODE_NULL = "null";

	public static final String ERROR_REASON_NULL = "账号、昵称或密码为空";
	
	
	
	
	/**
	 * Single shared instance, created lazily by getInstance; the public constructor can still make
	 * separate instances.
	 */
	private static BabyApi instance = null; 

	/**
	 * Context handed to every publication object this class creates.
	 */
	private Context mContext = null;
	
	/**
	 * Parameter key names; the request methods below write their own literal keys instead.
	 */
	public static final String ID_USER = "uid";
	
	public static final String ID_FAMILY = "fid";
	
	public static final String ID_TOUSER = "guid";
	
	public static final String ID_NICKNAME = "nickname";
	
	public static final String ID_USERNAME = "name";
	
	public static final String ID_ACCOUNT = "account";
	
	public static final String ID_EMAIL = "email";
	
	public static final String ID_DIARY = "did";
	
	public static final String ID_POST = "pid";
	
	public static final String ID_TIMELINE = "tid";
	
	public static final String ID_PAGESIZE = "pageSize";
	
	public static final String ID_PAGENO = "pageNo";
	
	public static final String ID_ISREAD = "isRead";
	
	/**我的孩子关系*/
	public static final int RELATION_FAMILY = 1;
	
	/**我的孩子关系，待确定确认*/
	public static final int RELATION_FAMILY_AWAIT = 3;
	
	/**我的好友关系*/
	public static final int RELATION_FRIEND = 2;
	
	/**我的好友关系,待确定确认*/
	public static final int RELATION_FRIEND_AWAIT = 4;
	
	/**孩子陌生人关系,（孩子可以查看他的信息）*/
	public static final int RELATION_SOMEBODY = 5;
	
	
	/**
	 * Shared by all requests: each request method changes it just before sending, and the send
	 * path calls init afterwards, so a setting lasts for one request only.
	 */
	ApiConfig config;
	

	/**
	 * Starts with the default flags: upload progress shown, download progress hidden.
	 */
	public BabyApi(Context context) {
		mContext = context;
		config = new ApiConfig();
	}
	
	/**
	 * These stay null until setAccess is called; a request carries them only when both are set, so
	 * setting just one has no effect.
	 */
	private String access;
	private String access_code;
	
	public void setAccess(String access, String access_code){
		this.access = access;
		this.access_code = access_code;
	}
	
	/**
	 * Replaces the shared config; since every send ends by calling init on it, the supplied
	 * object's flags are back at their defaults after the next request.
	 */
	public BabyApi setConfig(ApiConfig mcApiConfig){
		config = mcApiConfig;
		return this;
	}

	/**
	 * The context from the first call is kept; later calls return the same object and ignore their
	 * context argument.
	 */
	public static final BabyApi getInstance(Context context) {
		if (instance == null) 
			instance = new BabyApi(context);
		return instance;
	}

	
	/**
	 * A fresh UpdatePublication is made for each call and given the JSON object, the URL, the
	 * listener and the current config.
	 */
	public void sendInfo(String url, Object object, myOnsendInfomationListener onsendInfomationListener){
		UpdatePublication mUpdatePublication = new UpdatePublication(mContext);
		if(access != null && access_code != null){
			mUpdatePublication.setAccess(access, access_code);
			}
		mUpdatePublication.setObject(object);
		mUpdatePublication.setUrl(url);
		mUpdatePublication.setOnsendInfomationListener(onsendInfomationListener);
		// init runs after excute returns and restores the defaults, so flags set by one request
		// method do not carry into the next; after excuteUserLogin sets download progress to true,
		// it is false again for the following call.
		mUpdatePublication.excute(config);
		config.init();
	}
	
	/**
	 * URL-only variant: there is no JSON body, and the https flag is passed through to
	 * DownloadPublication; like sendInfo, it resets the config afterwards.
	 */
	private void excuteInfo(String url, myOnsendInfomationListener onsendInfomationListener, boolean https){
		DownloadPublication mUpdatePublication = new DownloadPublication(mContext);
		if(access != null && access_code != null){
			mUpdatePublication.setAccess(access, access_code);
		}
		mUpdatePublication.setUrl(url);
		mUpdatePublication.setHttps(https);
		mUpdatePublication.setOnsendInfomationListener(onsendInfomationListener);
		mUpdatePublication.excute(config);
		config.init();
	}
	
	/**
	 * Public entry point that always requests with https set to false.
	 */
	public void excuteInfo(String url, myOnsendInfomationListener onsendInfomationListener){
		excuteInfo(url, onsendInfomationListener, false);
	}

	

	/**
	 * 确认vip
	 * userid  type
	 * @param onsendInfomationListener
	 */
	public void excuteConfirmVipPaid(Long userid,int subid,myOnsendInfomationListener onsendInfomationListener){
		// Sends the user id, with the subscription id under the key type, and upload progress
		// display off; any exception thrown while building or sending is caught and ignored, as in
		// each JSON request method below, so no error reaches the caller.
		try{
            JSONObject json = new JSONObject();
            json.put("userid", userid);
            json.put("type", subid);
            String url = PIANO_vip_ADDVIP;
            config.setDialog(false);
			sendInfo(url, json, onsendInfomationListener);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * 确认是否是vip 
	 * userid
	 * 用户的userid
	 * @param onsendInfomationListener
	 */
	public void excuteIsVipPaid(Long userid,myOnsendInfomationListener onsendInfomationListener){
		// Only the user id is sent, and upload progress display is off for this request.
		try{
            JSONObject json = new JSONObject();
            json.put("userid", userid);
            String url = PIANO_VIP_ISVIP;
            config.setDialog(false);
			sendInfo(url, json, onsendInfomationListener);
		}catch(Exception e){
			
		}
	}
	
    /**
     * 添加积分
     * userid  score 
     * 用户id userid，积分可正负
     * @param onsendInfomationListener
     */
    public void excuteScoreAdd(Long userid, long score, myOnsendInfomationListener onsendInfomationListener){
    	// Both values are sent as numbers under userid and score; no range check is made here.
    	try{
            JSONObject json = new JSONObject();
            json.put("userid", userid);
            json.put("score", score);
            String url = PIANO_USER_SCORE_ADD;
            config.setDialog(false);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    
    /**我的收藏里搜索
     * keyword 歌名
     * userid
     * page
     * @param keywords
     * @param userid
     * @param pageNo
     * @param onsendInfomationListener
     */
    public void excuteSearchSongs_collection(Long userid, String keywords, long pageNo, myOnsendInfomationListener onsendInfomationListener){
    	// Uses the collection search endpoint, unlike excuteSearchSongs, which uses the market
    	// search endpoint and sends no user id.
    	try{
            JSONObject json = new JSONObject();
            json.put("userid", userid);
            json.put("keyword", keywords);
            json.put("page", pageNo);
            String url = PIANO_SONG_SEARCH;
            config.setDialog(false);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    
    /**
     * 点击解锁确认按钮
     * userid
     * songid
     * unlocktype
     * @param userid
     * @param songid
     * @param unlocktype
     * @param onsendInfomationListener
     */
    public void excuteConfirmPaid(Long userid,Long songid, int unlocktype, myOnsendInfomationListener onsendInfomationListener){
    	// Posts to the unlock-confirm endpoint with the user id, the song id and the unlock type.
    	try{
            JSONObject json = new JSONObject();
            json.put("userid", userid);
            json.put("songid", songid);
            json.put("unlocktype", unlocktype);
            String url = PIANO_UNLOCK;
            config.setDialog(false);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    
    /**乐曲市场搜索
     * keyword
     * page
     * @param keyword
     * @param pageNo
     * @param onsendInfomationListener
     */
    public void excuteSearchSongs(String keyword, long pageNo, myOnsendInfomationListener onsendInfomationListener){
    	// Market search by keyword and page, without a user id.
    	try{
            JSONObject json = new JSONObject();
            json.put("keyword", keyword);
            json.put("page", pageNo);
            String url = PIANO_MATKET_SEARCH;
            config.setDialog(false);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    /**乐曲市场按类型获取乐曲
     * type
     * page
     * @param type
     * @param pageNo
     * @param onsendInfomationListener
     */
    public void excuteTypeSongs(int type, long pageNo, myOnsendInfomationListener onsendInfomationListener){
    	// The category is sent as an int under the key type.
    	try{
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("page", pageNo);
            String url = PIANO_MATKET_TYPE;
            config.setDialog(false);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    /**乐曲市场热门乐曲
     * type
     * page
     * @param keyword
     * @param pageNo
     * @param onsendInfomationListener
     */
    public void excuteHotSongs(String keyword, long pageNo, myOnsendInfomationListener onsendInfomationListener){
    	// The keyword argument is sent under the key type, the same key that excuteTypeSongs uses
    	// for its int.
    	try{
            JSONObject json = new JSONObject();
            json.put("type", keyword);
            json.put("page", pageNo);
            String url = PIANO_MATKET_HOT;
            config.setDialog(false);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    
    
    /**
     * 用户登录
     * name password
     * @param onsendInfomationListener
     */
    public void excuteUserLogin(String name,String password,myOnsendInfomationListener onsendInfomationListener){
    	try{
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("password", password);
            String url = PIANO_USER_LOGIN;
            // Both progress flags are turned on for login, and the send resets them once it
            // returns.
            config.setDownProgress(true).setDialog(true);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * Registers with name and password only; upload progress display stays on.
     */
    public void excuteUserregister(String name,String password,myOnsendInfomationListener onsendInfomationListener){
    	try{
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("password", password);
            String url = PIANO_USER_REGIST;
            config.setDialog(true);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * Sends mac, name, email, password and a fixed device_id of 1 to the ucenter registration
     * endpoint.
     */
    public void excuteUserregisterUctWithMac(String mac,String name,String email,String password,myOnsendInfomationListener onsendInfomationListener){
    	try{
            JSONObject json = new JSONObject();
            json.put("mac", mac);
            json.put("name", name);
            json.put("email", email);
            json.put("password", password);
            json.put("device_id", 1);
            String url = PIANO_USER_REGIST_UCENTER;
            config.setDialog(true);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    /**
     * Builds the same body and uses the same endpoint and flags as excuteUserregisterUctWithMac.
     */
    public void excuteUserregisterUct(String mac,String name,String email,String password,myOnsendInfomationListener onsendInfomationListener){
    	try{
            JSONObject json = new JSONObject();
            json.put("mac", mac);
            json.put("name", name);
            json.put("email", email);
            json.put("password", password);
            json.put("device_id", 1);
            String url = PIANO_USER_REGIST_UCENTER;
            config.setDialog(true);
			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * 歌曲评论
	 * userid
	 * 用户id
	 * songid
	 * 歌曲id
	 * score
	 * 分数
     * @param uid
     * @param onsendInfomationListener
     */
    public void excuteSongComment(Long uid,double score, Long songId, myOnsendInfomationListener onsendInfomationListener){
    	// The score is a double here, unlike the long used by excuteScoreAdd; upload progress
    	// display stays on.
    	try{
                JSONObject json = new JSONObject();
                json.put("userid", uid);
                json.put("songid", songId);
                json.put("score", score);
                String url = PIANO_SONG_COMMENT;
                config.setDialog(true);
    			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * 我的收藏
	 * userid
	 * 用户id
	 * page
	 * 收藏分页的第几页
     * @param uid
     * @param onsendInfomationListener
     */
    public void excuteSoneCollection(Long uid,int pageNo,myOnsendInfomationListener onsendInfomationListener){
    	// Requests one page of the user's collection with upload progress display off.
    	try{
                JSONObject json = new JSONObject();
                json.put("userid", uid);
                json.put("page", pageNo);
                String url = PIANO_SONG_COLLECTION;
                config.setDialog(false);
    			sendInfo(url, json, onsendInfomationListener);
    	}catch(Exception e){
    		
    	}
    }
    
    /** 获取歌曲数据接口测试 */
    public void excuteSongType( myOnsendInfomationListener onsendInfomationListener){
    	    // No body and no try block: the URL is requested directly through the non-HTTPS
    	    // URL-only path.
    	    String url = PIANO_SONG_TYPE;
			excuteInfo(url, onsendInfomationListener);
    }
    
}

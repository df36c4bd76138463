/*
 * Sets up the whole application: on start it loads the saved user, initializes the JPush and
 * JMessage SDKs with debug off, creates the notification click receiver, then starts a timer. The
 * timer fires after one second and then every three minutes, each time starting a thread that
 * posts the user's credentials and device details through getPushInfo and hands the JSON reply to
 * pushHandler. When the reply's type is success, the handler broadcasts action.updateUI with
 * ordercount and membercount. The class also holds shared request/result codes and intent extra
 * keys.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;

import com.milevel.message.NotificationClickEventReceiver;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SkillApplication extends Application {

	/**
	 * Reloaded by getPushInfo on every poll, so a login saved after start is picked up on the next
	 * tick.
	 */
	public AppUserEntity userentity;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//获取登录信息
		userentity = Utils.getAppUser(this);
		
		//初始化极光推送
        JPushInterface.init(this);  
		//设置是否开启debug模式
		JPushInterface.setDebugMode(false);
		
		//初始化极光im sdk
		JMessageClient.init(getApplicationContext());
		JMessageClient.setDebugMode(false);
		//设置通知提示模式
		JMessageClient.setNotificationMode(1);
		// Created with the application context; no reference to it is kept here.
		new NotificationClickEventReceiver(getApplicationContext());
		
		//启动定时任务
		taskTimer = new Timer();
		// taskTimer must already exist, since setTimerTask schedules on it.
		setTimerTask();
	}

	/**
	 * Runs on a worker thread; returns null when reading the user or the request fails, because
	 * every exception is caught here.
	 */
	public JSONObject getPushInfo() {
		JSONObject result = null;
		try {
			userentity = Utils.getAppUser(this);
			Map<String, String> queryDic = new HashMap<String, String>();
			queryDic.put("mobile", userentity.getMobile());
			queryDic.put("userpwd", userentity.getPassword());
			queryDic.put("android_id", userentity.getDeviceId());
			queryDic.put("android_version", userentity.getVersion());
			queryDic.put("android_manufacturer", userentity.getManufacturer());
			queryDic.put("android_model", userentity.getModel());
			queryDic.put("android_width", String.valueOf(userentity.getWidth()));
			queryDic.put("android_height", String.valueOf(userentity.getHeight()));
			// Numeric fields go as decimal strings, so a width of 1080 is sent as "1080".
			result = HttpUtils.post("https://skill.example/index.php?m=android&c=push", queryDic);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result; 
	}

	private Timer taskTimer;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the application, so
	 * handleMessage runs there while the request runs on the worker thread.
	 */
	@SuppressLint("HandlerLeak")
	final Handler pushHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// A null reply from getPushInfo makes getString throw, which the catch absorbs, so
				// a failed poll sends no broadcast.
				JSONObject jsonInfo = (JSONObject) msg.obj;
				if (jsonInfo.getString("type").equals("success")) {
					String ordercount = jsonInfo.getString("ordercount");
					String membercount = jsonInfo.getString("membercount");

					// 发送广播
					Intent Startintent = new Intent();
					Startintent.setAction("action.updateUI");
					Startintent.putExtra("ordercount", ordercount);
					Startintent.putExtra("membercount", membercount);
					// FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped applications get the
					// broadcast too.
					Startintent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					sendBroadcast(Startintent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void setTimerTask() {
		// First run after 1000 ms, then 180000 ms (three minutes) between runs; each tick only
		// starts a thread, so a slow reply does not hold up the timer's thread.
		taskTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						try {

							Message message = new Message();
							message.obj = getPushInfo();
							pushHandler.sendMessage(message);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}, 1000, 180000);// 每3分钟调用一次
	}
	
	
	private static final String JCHAT_CONFIGS = "JChat_configs";
	/**
	 * Shared codes for startActivityForResult and setResult; they are compared by value, so a code
	 * must not repeat among those one screen tells apart.
	 */
	public static final int PAGE_MESSAGE_COUNT = 18;
	public static final int REQUEST_CODE_TAKE_PHOTO = 4;
	public static final int REQUEST_CODE_SELECT_PICTURE = 6;
	public static final int RESULT_CODE_SELECT_PICTURE = 8;
	public static final int REQUEST_CODE_BROWSER_PICTURE = 12;
	public static final int RESULT_CODE_BROWSER_PICTURE = 13;
	public static final int REQUEST_CODE_CHAT_DETAIL = 14;
	public static final int RESULT_CODE_CHAT_DETAIL = 15;
	public static final int REQUEST_CODE_FRIEND_INFO = 16;
	public static final int REQUEST_CODE_CROP_PICTURE = 18;
	public static final int REQUEST_CODE_ME_INFO = 19;
	public static final int RESULT_CODE_ME_INFO = 20;
	public static final int REQUEST_CODE_ALL_MEMBER = 21;
	public static final int RESULT_CODE_ALL_MEMBER = 22;
	public static final int REFRESH_GROUP_NAME = 3000;
    public static final int REFRESH_GROUP_NUM = 3001;
    public static final int ON_GROUP_EVENT = 3004;
    
    public static final int REQUEST_CODE_SELECT_ALBUM = 10;
    public static final int RESULT_CODE_SELECT_ALBUM = 11;
    public static final int RESULT_CODE_FRIEND_INFO = 17;
    public static final String PICTURE_DIR = "sdcard/JChatDemo/pictures/";
    public static final String MEMBERS_COUNT = "membersCount";
    public static final String TARGET_ID = "targetId";
    public static final String TARGET_APP_KEY = "targetAppKey";
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    public static final String NICKNAME = "nickname";
    public static final String IS_GROUP = "isGroup";
    /**
     * Static and not assigned in this class, so it stays null until other code sets it.
     */
    public static Map<String, Long> map;
    public static final String NAME = "name";
    public static final String DRAFT = "draft";
    public static final String DELETE_MODE = "deleteMode";
    public static final String POSITION = "position";
    public static final String STATUS = "status";
    public static final String MsgIDs = "msgIDs";
	
}

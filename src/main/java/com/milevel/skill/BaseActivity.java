/*
 * Shared base for screens that need the member record, a periodic location fix and a signed-in
 * JMessage IM session. A subclass calls initialize() after its layout is in place. That loads the
 * member, starts the AMap location client and wires the back button. It then either syncs an
 * existing IM session through updateim() or logs in, registering when login returns 801003, and
 * syncs afterwards. Each location callback copies the fix into the public fields and then calls
 * the empty run() hook for subclasses, and onDestroy releases the location client.
 */
package com.milevel.skill;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.milevel.message.HandleResponseCode;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.io.File;

public class BaseActivity extends Activity implements AMapLocationListener {
	public String strDomain = "https://skill.example/";
	public File appfilecache;
	public AppUserEntity userentity;
	public ImageView btn_history;
	public UserInfo imuserinfo;
	public String provincename = null;
	public String cityname = null;
	public String districtname = null;
	public String streetname = null;
	public String address = null;
	/**
	 * These boxed values start at 0.0 and stay there until the first non-null fix.
	 */
	public Double geoLat = 0.0;
	public Double geoLng = 0.0;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	
	public void initialize(){
		// Cache directory on external storage; updateim reads the avatar file from it.
		appfilecache = new File(Environment.getExternalStorageDirectory(),"com.milevel.skill");	
		userentity = Utils.getAppUser(this.getApplication());
		locationClient = new AMapLocationClient(getApplicationContext());
		locationOption = new AMapLocationClientOption();
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);	// 底层定位SDK获取位置信息 (低功耗模式)
		locationClient.setLocationListener(this);						// 设置定位回调监听
		locationOption.setNeedAddress(true);												// 设置是否返回地址信息（默认返回地址信息）	
		// Repeat interval in milliseconds: 300000 is five minutes, against 60000 in BaseFragment.
		locationOption.setInterval(300000);
		locationClient.setLocationOption(locationOption);			// 给定位客户端对象设置定位参数
		locationClient.startLocation();										// 启动定位	
	
		// initialize must run after the layout holding R.id.btn_history is set, because the lookup
		// result is used with no null check. The button just closes the screen.
		btn_history = (ImageView) findViewById(R.id.btn_history);
		btn_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});  
		imuserinfo = JMessageClient.getMyInfo();
		if(imuserinfo!=null){
			updateim();
		}else{
			// This condition guards only the login call that follows. Both mobile and password
			// must be non-empty, userentity must be non-null, and the IM user name is the mobile
			// with the skill_ prefix.
			if(!Utils.isEmpty(userentity.getMobile())&&!Utils.isEmpty(userentity.getPassword()))
			JMessageClient.login("skill_"+userentity.getMobile(), "IM_PASSWORD_PLACEHOLDER", new BasicCallback() {		
				@Override
				public void gotResult(int status, String desc) {
					LogUtils.d("SkillIM","login:status = " + status + "&desc=" + desc);
					if(status == 0){
						// On success the session's own UserInfo is fetched again so updateim has
						// an object to change.
						imuserinfo = JMessageClient.getMyInfo();
						updateim();
					}else if(status == 801003){
						// account not registered yet: register it
						JMessageClient.register("skill_"+userentity.getMobile(), "IM_PASSWORD_PLACEHOLDER", new BasicCallback() {					
							@Override
							public void gotResult(int status, String desc) {
								LogUtils.d("SkillIM", "register:status = " + status + "&desc=" + desc);
								if(status == 0){
									imuserinfo = JMessageClient.getMyInfo();
									updateim();
								}
							}
						});
					}
				}
			});
		}		
	}
	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

	}
	/**
	 * Closes the screen when no member mobile is saved under "milevel_skill_member".
	 */
	public void checklogin(){
		String mobile = Utils.getAppSaveInfo(getApplicationContext(),"milevel_skill_member");
	 	if(Utils.isEmpty(mobile)){
	 		finish();
	 	}
	}
	public void updateim(){
		if(imuserinfo!=null){
			// The nickname is pushed only when the IM copy is empty or differs from the member
			// nick, so repeated calls with equal values send nothing. The local UserInfo is
			// changed before the call, and the callback only logs the result.
			if(Utils.isEmpty(imuserinfo.getNickname())||!imuserinfo.getNickname().equals(userentity.getNick())){
				imuserinfo.setNickname(userentity.getNick());
				JMessageClient.updateMyInfo(UserInfo.Field.nickname, imuserinfo, new BasicCallback() {		
					@Override
					public void gotResult(int status, String desc) {
						LogUtils.d("SkillIM", "update:status = " + status + "&desc=" + desc);
					}
				});
			}
			if (TextUtils.isEmpty(imuserinfo.getAvatar())&&!Utils.isEmpty(userentity.getThumb())) {
				// The cache file name is the MD5 of the thumb string plus its extension from the
				// last "." onward, when it has one. For example, "a/b.jpg" becomes the hex digest
				// followed by ".jpg".
				String filename=HttpUtils.cacheFile(userentity.getThumb(),appfilecache).getName();
				// The upload reads the file from appfilecache under the derived name. A failing
				// status goes to HandleResponseCode.onHandle with false.
				final File file = new File(appfilecache, filename);
				JMessageClient.updateUserAvatar(file, new BasicCallback() {													
					@Override
					public void gotResult(int status, String desc) {
						if (status == 0) {
							LogUtils.i("SkillIM", "Update avatar succeed path " + file.getAbsolutePath());
						}else{
							HandleResponseCode.onHandle(BaseActivity.this, status, false);
						}
					}							
				});
			}
		}
	}
	/**
	 * Hook left empty here and called after every location callback, including one with a null
	 * location.
	 */
	public void run(){
		
	}
	@Override
	public void onDestroy() {
		// Nulling the client makes a repeated onDestroy skip the release.
		if (null != locationClient) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
		super.onDestroy();
	}
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (null != location) {
			geoLat = location.getLatitude();
			geoLng = location.getLongitude();			
			Bundle bundle = location.getExtras();
			if (bundle != null) {			
				address = bundle.getString("desc");
			}
			provincename = location.getProvince();
			cityname = location.getCity();
			districtname = location.getDistrict();
			streetname = location.getStreet();
			LogUtils.d("gprs", "x:" + geoLat + ",y:" + geoLng);
		}
		run();
	}

}

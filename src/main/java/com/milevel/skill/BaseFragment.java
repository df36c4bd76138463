/*
 * Fragment counterpart of BaseActivity with the same member loading, location tracking and
 * JMessage IM sign-in and profile sync, but with no back button and a one-minute location
 * interval. initialize() and checklogin() both go through getActivity(), so the fragment must be
 * attached when they run. Each location callback fills the public location fields and then calls
 * the empty run() hook for subclasses. checklogin shows LoginFragment when no member mobile is
 * saved and passes returnwindow in its arguments.
 */
package com.milevel.skill;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.milevel.member.LoginFragment;
import com.milevel.message.HandleResponseCode;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.io.File;

public class BaseFragment extends Fragment implements AMapLocationListener{
	public String strDomain = "https://skill.example/";
	public File appfilecache;
	public AppUserEntity userentity;
	public UserInfo imuserinfo;
	public String provincename = null;
	public String cityname = null;
	public String districtname = null;
	public String streetname = null;
	public String address = null;
	public Double geoLat = 0.0;
	public Double geoLng = 0.0;
	/**
	 * checklogin copies this value into LoginFragment's arguments under the same key. A subclass
	 * can change it before calling checklogin.
	 */
	public String returnwindow="MemberFragment";
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	
	public void initialize(){	
		appfilecache = new File(Environment.getExternalStorageDirectory(),"com.milevel.skill");	
		userentity = Utils.getAppUser(getActivity().getApplication());		
		locationClient = new AMapLocationClient(getActivity().getApplication());
		locationOption = new AMapLocationClientOption();
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);	// 底层定位SDK获取位置信息 (低功耗模式)
		locationClient.setLocationListener(this);						// 设置定位回调监听
		locationOption.setNeedAddress(true);												// 设置是否返回地址信息（默认返回地址信息）	
		// 60000 ms, so one minute between fixes.
		locationOption.setInterval(60000);
		locationClient.setLocationOption(locationOption);			// 给定位客户端对象设置定位参数
		locationClient.startLocation();										// 启动定位
			
		imuserinfo = JMessageClient.getMyInfo();
		if(imuserinfo!=null){
			updateim();
		}else{
			// This guards only the login call below. Mobile and password must both be non-empty,
			// and the IM user name is the mobile with the skill_ prefix.
			if(!Utils.isEmpty(userentity.getMobile())&&!Utils.isEmpty(userentity.getPassword()))
			JMessageClient.login("skill_"+userentity.getMobile(), "IM_PASSWORD_PLACEHOLDER", new BasicCallback() {		
				@Override
				public void gotResult(int status, String desc) {
					LogUtils.d("SkillIM","login:status = " + status + "&desc=" + desc);
					if(status == 0){
						// Refetches the session's UserInfo so updateim has a non-null object to
						// change.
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
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		
	}	
	public void updateim(){
		if(imuserinfo!=null){
		// The nickname is sent only when the IM copy is empty or differs from the member nick. The
		// local object is changed first, and the callback only logs.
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
			// The file name is the MD5 of the thumb string plus its extension, when it has one. For
			// example, "x/y.png" becomes the digest followed by ".png" under appfilecache.
			String filename=HttpUtils.cacheFile(userentity.getThumb(),appfilecache).getName();
			// The upload reads this cached file; a failing status is handed to
			// HandleResponseCode.onHandle with the fragment's activity.
			final File file = new File(appfilecache, filename);
			JMessageClient.updateUserAvatar(file, new BasicCallback() {													
				@Override
				public void gotResult(int status, String desc) {
					if (status == 0) {
						LogUtils.i("SkillIM", "Update avatar succeed path " + file.getAbsolutePath());
					}else{
						HandleResponseCode.onHandle(getActivity(), status, false);
					}
				}							
			});
		}
		}
	}
	/**
	 * Hook left empty here and called after every location callback, even one with a null
	 * location.
	 */
	public void run(){
		
	}

/**
 * Reads the saved member mobile under "milevel_skill_member". When it is empty, a LoginFragment is
 * added to R.id.content_main with add rather than replace, so the current fragment stays
 * underneath. The transaction is not put on the back stack.
 */
public void checklogin(){
	String mobile = Utils.getAppSaveInfo(getActivity().getApplication(),"milevel_skill_member");
 	if(Utils.isEmpty(mobile)){
 		FragmentManager fm=getFragmentManager();
 		FragmentTransaction ft=fm.beginTransaction();
 		Bundle bundle=new Bundle(); 
 		bundle.putString("returnwindow", returnwindow);
 		LoginFragment loginfragment=new LoginFragment();
 		loginfragment.setArguments(bundle); 
 		ft.add(R.id.content_main,loginfragment );
 		// commit is asynchronous, so the login fragment appears on a later pass of the main loop,
 		// not when checklogin returns.
 		ft.commit();
 	}
}

	@Override
	public void onDestroy() {
		if (null != locationClient) {
			// Releasing and nulling the client makes a repeated onDestroy skip this block.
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

/*
 * Fragment that shows one of three error layouts, chosen by the static ROLE_TYPE when its view is
 * created.
 */
package com.milevel.skill;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NoRoleFragment extends Fragment {
	
	/**
	 * Static and shared by every instance, so it must be set before onCreateView runs; any value
	 * other than "status" or "fixed" gives the sdcard layout.
	 */
	public static String ROLE_TYPE = "sdcard"; //取值 sdcard、status、fixed，决定显示的错误页面

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		if(ROLE_TYPE.equals("status")){
			//状态错误页面
			v = inflater.inflate(R.layout.activity_error_status, container, false);
		}else if(ROLE_TYPE.equals("fixed")){
			//fixed错误页面
			v = inflater.inflate(R.layout.activity_error_fixed, container, false);
		}else{
			//SDCard错误页面
			v = inflater.inflate(R.layout.activity_error_sdcard, container, false);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle superState) {
		super.onActivityCreated(superState);
	}
}

/*
 * Settings menu whose four buttons all route through onClick: three open the about, security and
 * help screens. Logout clears the saved member record, logs out of the JMessage client, and
 * returns to MainActivity.
 */
package com.milevel.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.MainActivity;
import com.milevel.skill.NetworkActivity;
import com.milevel.skill.R;
import com.milevel.utils.Utils;

/**
 * 系统设置：关于我们、账户安全、帮助中心、退出登录
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		((TextView) findViewById(R.id.head_title)).setText(R.string.member_setting);
		findViewById(R.id.btn_setting_about).setOnClickListener(this);
		findViewById(R.id.btn_setting_security).setOnClickListener(this);
		findViewById(R.id.btn_setting_help).setOnClickListener(this);
		findViewById(R.id.btn_loginout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_setting_about:
			intent.setClass(this, AboutActivity.class);
			break;
		case R.id.btn_setting_security:
			intent.setClass(this, SecurityActivity.class);
			break;
		case R.id.btn_setting_help:
			intent.setClass(this, NetworkActivity.class);
			break;
		// Any id not listed above, which here can only be the logout button, reaches this branch.
		default:
			//退出登录：清除会员信息，退出聊天，回到首页
			Utils.setAppSaveInfo(this, "milevel_skill_member", "");
			JMessageClient.logout();
			intent.setClass(this, MainActivity.class);
			// With startActivity below, CLEAR_TOP drops activities stacked above an existing
			// MainActivity, and finish closes this screen as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		}
		// Shared by every branch, including logout.
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_setting);
		initialize();
	}
}

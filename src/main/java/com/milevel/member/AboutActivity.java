/*
 * Fills the member area's about screen: after the base setup and a login check, it shows the app
 * name with its version and wires four setting rows and a hidden text. The rating row opens this
 * app's store page through a market link, and the other rows only show a short not-open notice.
 */
package com.milevel.member;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.Utils;

public class AboutActivity extends BaseActivity {

	private TextView head_title,text_version,text_about_hide;
	private LinearLayout btn_setting_score,btn_setting_function,btn_setting_notice,btn_setting_check;
	
	@Override
	public void initialize()
	{
		super.initialize();
		
		this.checklogin();
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_setting_about);
		
		text_version = (TextView) findViewById(R.id.text_version);
		text_version.setText(getString(R.string.app_name) + " " + Utils.getAppVersionName(this.getApplicationContext()));
		
		//去评分
		btn_setting_score = (LinearLayout) findViewById(R.id.btn_setting_score);
		btn_setting_score.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Builds a store link from this app's own package name, so the page opened is this
				// app's listing in whichever app handles the market scheme.
				String uri = "market://details?id=" + getPackageName();
				
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setData(Uri.parse(uri));
				// With no app for the market scheme installed, startActivity throws; the catch
				// only logs it, so the tap does nothing visible instead of ending the activity.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		//功能介绍
		btn_setting_function = (LinearLayout) findViewById(R.id.btn_setting_function);
		// The function intro, notice and update-check rows and the hidden text all show this same
		// not-open toast, and none of them starts any work.
		btn_setting_function.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(getApplication(), getResources().getString(R.string.error_notopen), Toast.LENGTH_SHORT).show();
			}
		});
		btn_setting_notice = (LinearLayout) findViewById(R.id.btn_setting_notice);
		btn_setting_notice.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(getApplication(), getResources().getString(R.string.error_notopen), Toast.LENGTH_SHORT).show();
			}
		});
		//检查更新
		btn_setting_check = (LinearLayout) findViewById(R.id.btn_setting_check);
		btn_setting_check.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(getApplication(), getResources().getString(R.string.error_notopen), Toast.LENGTH_SHORT).show();
			}
		});
		text_about_hide = (TextView) findViewById(R.id.text_about_hide);
		text_about_hide.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(getApplication(), getResources().getString(R.string.error_notopen), Toast.LENGTH_SHORT).show();
			}
		});
        
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before initialize, because its findViewById calls search this
		// layout and would return null otherwise, so the first setText would throw.
		setContentView(R.layout.activity_member_about);
		initialize();
	}
}

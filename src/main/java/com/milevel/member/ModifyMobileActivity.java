/*
 * Shows the titled mobile-change screen after the login check; it sends nothing to the server.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;

public class ModifyMobileActivity extends BaseActivity{
	private TextView head_title;
	private Button btn_save;
	
	@Override
	public void initialize() {		
		super.initialize();
		checklogin();
		
		head_title=(TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_modify_mobile);
		
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initialize so that its findViewById call finds the title.
		setContentView(R.layout.activity_modify_mobile);
		initialize();
		
	}
	
	@Override
	public void run() {
		super.run();
	}
}

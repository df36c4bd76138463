/*
 * Lets the user edit and save their nickname. The save button checks the trimmed input and posts
 * it on a worker thread. savehandler then runs on the main thread and either shows the server's
 * error or updates the in-memory user, the IM nickname and the encrypted stored user string before
 * closing the screen. input_nick is a field because the worker and savehandler read it after the
 * click returns.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyNickActivity extends BaseActivity{
	private TextView head_title;
	private Button btn_save;
	private Dialog progressDialog;
	private EditText edit_text_nick;
	private String input_nick;
	
	@Override
	public void initialize() {		
		super.initialize();
		checklogin();
		
		head_title=(TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_modify);
		
		edit_text_nick=(EditText)findViewById(R.id.edit_text_nick);
		edit_text_nick.setText(userentity.getNick());
	    Utils.setEditTextCursorLocation(edit_text_nick);
		
		// The save control reuses the header button with id btn_list, relabelled.
		btn_save=(Button)findViewById(R.id.btn_list);
		btn_save.setText(R.string.base_save);
		btn_save.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The dialog is created on the first save and shown again on later saves;
				// Utils.showMessage receives it for errors.
				if (progressDialog == null) { 
					progressDialog = Utils.createLoadingDialog(ModifyNickActivity.this);
					progressDialog.show();
				}else{
					progressDialog.show();
				}
				input_nick=edit_text_nick.getText().toString().trim();
				// An empty or all-space nickname is rejected before any request.
				if(Utils.isEmpty(input_nick)){
					Utils.showMessage(ModifyNickActivity.this, progressDialog, "昵称不能为空");
				}else{
					new Thread(){
						public void run() {
							Message message=new Message();
							try{		
							   Map<String, String> queryDic = new HashMap<String, String>();
							   queryDic.put("mobile",userentity.getMobile());
							   queryDic.put("userpwd", userentity.getPassword());
							   queryDic.put("nick", input_nick);
							   String postUrl="https://skill.example/index.php?m=android&c=member&a=nick";//更新昵称
							   JSONObject saveInfo=HttpUtils.post(postUrl,queryDic);
							   message.obj=saveInfo;
							}catch(Exception e){
								e.printStackTrace();
							}
							// Sent even if the post throws; message.obj is then null and
							// savehandler shows the default failure text.
							savehandler.sendMessage(message);
						};
					}.start();				
				}
			}
		});		
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_modify_nick);
		initialize();
	}
	
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {  
        public void handleMessage(Message message) {  
        	String operatetype="error";
        	String operatemsg="发布失败！";
	        try {
	        	JSONObject saveData=  (JSONObject)message.obj;  
	        	operatetype = saveData.getString("type");
				operatemsg=saveData.getString("message");
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        // Only a reply whose type is not "error" counts as success; a null or malformed reply
	        // keeps the defaults and is shown as an error.
	        if(operatetype.equals("error")){
	        	Utils.showMessage(ModifyNickActivity.this, progressDialog, operatemsg);
	        }else{
	        	userentity.setNick(input_nick);
	        	String membersaveinfo="mobile="+userentity.getMobile()+"&userpwd="+userentity.getPassword()+"&nick="+input_nick+"&thumb="+userentity.getThumb();
	    		
	    		// The IM profile update is asynchronous and its result is only logged, so
	    		// finishing does not wait for it.
	    		imuserinfo.setNickname(userentity.getNick());
	    		JMessageClient.updateMyInfo(UserInfo.Field.nickname, imuserinfo, new BasicCallback() {			
	    			@Override
	    			public void gotResult(int status, String desc) {
	    				LogUtils.d("SkillIM","update:status = "+status+"&desc="+desc);				
	    			}
	    		});	        	
	        	
	        	try{
			    	   membersaveinfo=DesUtils.encrypt(membersaveinfo,userentity.getDeskey());
			    }catch(Exception ex){
			   		   ex.printStackTrace();      		   
			    }
			    Utils.setAppSaveInfo(ModifyNickActivity.this, "milevel_skill_member", membersaveinfo);
			    
			    if (progressDialog != null){
				  	progressDialog.dismiss();
				}
			    
	        	// Closing returns to ModifyActivity, whose onResume redraws the nickname from the
	        	// stored user.
	        	finish();	        	
	        }          
        }
	};
	
	@Override
	public void run() {
		super.run();
	}
}

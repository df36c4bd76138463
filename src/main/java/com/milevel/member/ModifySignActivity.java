/*
 * Lets a logged-in user edit a profile signature. During setup a background thread fetches the
 * member detail record and posts it to handler, which fills the edit box. The save button posts
 * the trimmed text, with the stored mobile and password, on another thread and sends the reply to
 * savehandler, which either shows the reply's message or closes the screen. A TextWatcher keeps a
 * remaining-character counter and removes input past MAX_LENGTH.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ModifySignActivity extends BaseActivity {

	private TextView head_title;
	private EditText edit_text_sign;
	private Button btn_save;
	
	private Dialog progressDialog;
	/**
	 * The click handler captures this on the main thread and the save thread reads it, so the
	 * value posted is the trimmed text as it was at the moment of the click.
	 */
	private String input_sign;
	
	private TextView textView_show;
	private int MAX_LENGTH = 30;
	/**
	 * Remaining characters, recomputed in afterTextChanged as MAX_LENGTH minus the current text
	 * length. It can briefly go negative, e.g. -1 at 31 characters, before the extra character is
	 * deleted.
	 */
	private int Rest_Length = MAX_LENGTH;
	 
	public void initialize() {
		super.initialize();
		checklogin();
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_modify);
		
		edit_text_sign = (EditText) findViewById(R.id.edit_text_sign);
		textView_show = (TextView) findViewById(R.id.textView_show);
		textView_show.setText(MAX_LENGTH + " ");
		//设置签名编辑框的监听
		edit_text_sign.addTextChangedListener(mTextWatcher);
		
		
		btn_save = (Button) findViewById(R.id.btn_list);
		btn_save.setText(R.string.base_save);
		btn_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loading dialog is built once and reused on later clicks. It is shown before
				// the empty check, so the empty-input path hands the same visible dialog to
				// showMessage.
				if (progressDialog == null) {
					progressDialog = Utils.createLoadingDialog(ModifySignActivity.this);
					progressDialog.show();
				} else {
					progressDialog.show();
				}
				
				input_sign = edit_text_sign.getText().toString().trim();
				if (Utils.isEmpty(input_sign)) {
					Utils.showMessage(ModifySignActivity.this, progressDialog, "签名不能为空");
				} else {
					new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								
								Map<String, String> params = new HashMap<String, String>();
								params.put("mobile", userentity.getMobile());
								params.put("userpwd", userentity.getPassword());
								params.put("sign", input_sign);
								
								JSONObject saveInfo = HttpUtils.post("https://api.example/index.php?m=android&c=member&a=sign", params);
								msg.obj = saveInfo;
							} catch (Exception e) {
								e.printStackTrace();
							}
							// When the post throws, msg.obj stays null, but the message is still
							// sent, so savehandler runs for every click that passes the empty
							// check.
							savehandler.sendMessage(msg); 
						};
					}.start();
				}
			}
		});
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = getUserInfo();
				handler.sendMessage(msg);
			};
		}.start();
		
	}
	
   /**
    * The field is created with the activity, so handleMessage runs on the main looper and can
    * touch the edit box. A null reply or a missing user object throws inside the try and is only
    * logged, which leaves the box as laid out.
    */
   final Handler handler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			try {
				JSONObject json = (JSONObject) msg.obj;
				
				JSONObject userInfo = json.getJSONObject("user");
				if(userInfo != null){
					String user_sign = userInfo.getString("signature");
					edit_text_sign.setText(user_sign);
					Utils.setEditTextCursorLocation(edit_text_sign);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
	    };
	};
	
	Handler savehandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			
			// These defaults send a failed request, whether a null reply or missing keys, down the
			// error branch with the default failure text.
			String type = "error";
			String message = "发布失败！";
			try {
				JSONObject json = (JSONObject) msg.obj;
				
				type = json.getString("type");
				message = json.getString("message");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any type other than error counts as success: the dialog is dismissed and the
			// activity finishes.
			if(type.equals("error")){
				Utils.showMessage(ModifySignActivity.this, progressDialog, message);
			}else{
				
				if(progressDialog != null){
			    	progressDialog.dismiss();
			    }
				
				finish();
	        }
        };
	};
	
	/**
	 * Blocking network call made from the worker thread started in initialize; returns null when
	 * the request throws.
	 */
	public JSONObject getUserInfo() {
		JSONObject json = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", userentity.getMobile());
			params.put("userpwd", userentity.getPassword());

			json = HttpUtils.post("https://api.example/index.php?m=android&c=member&a=detail", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	};
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_modify_sign);
		initialize();
	}

	public void run() {
		super.run();
	}
	
	/**
	 * 设置TextView显示字数
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		
		private CharSequence temp;

		private int editStart ;
		private int editEnd ;

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// With MAX_LENGTH 30, typing a 31st character first shows -1. The character just before
		// the selection start is then deleted and the text is set back, which fires this watcher
		// again and shows 0.
		public void afterTextChanged(Editable s) {
			editStart = edit_text_sign.getSelectionStart();
			editEnd = edit_text_sign.getSelectionEnd();
			Rest_Length = MAX_LENGTH - temp.length();
			textView_show.setText(Rest_Length + " ");
			if (temp.length() > MAX_LENGTH) {
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				edit_text_sign.setText(s);
				edit_text_sign.setSelection(tempSelection);

			}
		}
	};
	
}

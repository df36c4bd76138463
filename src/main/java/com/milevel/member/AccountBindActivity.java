/*
 * Lets a logged-in member view or set a withdrawal account, made of a name plus an Alipay and/or
 * WeChat account. On start it shows a loading dialog and fetches the member's details on a worker
 * thread, and handler then shows either the saved accounts or the bind form. Submitting validates
 * the input and posts it on another worker thread; savehandler then reports an error or shows the
 * entered values in place of the form. Both handlers are built on the UI thread, so the view
 * updates run there and not on the workers.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountBindActivity extends BaseActivity {

	private TextView head_title,text_account_username,text_account_alipay,text_account_wechat;
	private LinearLayout view_account_bind,view_account_text;
	private EditText edit_account_username,edit_account_alipay,edit_account_wechat;
	private Button btn_account_submit;
	/**
	 * One loading dialog is shared by the load and submit paths; handler nulls it after
	 * dismissing, so initialize and the submit click create a new one when it is null.
	 */
	private Dialog progressDialog;
	
	/**
	 * Set only by the submit click and read by savehandler to display what was saved; the server
	 * reply is not used for these values.
	 */
	private String account_username,account_alipay,account_wechat;
	
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg) 
        {
			// These defaults make any failed request read as an error: if the worker's post threw,
			// msg.obj is null, so getString throws, the catch runs and this default message is
			// shown.
			String status="error";
			String message="设置失败！";
			
			try
			{
	        	 // 解析数据
	        	 JSONObject returndata = (JSONObject)msg.obj;
	        	 status = returndata.getString("type");
	        	 message = returndata.getString("message");
	        	 
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if (status.equals("error"))
			{
				//获取错误信息，并显示错误提示
				Utils.showMessage(AccountBindActivity.this,progressDialog,message);
			}
			else
			{
				// Copies the values captured at submit time and swaps the form for the read-only
				// view; the dialog is dismissed but kept for reuse.
				text_account_username.setText(account_username);
				text_account_alipay.setText(account_alipay);
				text_account_wechat.setText(account_wechat);
				view_account_text.setVisibility(View.VISIBLE);
				view_account_bind.setVisibility(View.GONE);
				
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
        }
	};
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler()
	{
		@Override
        public void handleMessage(Message msg) 
        {
			try
			{
				// 解析数据
				JSONObject returndata = (JSONObject)msg.obj;
				JSONObject userinfo = returndata.getJSONObject("user");
				
				if (userinfo != null)
				{
					// 设置用户信息
					String account_username = userinfo.getString("account_username");
					String account_alipay = userinfo.getString("account_alipay");
					String account_wechat = userinfo.getString("account_wechat");
					
					// Either account counts as bound: an empty alipay with a non-empty wechat
					// still shows the text view, and only both empty shows the form.
					if (!Utils.isEmpty(account_alipay) || !Utils.isEmpty(account_wechat))
					{
						text_account_username.setText(account_username);
						text_account_alipay.setText(account_alipay);
						text_account_wechat.setText(account_wechat);
						view_account_text.setVisibility(View.VISIBLE);
					}
					else
					{
						view_account_bind.setVisibility(View.VISIBLE);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Runs even after a parse failure or a null reply, so the loading dialog does not stay
			// up; the null reset makes the next show build a fresh dialog.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
        }
	};
	
	@Override
	public void initialize()
	{
		super.initialize();
		
		this.checklogin();
		
		if (progressDialog == null)
		{
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}
		else
		{
			progressDialog.show();
		}
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_money_bindaccount);
		
		view_account_text = (LinearLayout) findViewById(R.id.view_account_text);
		view_account_bind = (LinearLayout) findViewById(R.id.view_account_bind);
		
		edit_account_username = (EditText) findViewById(R.id.edit_account_username);
		edit_account_alipay = (EditText) findViewById(R.id.edit_account_alipay);
		edit_account_wechat = (EditText) findViewById(R.id.edit_account_wechat);

		text_account_username = (TextView) findViewById(R.id.text_account_username);
		text_account_alipay = (TextView) findViewById(R.id.text_account_alipay);
		text_account_wechat = (TextView) findViewById(R.id.text_account_wechat);
		
		btn_account_submit = (Button) findViewById(R.id.btn_account_submit);
		btn_account_submit.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		// The dialog is shown before validation, and Utils.showMessage receives it for
        		// validation errors as well as server errors.
        		if (progressDialog==null)
        		{
        			progressDialog = Utils.createLoadingDialog(AccountBindActivity.this);
        			progressDialog.show();
        		}
        		else
        		{
        			progressDialog.show();
        		}
        		
	            account_username = edit_account_username.getText().toString().trim();
	    	    account_alipay = edit_account_alipay.getText().toString().trim();
	            account_wechat = edit_account_wechat.getText().toString().trim();
	            
	    	    // The name is required, and at least one of the two account fields must be filled;
	    	    // since the values were trimmed, whitespace-only input counts as empty.
	    	    if (Utils.isEmpty(account_username))
	    	    {
	    	    	Utils.showMessage(AccountBindActivity.this,progressDialog,"请输入提现姓名");
	    	    }
	    	    else if (Utils.isEmpty(account_alipay) && Utils.isEmpty(account_wechat))
	    	    {
	    	    	Utils.showMessage(AccountBindActivity.this,progressDialog,"请输入提现账号");
	    	    }
	    	    else
	    	    {
	    	    	new Thread() 
            	    {
            	        public void run() // 线程的方法新开线程
            	        {
            	        	// Created outside the try so a message is sent even when the request
            	        	// fails, with obj left null for savehandler's default error path.
            	        	Message msg = new Message();
            	        	
            	        	try
            	        	{
            	        		// 请求绑定账户接口
            	        		Map<String,String> params = new HashMap<String,String>();
            	        		params.put("mobile", userentity.getMobile());
            	        		params.put("userpwd", userentity.getPassword());
            	        		params.put("account_username", account_username);
            	        		params.put("account_alipay", account_alipay);
            	        		params.put("account_wechat", account_wechat);
            	        		
            			 	    // Sends the stored login mobile and password along with the three
            			 	    // trimmed fields.
            			 	    JSONObject returndata = HttpUtils.post("https://api.example/index.php?m=android&c=member&a=account_bind",params);
            			 	    msg.obj = returndata;
            	        	}
            	        	catch(Exception e)
            	        	{
            	        		e.printStackTrace();
            	        	}
            	        	
            	        	savehandler.sendMessage(msg);
            	        }
            	    }
            	    .start();
	    	    }
        	}
        });
        
		//新开线程请求数据
		new Thread() 
		{
		    // The request runs off the main thread because Android rejects network calls there;
		    // the reply goes back through handler.
		    public void run() // 线程的方法新开线程
		    {
		    	Message msg = new Message();
		    	msg.obj = getUserInfo();
		    	handler.sendMessage(msg);
		    }
		}
		.start();
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_bind);
		initialize();
	}
	
	/**
	 * Returns the parsed reply, or null if the request threw; because it blocks, it is called only
	 * from the worker thread started in initialize.
	 */
	public JSONObject getUserInfo()
	{
		JSONObject returndata = null;
		
		try
		{
			// 请求用户信息接口
			Map<String,String> params = new HashMap<String,String>();
			params.put("mobile", userentity.getMobile());
			params.put("userpwd", userentity.getPassword());
			
			returndata = HttpUtils.post("https://api.example/index.php?m=android&c=member&a=detail",params);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return returndata;
	}
}

/*
 * Shows the signed-in member's profile screen: initialize binds the views and wires each menu row
 * to open its own activity, onResume fills name, mobile and a cached avatar from the stored user,
 * and onActivityCreated fetches fresh details on a worker thread. The worker posts the JSON reply
 * to handler on the main thread, which may reveal the promotion row and, when the avatar URL
 * changed, re-saves the encrypted user record and downloads the new image. The fields
 * userthumbfile, userentity and appfilecache are shared by these paths.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevel.message.MessageListActivity;
import com.milevel.skill.BaseFragment;
import com.milevel.skill.R;
import com.milevel.utils.AsyncImageTask;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment for the member centre; it depends on BaseFragment supplying userentity and appfilecache
 * before onResume and the handler use them.
 */
public class MemberFragment extends BaseFragment {
	
	/**
	 * 主题标题
	 */
	private TextView head_title;
	
	/**
	 * 用户名称
	 */
	private TextView text_username;
	
	/**
	 * 手机号码
	 */
	private TextView text_mobile;
	
	/**
	 * 推广码，用户数
	 */
	private TextView text_member_extend;
	
	/**
	 * 个人头像
	 */
	private ImageView img_userthumb;
	
	/**
	 * 用户头像文件
	 */
	private String userthumbfile = "";
	
	/**
	 * 基本资料
	 */
	private LinearLayout btn_member_modify;
	
	/**
	 * 我的余额
	 */
	private LinearLayout btn_member_money;
	
	/**
	 * 系统消息
	 */
	private LinearLayout btn_member_notice;
	
	/**
	 * 我的评价
	 */
	private LinearLayout btn_member_assess;
	
	/**
	 * 我的认证
	 */
	private LinearLayout btn_member_identification;
	
	/**
	 * 我的预约
	 */
	private LinearLayout btn_member_book;
	
	/**
	 * 系统设置
	 */
	private LinearLayout btn_member_setting;
	
	/**
	 * 我的推广
	 */
	private LinearLayout btn_member_extend;
	
	/**
	 * 初始化界面
	 */
	@Override
	public void initialize() {
		// Runs before any view lookup, and all views come from getView(), so initialize must be
		// called after onCreateView has returned a view, as onActivityCreated does.
		super.initialize();
		//判断登陆事宜
		checklogin();
			
		//标题
		head_title = (TextView) this.getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_title);
		//用户名称
		text_username = (TextView) this.getView().findViewById(R.id.text_member_username);
		//手机号码
		text_mobile = (TextView) this.getView().findViewById(R.id.text_member_mobile);	
		//头像
		img_userthumb = (ImageView) this.getView().findViewById(R.id.img_userthumb);
		
		//基本资料
		btn_member_modify = (LinearLayout) this.getView().findViewById(R.id.btn_member_modify);
		// Each menu row follows the same pattern: a click builds an explicit intent for one
		// activity and starts it through the fragment, which hands it to the host activity.
		btn_member_modify.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), ModifyActivity.class);				
				startActivity(intent);
			}			
		});
		//我的余额
		btn_member_money = (LinearLayout) this.getView().findViewById(R.id.btn_member_money);
		btn_member_money.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), MoneyActivity.class);				
				startActivity(intent);
			}			
		});
		//系统消息
		btn_member_notice = (LinearLayout) this.getView().findViewById(R.id.btn_member_notice);
		btn_member_notice.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), MessageListActivity.class);				
				startActivity(intent);
			}			
		});
		//我的评价
		btn_member_assess = (LinearLayout) this.getView().findViewById(R.id.btn_member_assess);
		btn_member_assess.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), MyAssessActivity.class);				
				startActivity(intent);
			}			
		});
		//我的认证
		btn_member_identification = (LinearLayout) this.getView().findViewById(R.id.btn_member_identification);
		btn_member_identification.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), IdcardActivity.class);				
				startActivity(intent);
			}			
		});
		//我的预约
		btn_member_book = (LinearLayout) this.getView().findViewById(R.id.btn_member_book);
		btn_member_book.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), BookActivity.class);				
				startActivity(intent);
			}			
		});	
		//系统设置
		btn_member_setting = (LinearLayout) this.getView().findViewById(R.id.btn_member_setting);
		btn_member_setting.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), SettingActivity.class);				
				startActivity(intent);
			}			
		});
		
		//我的推广
		btn_member_extend = (LinearLayout) this.getView().findViewById(R.id.btn_member_extend);
		// The promotion row gets no click listener here; its visibility and text are only set by
		// handler once the server reports the user may promote.
		text_member_extend = (TextView) this.getView().findViewById(R.id.text_member_extend);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment system attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_member, container, false);		
		return view;
	}
	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// initialize runs before the thread starts, so the views the handler touches are already
		// bound when the reply arrives.
		this.initialize();
		
		// The network request stays off the main thread; its result, or null if the request
		// failed, travels in msg.obj to handler.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = getUserInfo();
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * 线程运行
	 */
	@Override
	public void run() {
		super.run();		
	}
	
	/**
	 * 声明主线程
	 */
	final Handler handler = new Handler() {
		// Runs on the Looper of the thread that built the fragment, so the view updates below
		// happen there rather than on the worker thread.
		public void handleMessage(Message msg) {
			String show_user_thumb = null;
			try {
				// A null reply from a failed request makes the next call throw; the catch swallows
				// it and show_user_thumb stays null, so nothing below runs.
				JSONObject jsonobj = (JSONObject)msg.obj;
				if (jsonobj.getString("type").equals("success")) {
					JSONObject objuser = jsonobj.getJSONObject("user");
					if (objuser != null) {
						//用户头像
						show_user_thumb = objuser.getString("thumb");
						//推广状态信息
						String extend_status = objuser.getString("extend_status");
						String extend_num  = objuser.getString("extend_num");
						String extend_usercount = objuser.getString("extend_usercount");
						// Only the exact string "1" enables promotion; any other value leaves the
						// row as the layout defines it.
						if (extend_status.equals("1")) {//该用户可以推广
							//修改边框颜色
							btn_member_setting.setBackground(getActivity().getResources().getDrawable(R.layout.border_bottom_default));
							//显示推广入口
							btn_member_extend.setVisibility(View.VISIBLE);
							// For extend_num "A1" and extend_usercount "3" this shows both values
							// in orange, separated by eight non-breaking spaces.
							text_member_extend.setText(Html.fromHtml("推广码：<font color=\"#fe6601\">"+extend_num+"</font>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;用户数：<font color=\"#fe6601\">"+extend_usercount+"</font>"));
						}						
					}					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
			// Only a thumb that differs from the stored one triggers saving and downloading. The
			// cache name is the MD5 of the URL plus its extension when it has one, e.g. "x/face.png"
			// gives MD5("x/face.png") + ".png". It must match the name built in onResume.
			if (!Utils.isEmpty(show_user_thumb) && !show_user_thumb.equals(userentity.getThumb())) {
				//服务器返回的头像地址不同,重新设置内容
				userthumbfile = HttpUtils.cacheFile(show_user_thumb, appfilecache).getName();
				//保存到共享中				
				String membersaveinfo = "mobile="+userentity.getMobile()+"&userpwd="+userentity.getPassword()+"&nick="+userentity.getNick()+"&thumb="+show_user_thumb;
				try {
					membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
				} catch (Exception ex) {
					ex.printStackTrace();
				}				
				// Stores the record under the key "milevel_skill_member", so the next getAppUser
				// call can return the updated thumb.
				Utils.setAppSaveInfo(getActivity(),"milevel_skill_member",membersaveinfo);				
				// Loads the new avatar into img_userthumb in the background, using the same cache
				// directory that onResume reads from.
				AsyncImageTask asyncimagetask = new AsyncImageTask(img_userthumb,appfilecache,true);
				asyncimagetask.execute(show_user_thumb);
			}
		}
	};
	
	/**
	 * 获取用户信息
	 * @return
	 */
	public JSONObject getUserInfo() {
		// Stays null if building the request or the post throws, and that null is what handler
		// receives.
		JSONObject jsonResult = null;
		try {
			Map<String, String> querydic = new HashMap<String,String>();
			// The stored mobile and password are sent as form fields to identify the user.
			querydic.put("mobile", userentity.getMobile());
			querydic.put("userpwd", userentity.getPassword());	
			jsonResult = HttpUtils.post("https://app-server.example/index.php?m=android&c=member&a=detail", querydic);
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		return jsonResult;
	}
	
	/**
	 * onResume恢复交互
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		// Reloads the stored user on every resume instead of keeping the copy from creation, so
		// the text views show the latest saved values.
		userentity = Utils.getAppUser(getActivity().getApplication());
		text_mobile.setText(userentity.getMobile());
		text_username.setText(userentity.getNick());
		//显示用户头像
		String thumbpath = userentity.getThumb();		
		// An empty thumb path skips the avatar entirely and leaves the image view unchanged.
		if (!Utils.isEmpty(thumbpath)) {//存在头像，显示当前用户头像
			userthumbfile = HttpUtils.cacheFile(thumbpath, appfilecache).getName();
			File file = new File(appfilecache, userthumbfile);
			// The image is shown only from a file already in the cache; nothing is downloaded
			// here.
			if (file.exists()) {//文件存在，直接显示
				img_userthumb.setImageURI(Uri.fromFile(file));
			}	
		}
		
	}
}

/*
 * Avatar upload. On save, a background thread sends the image at the thumbpath extra as a
 * multipart file with the member's credentials. If the reply carries a url, the same local file is
 * also written into appfilecache under the name HttpUtils.cacheFile derives from that url. The
 * handler then stores the url in userentity and in the encrypted saved member record, and shows
 * the server message.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 头像：显示选择的图片（extras thumbpath），保存时上传 c=member&a=thumb，
 * 返回的地址存入会员信息，图片按缓存名（MD5(地址)+扩展名）存入缓存目录
 */
@SuppressLint("HandlerLeak")
public class MemberThumbActivity extends BaseActivity {
	private String thumbpath;
	private Dialog progressDialog;

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		((TextView) findViewById(R.id.head_title)).setText(R.string.member_modify_thumb);
		thumbpath = getIntent().getStringExtra("thumbpath");
		((ImageView) findViewById(R.id.img_thumb)).setImageBitmap(BitmapFactory.decodeFile(thumbpath));
		progressDialog = Utils.createLoadingDialog(this);
		findViewById(R.id.btn_savethumb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				new Thread() {
					public void run() {
						Message message = new Message();
						try {
							Map<String, String> queryDic = new HashMap<String, String>();
							queryDic.put("mobile", userentity.getMobile());
							queryDic.put("userpwd", userentity.getPassword());
							Map<String, File> files = new HashMap<String, File>();
							// The upload field is named thumb; the file is read from the path
							// given in the intent.
							files.put("thumb", new File(thumbpath));
							JSONObject json = HttpUtils.post(strDomain + "index.php?m=android&c=member&a=thumb", queryDic, files);
							String url = json.optString("url");
							// Copies only when a url came back, since the cache file name is
							// derived from it.
							if (!Utils.isEmpty(url)) {
								//存入缓存，头像界面直接显示
								appfilecache.mkdirs();
								InputStream in = new FileInputStream(thumbpath);
								OutputStream out = new FileOutputStream(HttpUtils.cacheFile(url, appfilecache));
								HttpUtils.copy(in, out);
								out.close();
								in.close();
							}
							// Assigned only after the copy; an exception in the upload or the copy
							// leaves obj null, and the handler then shows error_modify.
							message.obj = json;
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendMessage(message);
					}
				}.start();
			}
		});
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message message) {
			String type = "error";
			String msg = getString(R.string.error_modify);
			try {
				JSONObject json = (JSONObject) message.obj;
				type = json.getString("type");
				msg = json.getString("message");
				// On success the url updates both the in-memory member and the stored record. The
				// record keeps the mobile, userpwd, nick, thumb layout the login screens write,
				// encrypted with the member's DES key.
				if (type.equals("success")) {
					String url = json.getString("url");
					userentity.setThumb(url);
					String membersaveinfo = "mobile=" + userentity.getMobile() + "&userpwd=" + userentity.getPassword() + "&nick=" + userentity.getNick() + "&thumb=" + url;
					Utils.setAppSaveInfo(MemberThumbActivity.this, "milevel_skill_member", DesUtils.encrypt(membersaveinfo, userentity.getDeskey()));
					// finish() is called before showMessage, which still runs below with the
					// server message.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on every path; msg is still error_modify when the reply cannot be read.
			Utils.showMessage(MemberThumbActivity.this, progressDialog, msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_thumb);
		initialize();
	}
}

/*
 * Screen for editing the member's booking note. initialize checks login, then requests the member
 * details and fills the text box from the reply. The save button sends the trimmed text and shows
 * the server message, closing the screen on success. Both calls share one helper that runs the
 * request on a background thread and hands the parsed JSON to a Handler on the main thread.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的预约：会员的预约说明，读取会员资料，保存到 c=member&a=book
 */
@SuppressLint("HandlerLeak")
public class BookActivity extends BaseActivity {
	private EditText edit_content;
	private Dialog progressDialog;

	@Override
	public void initialize() {
		super.initialize();
		// Runs before any request, since every call to post sends userentity's mobile and
		// password.
		checklogin();
		((TextView) findViewById(R.id.head_title)).setText(R.string.member_book);
		edit_content = (EditText) findViewById(R.id.edit_content);
		progressDialog = Utils.createLoadingDialog(this);
		findViewById(R.id.btn_book_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				post("book", edit_content.getText().toString().trim(), savehandler);
			}
		});
		// Loads the saved note at once; this reply goes to handler, not savehandler.
		post("detail", null, handler);
	}

	/** 会员接口：a=detail 读取资料，a=book 保存预约说明 */
	private void post(final String action, final String book, final Handler target) {
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					Map<String, String> queryDic = new HashMap<String, String>();
					queryDic.put("mobile", userentity.getMobile());
					queryDic.put("userpwd", userentity.getPassword());
					// Only the save call passes a note; detail sends just the credentials.
					if (book != null) {
						queryDic.put("book", book);
					}
					message.obj = HttpUtils.post(strDomain + "index.php?m=android&c=member&a=" + action, queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Always sent, so the target handler runs even after a failure, with obj left
				// null.
				target.sendMessage(message);
			}
		}.start();
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message message) {
			try {
				// A null reply or a missing field leaves the box as it was and only logs the
				// error.
				edit_content.setText(((JSONObject) message.obj).getJSONObject("user").getString("book"));
				Utils.setEditTextCursorLocation(edit_content);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	final Handler savehandler = new Handler() {
		public void handleMessage(Message message) {
			// Defaults used when the reply is null or malformed: an error type and the generic
			// modify-failure text.
			String type = "error";
			String msg = getString(R.string.error_modify);
			try {
				JSONObject json = (JSONObject) message.obj;
				type = json.getString("type");
				msg = json.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.showMessage(BookActivity.this, progressDialog, msg);
			// Only the exact type "success" closes the screen; the message is shown either way.
			if (type.equals("success")) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_book);
		initialize();
	}
}

/*
 * Order form for one skill. It loads the title and price on start, lets the user set a quantity
 * from 1 to 99 and a remark, then posts the order. Both server calls go through request, which
 * posts on a new thread and hands the reply to a Handler on the main thread. producthandler fills
 * the header; orderhandler reports the result and, on success, returns to MainActivity with its
 * bottom tab index set to 2. A loading dialog is shown before each request and closed by the
 * handlers.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 预约下单（extra infoid）：技能标题与价格、数量、备注，提交后打开订单页
 */
public class ProductOrderActivity extends BaseActivity {

	/**
	 * Stays "0" unless a non-empty infoid extra is given.
	 */
	private String product_id = "0";
	/**
	 * Ordered quantity, held between 1 and 99 by the two buttons.
	 */
	private int count = 1;
	private TextView text_product_title;
	private TextView text_product_price;
	private TextView text_order_buynum;
	private EditText text_remark;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_order);
		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		Bundle extras = getIntent().getExtras();
		if (extras != null && !Utils.isEmpty(extras.getString("infoid"))) {
			product_id = extras.getString("infoid");
		}
		((TextView) findViewById(R.id.head_title)).setText(R.string.product_order_tips);
		text_product_title = (TextView) findViewById(R.id.text_product_title);
		text_product_price = (TextView) findViewById(R.id.text_product_price);
		text_order_buynum = (TextView) findViewById(R.id.text_order_buynum);
		text_remark = (EditText) findViewById(R.id.text_remark);
		findViewById(R.id.btn_numreduce).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clamped at 1, so pressing minus at 1 keeps 1.
				count = Math.max(1, count - 1);
				text_order_buynum.setText(String.valueOf(count));
			}
		});
		findViewById(R.id.btn_numadd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clamped at 99, so pressing plus at 99 keeps 99.
				count = Math.min(99, count + 1);
				text_order_buynum.setText(String.valueOf(count));
			}
		});
		findViewById(R.id.btn_order_pay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String remark = text_remark.getText().toString().trim();
				// The dialog is created later in initialize, but this listener only runs on a
				// later tap, when it already exists.
				progressDialog.show();
				request("add", "order", new String[] { "productid", product_id, "count", String.valueOf(count), "remark", remark }, orderhandler);
			}
		});

		// Created before the detail request so producthandler has a dialog to dismiss.
		progressDialog = Utils.createLoadingDialog(this);
		progressDialog.show();
		request("detail", "product", new String[] { "id", product_id }, producthandler);
	}

	/** c=..&a=.. 的请求（带会员信息），结果交给 handler */
	private void request(final String a, final String c, final String[] params, final Handler handler) {
		// Params are flat key/value pairs: {"id","7"} adds id=7. Mobile and password go in first,
		// so a pair with the same key would replace them.
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					Map<String, String> queryDic = new HashMap<String, String>();
					queryDic.put("mobile", userentity.getMobile());
					queryDic.put("userpwd", userentity.getPassword());
					for (int i = 0; i < params.length; i += 2) {
						queryDic.put(params[i], params[i + 1]);
					}
					// The handlers cast this reply to JSONObject; on any exception obj stays null.
					message.obj = HttpUtils.post(strDomain + "index.php?m=android&c=" + c + "&a=" + a, queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after a failure, so the waiting handler always runs and deals with the
				// dialog.
				handler.sendMessage(message);
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler producthandler = new Handler() {
		public void handleMessage(Message message) {
			try {
				// A null reply or missing field throws into the catch, which reports the skill as
				// missing. Otherwise the price reads as "￥price/unit".
				JSONObject info = ((JSONObject) message.obj).getJSONObject("info");
				text_product_title.setText(info.getString("title"));
				text_product_price.setText("￥" + info.getString("price") + "/" + info.getString("unit"));
				progressDialog.dismiss();
			} catch (Exception e) {
				Utils.showMessage(ProductOrderActivity.this, progressDialog, "技能不存在");
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler orderhandler = new Handler() {
		public void handleMessage(Message message) {
			// These defaults stand when the reply is null or lacks either field.
			String type = "error";
			String msg = "下单失败！";
			try {
				type = ((JSONObject) message.obj).getString("type");
				msg = ((JSONObject) message.obj).getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.showMessage(ProductOrderActivity.this, progressDialog, msg);
			// Only "success" navigates away. BOTTOM_INDEX is set before MainActivity starts, and
			// CLEAR_TOP removes the activities above an existing MainActivity.
			if (type.equals("success")) {
				MainActivity.BOTTOM_INDEX = 2;
				Intent intent = new Intent(ProductOrderActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	};
}

/*
 * Runs the main screen with four bottom tabs. Each tab button calls setOptionItem with an index
 * from 0 to 3. In one transaction it resets every icon, removes each fragment it created earlier,
 * and adds a new fragment for the chosen tab. Tabs 1 to 3 show a LoginFragment instead when no
 * mobile number is stored. Every tab is replaced by NoRoleFragment when the SD card check fails. A
 * receiver registered in onCreate and unregistered in onDestroy keeps the order and member badges
 * current. A background thread fetches update info and passes it to a main-thread Handler, which
 * offers a download when the server version differs.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevel.member.LoginFragment;
import com.milevel.member.MemberFragment;
import com.milevel.member.OrderFragment;
import com.milevel.member.ProductFragment;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Loaded from saved app info in onCreate; an empty value makes tabs 1 to 3 show the login
	 * screen.
	 */
	public static String userMobile;
	
	private LinearLayout btn_homepage;
	private LinearLayout btn_product;
	private LinearLayout btn_order;
	private LinearLayout btn_member;
	
	private LinearLayout btn_unread_order;
	private LinearLayout btn_unread_user;
		
	private ImageView img_homepage;
	private ImageView img_product;
	private ImageView img_order;
	private ImageView img_member;
	
	private TextView text_unread_order;
	private TextView text_unread_user;
	
	private HomeFragment homeFragment;
	private ProductFragment productFragment;	
	private OrderFragment orderFragment;
	private MemberFragment memberFragment;
	private LoginFragment loginFragment;
	private NoRoleFragment roleFragment;
	
	FragmentManager fManager;
	/**
	 * Picks the tab opened by onCreate. setOptionItem resets it to 0 after a normal switch, so a
	 * value such as 2 set before launch applies to one creation only.
	 */
	public static int BOTTOM_INDEX = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Must be read before setOptionItem, which branches on it.
		userMobile = Utils.getAppSaveInfo(MainActivity.this, "milevel_skill_member");

		fManager = getSupportFragmentManager();
		// The views must be bound before setOptionItem, because clearOption and the tab cases use
		// the image and badge fields.
		initViews();
		
		setOptionItem(BOTTOM_INDEX);
		
		// 实例化广播
	 	IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATEUI);
		broadcastReceiver = new UpdateUIBroadcastReceiver();
		// Registration here is paired with unregisterReceiver in onDestroy.
		registerReceiver(broadcastReceiver, filter);
	 	
		//检测更新
		checkupdate();
	}
		
	public void initViews(){
		
		btn_homepage = (LinearLayout) findViewById(R.id.bottom_btn_nearby);
		img_homepage = (ImageView) findViewById(R.id.bottom_icon_nearby);
		btn_homepage.setOnClickListener(this);
		
		btn_product = (LinearLayout) findViewById(R.id.bottom_btn_publish);
		img_product = (ImageView) findViewById(R.id.bottom_icon_publish);
		btn_product.setOnClickListener(this);
		
		btn_order = (LinearLayout) findViewById(R.id.bottom_btn_order);
		img_order = (ImageView) findViewById(R.id.bottom_icon_order);
		btn_order.setOnClickListener(this);
		
		btn_member = (LinearLayout) findViewById(R.id.bottom_btn_user);
		img_member = (ImageView) findViewById(R.id.bottom_icon_user);
		btn_member.setOnClickListener(this);
		
		btn_unread_order = (LinearLayout) findViewById(R.id.bottom_btn_unread_order);
		text_unread_order = (TextView) findViewById(R.id.bottom_text_unread_order);
		btn_unread_user = (LinearLayout) findViewById(R.id.bottom_btn_unread_user);
		text_unread_user = (TextView) findViewById(R.id.bottom_text_unread_user);
		
	}

	@Override
	public void onClick(View view) {
		
		// Button ids map to tab indexes 0 to 3. The ids named nearby and publish belong to the
		// home and product tabs.
		switch (view.getId()) {
		case R.id.bottom_btn_nearby:
			setOptionItem(0);
			break;
		case R.id.bottom_btn_publish:
			setOptionItem(1);
			break;
		case R.id.bottom_btn_order:
			setOptionItem(2);
			break;
		case R.id.bottom_btn_user:
			setOptionItem(3);
			break;

		default:
			break;
		}

	}

	/**
	 * An index outside 0 to 3 still clears the icons and removes the fragments, leaving the
	 * content area empty after commit.
	 */
	public void setOptionItem(int index) {

		FragmentTransaction transaction = fManager.beginTransaction();
		clearOption();
		// Removing every known fragment before adding one keeps a single tab fragment in the
		// container.
		ClearFragments(transaction);
		
		if (Utils.getSDCardRole()) {
			switch (index) {
			case 0:
				img_homepage.setImageDrawable(getResources().getDrawable(R.drawable.bottom_icon_home_selected));
				homeFragment = new HomeFragment();
				transaction.add(R.id.content_main, homeFragment);
				break;
			case 1:
				img_product.setImageDrawable(getResources().getDrawable(R.drawable.bottom_icon_publish_selected));
				// The login fragment is given the name of the tab that asked for it. The member
				// tab below passes no such argument.
				if (Utils.isEmpty(userMobile)) {
					loginFragment = new LoginFragment();
					Bundle bundle = new Bundle();
					bundle.putString("returnwindow", "ProductFragment");
					loginFragment.setArguments(bundle);
					transaction.add(R.id.content_main, loginFragment);
				}else {
					productFragment = new ProductFragment();
					transaction.add(R.id.content_main, productFragment);
				}
				break;
			case 2:
				img_order.setImageDrawable(getResources().getDrawable(R.drawable.bottom_icon_order_selected));
				
				// Opening the order tab hides its badge and resets the count to 0; the member tab
				// does the same for its badge.
				btn_unread_order.setVisibility(View.GONE);
				text_unread_order.setText("0");
				
				if (Utils.isEmpty(userMobile)) {
					loginFragment = new LoginFragment();
					Bundle bundle = new Bundle();
					bundle.putString("returnwindow", "OrderFragment");
					loginFragment.setArguments(bundle);
					transaction.add(R.id.content_main, loginFragment);
				}else {
					orderFragment = new OrderFragment();
					transaction.add(R.id.content_main, orderFragment);
				}
				break;
			case 3:
				img_member.setImageDrawable(getResources().getDrawable(R.drawable.bottom_icon_user_selected));
				
				btn_unread_user.setVisibility(View.GONE);
				text_unread_user.setText("0");
				
				if (Utils.isEmpty(userMobile)) {
					loginFragment = new LoginFragment();
					transaction.add(R.id.content_main, loginFragment);
				}else {
					memberFragment = new MemberFragment();
					transaction.add(R.id.content_main, memberFragment);
				}
				break;

			}
			BOTTOM_INDEX = 0;
			transaction.commit();
		}else {
			// The static role type is set before the fragment is created so the new instance can
			// see it.
			NoRoleFragment.ROLE_TYPE = "sdcard";
			roleFragment = new NoRoleFragment();
			transaction.add(R.id.content_main, roleFragment);
			transaction.commit();
		}
		
		
	}

	// 移除所有Fragment
	private void ClearFragments(FragmentTransaction transaction) {
		// Each field keeps the last instance of its type, so removing each non-null one also
		// covers fragments from earlier switches.
		if (homeFragment != null)
			transaction.remove(homeFragment);
		if (productFragment != null)
			transaction.remove(productFragment);
		if (orderFragment != null)
			transaction.remove(orderFragment);
		if (memberFragment != null)
			transaction.remove(memberFragment);
		if (loginFragment != null)
			transaction.remove(loginFragment);
		if (roleFragment != null)
			transaction.remove(roleFragment);		
	}

	/**
	 * Every icon goes back to its unselected drawable; the chosen tab then sets its selected
	 * drawable.
	 */
	public void clearOption() {
		img_homepage.setImageDrawable(getResources().getDrawable(R.drawable.bottom_icon_home));
		img_product.setImageDrawable(getResources().getDrawable(R.drawable.bottom_icon_publish));
		img_order.setImageDrawable(getResources().getDrawable(R.drawable.bottom_icon_order));
		img_member.setImageDrawable(getResources().getDrawable(R.drawable.bottom_icon_user));
	}
	
	
	//检查更新
	protected void checkupdate() {

		// The request runs on a worker thread because network calls are not allowed on the main
		// thread. Results reach the UI only through updateHandler.
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = null;
		
					Map<String, String> queryDic = new HashMap<String, String>();
					jsonObject = HttpUtils.post(
							"https://app-backend.example/index.php?m=android&c=update", queryDic);

					// A null response is still sent; the handler then fails on getString and logs
					// the exception.
					Message message = new Message();
					message.obj = jsonObject;
				
					updateHandler.sendMessage(message);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	
}

	//Dialog更新
	@SuppressLint("HandlerLeak") 
	final Handler updateHandler = new Handler() {
		// The Handler is created while the activity is built on the main thread, so this method
		// can show dialogs.
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonInfo = (JSONObject) msg.obj;
				
				final String version = jsonInfo.getString("version");
				final String appurl = jsonInfo.getString("appurl");
				final String description = jsonInfo.getString("description");
				
				String appversion = Utils.getAppVersionName(getApplicationContext());
				// The check is plain string inequality, not ordering. "1.2" against an installed
				// "1.10" still prompts, and so does any server version lower than the installed
				// one.
				if (!version.equals(appversion)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setIcon(R.drawable.logo);
					builder.setMessage(description);
					
					builder.setPositiveButton(getResources().getString(R.string.base_update),
					new DialogInterface.OnClickListener() {
						@SuppressLint("NewApi") 
						public void onClick(DialogInterface dialog, int whichButton) {
							            
							//使用系统下载器
							DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
							Uri uri = Uri.parse(appurl);
							DownloadManager.Request request = new DownloadManager.Request(uri);
							// The file name embeds the server version, so each version downloads
							// to its own file in the public Downloads folder.
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update_skill_"+version+".apk");
							request.setDescription(description);
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							request.setMimeType("application/vnd.android.package-archive");
							// Both Wi-Fi and mobile data are allowed for the download.
							request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
							request.allowScanningByMediaScanner();
							request.setVisibleInDownloadsUi(true);
							
							// The id returned by enqueue is saved under the
							// "milevel_skill_updatedown" key so the download can be found later.
							long refernece = downloadManager.enqueue(request);
							Utils.setAppSaveInfo(getApplicationContext(), "milevel_skill_updatedown", String.valueOf(refernece));
							
						}
					});
					// Cancel only closes the dialog; the prompt appears again on the next launch
					// if the versions still differ.
					builder.setNegativeButton(getResources().getString(R.string.base_cancel), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					});
					builder.create().show();
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	};

	private UpdateUIBroadcastReceiver broadcastReceiver;
	/**
	 * Broadcasts must use this action to reach the badge receiver.
	 */
	public static final String ACTION_UPDATEUI = "action.updateUI";
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the receiver, which holds a reference to this activity, would stay
		// registered after the activity is gone.
		unregisterReceiver(broadcastReceiver); // 销毁时注销接收器
	}

	//广播接收器
	public class UpdateUIBroadcastReceiver extends BroadcastReceiver {
		/**
		 * The receiver runs on the main thread, so it can update the badge views directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				
				Bundle	bundle = intent.getExtras();
				//更新订单数量
				if(bundle != null && !Utils.isEmpty(bundle.getString("ordercount"))) {
					// A count of "3" shows the badge with 3, while "0" or a negative value hides
					// it. Non-numeric text throws into the catch and skips the member update
					// below.
					int ordercount = Integer.parseInt(bundle.getString("ordercount"));
					if (ordercount > 0) {
						btn_unread_order.setVisibility(View.VISIBLE);
						text_unread_order.setText(String.valueOf(ordercount));
					}else {
						btn_unread_order.setVisibility(View.GONE);
						text_unread_order.setText("0");
					}
				}
				//更新会员数量
				if(bundle != null && !Utils.isEmpty(bundle.getString("membercount"))) {
					// The member badge follows the same rule as the order badge, using its own
					// extra.
					int membercount = Integer.parseInt(bundle.getString("membercount"));
					if (membercount > 0) {
						btn_unread_user.setVisibility(View.VISIBLE);
						text_unread_user.setText(String.valueOf(membercount));
					}else {
						btn_unread_user.setVisibility(View.GONE);
						text_unread_user.setText("0");
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

}

/*
 * Shows and updates the identity-card verification state of the logged-in member. On create,
 * initialize binds the views, shows a loading dialog and loads the member detail on a new thread;
 * handler then shows the panel matching idcard_status. Tapping the image opens PhotoPickerActivity
 * for one photo, and onActivityResult stores its path in idcardthumb and previews it. Submit
 * re-encodes that photo as a JPEG in the cache directory and uploads it with the stored
 * credentials on a worker thread, and savehandler shows the result. progressDialog is shared by
 * the load and the upload.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevel.photopicker.PhotoPickerActivity;
import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdcardActivity extends BaseActivity {

	private TextView head_title;
	private LinearLayout view_idcard_upload,view_idcard_success,view_idcard_noverify,view_idcard_verify;
	
	/**
	 * Request code that onActivityResult matches to recognise the picker's reply.
	 */
	private static final int PICK_PHOTO = 1;
	/**
	 * Path of the picked image; it stays null until a pick succeeds, and submit refuses to upload
	 * while it is empty.
	 */
	private String idcardthumb;
	private ImageView img_idcard;
	private Button btn_idcard_submit, btn_idcard_resubmit;

	private Dialog progressDialog;// 弹出框
	
	@Override
	public void initialize() {
		super.initialize();

		checklogin();
		
		// This dialog stays up until handler has processed the member detail.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(IdcardActivity.this);
			progressDialog.show();
		} else {
			progressDialog.show();
		}
		
		// 获取标题
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_identification);
		
		view_idcard_upload = (LinearLayout) findViewById(R.id.view_idcard_upload);
		view_idcard_success = (LinearLayout) findViewById(R.id.view_idcard_success);
		view_idcard_noverify = (LinearLayout) findViewById(R.id.view_idcard_noverify);
		view_idcard_verify = (LinearLayout) findViewById(R.id.view_idcard_verify);
		
		img_idcard = (ImageView) findViewById(R.id.img_idcard);
		btn_idcard_submit = (Button) findViewById(R.id.btn_idcard_submit);
		btn_idcard_resubmit = (Button) findViewById(R.id.btn_idcard_resubmit);


		img_idcard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IdcardActivity.this,PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", true);
				// 单选，多选
				intent.putExtra("select_mode", 0);
				intent.putExtra("max_num", 1);
				startActivityForResult(intent, PICK_PHOTO);
			}
		});

		btn_idcard_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// Without a picked image the user is told to upload one and no request is made.
				if(Utils.isEmpty(idcardthumb)){
					Utils.showMessage(IdcardActivity.this, progressDialog,"请上传身份认证图片");
					
				}else{
					if (progressDialog == null) {
						progressDialog = Utils.createLoadingDialog(IdcardActivity.this);
						progressDialog.show();
					}else{
						progressDialog.show();
					}
					new Thread() {
						public void run() {
		
							// If any step below throws, for example when createBitmap returns
							// null, msg.obj stays null and savehandler reports its default
							// failure.
							Message message = new Message();
							JSONObject  data = null;
							
							try {
								
								 Map<String,String> queryDic=new HashMap<String,String>();
								 queryDic.put("mobile", userentity.getMobile());
								 queryDic.put("userpwd", userentity.getPassword());

								 Map<String,File> files = new HashMap<>();
	
								 // The photo is decoded again, possibly at half size, and written
								 // to the cache under the same file name at JPEG quality 100,
								 // replacing any earlier copy with that name.
								 Bitmap thumb = createBitmap(idcardthumb);
								 File f = new File(getCacheDir(), new File(idcardthumb).getName());
								 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));  
								 thumb.compress(Bitmap.CompressFormat.JPEG,100, bos);  
								 bos.flush();  
								 bos.close();

								 // The key is the original path and the value is the cache copy
								 // that is actually uploaded.
								 files.put(idcardthumb, f);

								 data = HttpUtils.post(strDomain+"index.php?m=android&c=member&a=idcard", queryDic,files);
								 message.obj = data;
								 
							} catch (Exception e) {
								e.printStackTrace();
							}
		
							// 发送这个消息，到消息队列
							savehandler.sendMessage(message);
		
						}
					}.start();
				}
				
			}
		});

		btn_idcard_resubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resubmit hides every status panel and shows only the upload panel again.
				view_idcard_success.setVisibility(View.GONE);
				view_idcard_noverify.setVisibility(View.GONE);
				view_idcard_verify.setVisibility(View.GONE);
				view_idcard_upload.setVisibility(View.VISIBLE);
			}
		});
				
		// The detail request blocks on the network, so it runs off the main thread, which Android
		// does not allow to do network I/O.
		new Thread() {
			public void run() {

				Message message = new Message();
				
				message.obj = getUserInfo();
				
				// 发送这个消息，到消息队列
				handler.sendMessage(message);

			}
		}.start();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_idcard);	

		initialize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// A null Intent or a missing "picker_result" list throws inside the try and is caught,
			// leaving idcardthumb unchanged.
			if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
				try {
					ArrayList<String> result = data.getStringArrayListExtra("picker_result");
			
					// Only the first returned path is used, which matches the one-image limit set
					// on the picker.
					if(result.size() > 0){
						if(!Utils.isEmpty(result.get(0))){
							
							LogUtils.d("thumb", result.get(0));
							
							idcardthumb = result.get(0);
							
							Bitmap thumb = createBitmap(idcardthumb);
							if(thumb!=null){
								img_idcard.setImageBitmap(thumb);
							}
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
	}

	/**
	 * Decodes the file at full size (inSampleSize 1); wider than 2000 pixels, it is scaled to half
	 * in each dimension and the full bitmap is recycled, so 4000x3000 becomes 2000x1500 while
	 * 2000x1500 is kept as is. Returns null for a null path or an IOException.
	 */
	private Bitmap createBitmap(String url) {  
		Bitmap temp = null;  
	    if (url != null) {  
	        BitmapFactory.Options opts = new BitmapFactory.Options();  
	        opts.inSampleSize = 1;  
	        opts.inJustDecodeBounds = false;  

	        opts.inPurgeable = true;  
	        opts.inInputShareable = true;  
	        opts.inDither = false;  
	        opts.inPurgeable = true;  
	              
	        FileInputStream fs = null;  
	        try {  
	            fs = new FileInputStream(url);  
	            if (fs != null) {  
	                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(),  
	                        null, opts);  
	                int width = bitmap.getWidth();
	                // 宽度超过2000时缩小一半
	                if(width > 2000){
						temp = Utils.zoomBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2);
						bitmap.recycle();
					}else{
						temp = bitmap;
					}  	                
	            }  
	              
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } finally {              
	            if (fs != null) {  
	                try {              
	                    fs.close();  
	                } catch (IOException e) {        
	                    e.printStackTrace();  
	                }  
	            }              
	        }  
	    }  
	      
	    return temp;  
	} 

	/**
	 * Blocking call that returns null if the request throws, so it must run off the main thread.
	 */
	public JSONObject getUserInfo() {

		JSONObject  data = null;

		try {
			 Map<String,String> queryDic=new HashMap<String,String>();
			 queryDic.put("mobile", userentity.getMobile());
			 queryDic.put("userpwd", userentity.getPassword());
			 data = HttpUtils.post(strDomain+"index.php?m=android&c=member&a=detail", queryDic);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}


	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try {

				JSONObject jsondata = (JSONObject) msg.obj;
				
				// A null msg.obj or a reply without "user" throws here; the exception is caught,
				// no panel is made visible, and the dialog is still dismissed below.
				JSONObject user = jsondata.getJSONObject("user");
				
				if (user != null) {
					String idcard_status = user.getString("idcard_status");
					
					// Status "1" shows the success panel, "2" the not-verified panel, "99" the
					// verifying panel, and any other value the upload panel.
					if(idcard_status.equals("1")){
						
						view_idcard_success.setVisibility(View.VISIBLE);
						
					}else if(idcard_status.equals("2")){
						
						view_idcard_noverify.setVisibility(View.VISIBLE);
						
					}else if(idcard_status.equals("99")){
						
						view_idcard_verify.setVisibility(View.VISIBLE);
						
					}else{
						
						view_idcard_upload.setVisibility(View.VISIBLE);
					}
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The dialog is dismissed whatever the reply was, so a failed load does not leave it
			// on screen.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();// 关闭ProgressDialog
				progressDialog = null;
			}
		}
	};

	/**
	 * 初始化 Handler
	 */
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {// handle
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {

			// These defaults remain when msg.obj is null or has no "type" key, because getString
			// throws and the exception is caught.
			String msgType = "error";
			String msgData = "上传失败！";
			try {
				JSONObject  jsondata = (JSONObject) msg.obj;
				msgType = jsondata.getString("type");
				msgData = jsondata.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			LogUtils.d("post.info",msgData);
			
			if (msgType.equals("error")) {

				Utils.showMessage(IdcardActivity.this, progressDialog,msgData);

			} else {

				// The dialog is dismissed but kept, so a later submit shows the same instance
				// again.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				
				// Success switches straight to the success panel without reloading the member
				// detail.
				view_idcard_success.setVisibility(View.VISIBLE);
				view_idcard_noverify.setVisibility(View.GONE);
				view_idcard_verify.setVisibility(View.GONE);
				view_idcard_upload.setVisibility(View.GONE);
			}
		}
	};
}

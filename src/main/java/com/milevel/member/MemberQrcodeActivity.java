/*
 * Shows the logged-in member's mobile number as text and as a QR code. ZXing encodes the number
 * into a 400 by 400 bit matrix, which is copied pixel by pixel into an ARGB bitmap for the image
 * view. An encoding failure is only logged, and the image stays empty.
 */
package com.milevel.member;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;

/**
 * 我的二维码：会员手机号的二维码
 */
public class MemberQrcodeActivity extends BaseActivity {

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		((TextView) findViewById(R.id.head_title)).setText(R.string.member_qrcode);
		((TextView) findViewById(R.id.text_member_mobile)).setText(userentity.getMobile());
		try {
			BitMatrix matrix = new QRCodeWriter().encode(userentity.getMobile(), BarcodeFormat.QR_CODE, 400, 400);
			// Row-major buffer: the pixel at column x, row y is at index y*400+x, e.g. (10, 2) is
			// at 810.
			int[] pixels = new int[400 * 400];
			for (int y = 0; y < 400; y++) {
				for (int x = 0; x < 400; x++) {
					// BitMatrix.get takes x first; set bits become black, all others white.
					pixels[y * 400 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.img_myqrcode)).setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_modify_qrcode);
		initialize();
	}
}

/*
 * ImageView that paints its drawable clipped to a rounded rectangle or, for TYPE_CIRCLE, a circle.
 * onDraw turns the drawable into a bitmap and scales it centre-crop style through a BitmapShader.
 * It then fills the shape with that shader. With no drawable or no size yet, it falls back to
 * plain ImageView drawing. mType is protected so a subclass can force the shape after
 * construction.
 */
package com.milevel.skill;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 圆角/圆形图片（属性 borderRadius 圆角半径，type circle|round）
 */
public class RoundImageView extends ImageView {

	/**
	 * Compared with the integer read from the type attribute.
	 */
	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND = 1;

	protected int mType = TYPE_ROUND;
	/**
	 * Corner radius in pixels, used only in round mode.
	 */
	protected float mBorderRadius;
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();
	private final RectF mRect = new RectF();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The default radius is 10dp, which is 30px at density 3.0.
		float def = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		mBorderRadius = a.getDimension(R.styleable.RoundImageView_borderRadius, def);
		mType = a.getInt(R.styleable.RoundImageView_type, TYPE_ROUND);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth();
		int h = getHeight();
		// A zero width or height means the view is not laid out yet.
		Bitmap bitmap = w == 0 || h == 0 ? null : toBitmap(drawable, w, h);
		if (bitmap == null) {
			super.onDraw(canvas);
			return;
		}
		//按 centerCrop 缩放到视图大小
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Taking the larger ratio fills both sides and crops the overflow. A 200x100 bitmap in a
		// 100x100 view scales by max(0.5, 1) = 1 and is shifted -50 horizontally to centre it.
		float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
		shader.setLocalMatrix(mMatrix);
		mBitmapPaint.setShader(shader);
		if (mType == TYPE_CIRCLE) {
			// The shorter side is the diameter, centred in the view.
			canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mBitmapPaint);
		} else {
			mRect.set(0, 0, w, h);
			canvas.drawRoundRect(mRect, mBorderRadius, mBorderRadius, mBitmapPaint);
		}
	}

	/**
	 * Drawable 转为 Bitmap（无固有大小时用视图大小）
	 */
	private static Bitmap toBitmap(Drawable drawable, int w, int h) {
		// A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
		// ARGB_8888 bitmap at its intrinsic size, or the view size when it reports none (such as
		// -1).
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int dw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
		int dh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
		Bitmap bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
		// Bounds are saved and restored so rendering here does not change where the drawable draws
		// elsewhere.
		Rect old = drawable.copyBounds();
		drawable.setBounds(0, 0, dw, dh);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(old);
		return bitmap;
	}
}

/*
 * Draws the image as a circle using RoundImageView's circle mode. When border_width is positive
 * and a drawable is set, it also strokes a ring of border_color, white by default, over the edge,
 * inset so the whole ring stays inside the view.
 */
package com.milevel.skill;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 圆形图片，可带边框（属性 border_width、border_color）
 */
public class CircleImageView extends RoundImageView {

	private final int mBorderWidth;
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set after the super constructor, so circle mode overrides whatever type attribute
		// RoundImageView read.
		mType = TYPE_CIRCLE;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImage);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircularImage_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.CircularImage_border_color, Color.WHITE));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBorderWidth > 0 && getDrawable() != null) {
			float radius = Math.min(getWidth(), getHeight()) / 2f;
			// A stroke is centred on its path, so the radius is reduced by half the width. A 100px
			// view with a 4px border strokes radius 48, painting from 46 to 50.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}
}

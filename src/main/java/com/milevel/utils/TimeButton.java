/*
 * Turns a Button into a countdown. A click disables it and shows the whole seconds left, and it
 * becomes enabled again with its earlier text when time runs out or reset is called. The tick
 * runnable on a main-thread handler works out the time left from elapsedRealtime on each run, so
 * late ticks do not add drift. End times are also kept in a static map keyed by view id, which
 * onCreate reads to resume on a recreated screen. Attaching restarts the tick and detaching stops
 * it.
 */
package com.milevel.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * 倒计时按钮（获取短信验证码）：点击后开始倒计时并调用设置的点击监听，
 * 倒计时期间不可点击，显示“N秒后重新获取”，结束后恢复文字与背景。
 */
public class TimeButton extends Button implements View.OnClickListener {

	/** 各按钮（按 id）倒计时结束的时间，界面重建时由 onCreate 继续倒计时 */
	private static final Map<Integer, Long> END_TIMES = new HashMap<Integer, Long>();

	/**
	 * The default countdown is 60 seconds, and setLenght changes it for the next start.
	 */
	private long lenght = 60 * 1000L;
	private String textBefore;
	private String textAfter = "秒后重新获取";
	private int endResId;
	private long endTime;
	private OnClickListener mOnclickListener;
	/**
	 * The main looper keeps every setText call on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long left = endTime - SystemClock.elapsedRealtime();
			if (left <= 0) {
				finish();
			} else {
				// Rounds up to whole seconds: with 2500 ms left it shows 3.
				setText(((left + 999) / 1000) + textAfter);
				// The next tick waits until the next whole-second boundary. With 2500 ms left it
				// waits 500 ms and then shows 2, and an exact multiple such as 2000 waits 1000.
				handler.postDelayed(this, left % 1000 == 0 ? 1000 : left % 1000);
			}
		}
	};

	public TimeButton(Context context) {
		super(context);
		// Registers itself through super so that its own onClick runs. The overridden
		// setOnClickListener would otherwise only store the listener.
		super.setOnClickListener(this);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(this);
	}

	public TimeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnClickListener(this);
	}

	/**
	 * 保存调用方的点击监听，点击时先开始倒计时再调用它
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Only the button itself reaches the real View listener, and any other listener is kept to
		// be called from onClick.
		if (l == this) {
			super.setOnClickListener(l);
		} else {
			mOnclickListener = l;
		}
	}

	@Override
	public void onClick(View v) {
		// The countdown starts before the caller's listener runs, so the listener already sees the
		// button disabled.
		start(SystemClock.elapsedRealtime() + lenght);
		if (mOnclickListener != null) {
			mOnclickListener.onClick(v);
		}
	}

	/**
	 * 界面重建（savedInstanceState 不为空）时继续未结束的倒计时
	 */
	public void onCreate(Bundle savedInstanceState) {
		Long end = END_TIMES.get(getId());
		// Resumes only on a recreated screen whose stored end is still in the future. Otherwise
		// the stale entry is removed.
		if (savedInstanceState != null && end != null && end > SystemClock.elapsedRealtime()) {
			start(end);
		} else {
			END_TIMES.remove(getId());
		}
	}

	/**
	 * 停止倒计时，恢复可点击
	 */
	public void reset() {
		if (endTime > 0) {
			finish();
		}
	}

	public TimeButton setTextBefore(String textBefore) {
		this.textBefore = textBefore;
		// While a countdown runs, the new text is only stored and then shown by finish.
		if (endTime == 0) {
			setText(textBefore);
		}
		return this;
	}

	public TimeButton setTextAfter(String textAfter) {
		this.textAfter = textAfter;
		return this;
	}

	/**
	 * 倒计时长度（毫秒）
	 */
	public TimeButton setLenght(long lenght) {
		this.lenght = lenght;
		return this;
	}

	/**
	 * 倒计时结束后的背景
	 */
	public TimeButton setEndResId(int endResId) {
		this.endResId = endResId;
		return this;
	}

	private void start(long end) {
		if (textBefore == null) {
			// If no before-text was set, the current label is captured so finish can restore it.
			textBefore = getText().toString();
		}
		endTime = end;
		END_TIMES.put(getId(), end);
		setEnabled(false);
		// Removing pending ticks first keeps a second start from running two tick chains at once.
		handler.removeCallbacks(tick);
		tick.run();
	}

	private void finish() {
		handler.removeCallbacks(tick);
		endTime = 0;
		END_TIMES.remove(getId());
		setEnabled(true);
		if (textBefore != null) {
			setText(textBefore);
		}
		if (endResId != 0) {
			setBackgroundResource(endResId);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching removed the pending tick, so a countdown still running restarts here and shows
		// the right remaining seconds.
		if (endTime > 0) {
			handler.removeCallbacks(tick);
			tick.run();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(tick);
		super.onDetachedFromWindow();
	}
}

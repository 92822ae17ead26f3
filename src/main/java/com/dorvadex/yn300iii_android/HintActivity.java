/*
 * Shows a one-time walkthrough of six hint images, then opens DeviceScanActivity. On first launch
 * it stores false under the "First" preference; on any later launch it goes straight to
 * BluetoothActivity and finishes. Two ImageViews inside a ViewSwitcher take turns: onTouchDown
 * saves the start x, and onTouchUp counts each left swipe in num, flips the switcher and loads the
 * next image into the hidden view. The sixth swipe posts HINT_SUCCESS to the Handler, which starts
 * the scan screen.
 */
package com.dorvadex.yn300iii_android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.dorvadex.yn300iii.R;

/**
 * 提示页面
 */
public class HintActivity extends Activity {
	private ViewSwitcher mViewSwitcher;
	private ImageView mHint1;
	private ImageView mHint2;

	private static final String HINTFLAG = "Hint_flag";
	private static final String FIRST="First";
	public static boolean isFirst;
	/**
	 * Static, so it outlives an instance; onCreate resets it to 0 before any swipe is counted.
	 */
	private static int num;
	/**
	 * Raw screen x of the last ACTION_DOWN, read by onTouchUp to measure the swipe.
	 */
	private int currentX;

	private static final int HINT_NUMBER = 6;
	private static final int HINT_SUCCESS = 0;
	/* 提示图片，按序号取 */
	private static final int[] HINTS = {R.drawable.hint1, R.drawable.hint2, R.drawable.hint3,
			R.drawable.hint4, R.drawable.hint5, R.drawable.hint6};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hint);

		mViewSwitcher = findViewById(R.id.ViewSwitch);
		mHint1 = findViewById(R.id.hint1);
		mHint2 = findViewById(R.id.hint2);

		// Only the first two images are set here; onTouchUp loads hint3 to hint6 as the views
		// alternate.
		mHint1.setBackground(getResources().getDrawable(R.drawable.hint1));
		mHint2.setBackground(getResources().getDrawable(R.drawable.hint2));

        mViewSwitcher.setInAnimation(this, R.anim.slide_in_right);//进入动画
        mViewSwitcher.setOutAnimation(this, R.anim.slide_out_left);//推出动画


		/* 这千万要一直注意，每次打开都得要重新初始化，要不然因为放了静态,会影响显示 */
		num = 0;
		/* 读取SharedPreferences里面的值 */
		SharedPreferences sp = getSharedPreferences(HINTFLAG,
				MODE_PRIVATE);
		/* 获得sp里面的状态值 */
		isFirst = sp.getBoolean(FIRST, true);

		/* 这里的判断是为了仅仅让第一次运行的时候显示，以后打开程序就不再显示我们的HintActivity了 */
		if (isFirst) {
			/* 第一次运行，记录下来 */
			SharedPreferences.Editor mEditor = sp.edit();
			// Storing false sends every later launch into the else branch; commit writes
			// synchronously before returning.
			mEditor.putBoolean(FIRST, false);
			mEditor.commit();
		} else {
			/* 非第一次运行的情况下 */
			Intent mIntent = new Intent(this, BluetoothActivity.class);
			startActivity(mIntent);
			// Finishing drops this screen from the back stack, so Back does not return to the
			// hints.
			finish();
		}
	}

	/**
	 * 发送消息更新显示
	 */
	private void sendMsg(int message) {
		Message msg = new Message();
		msg.what = message;
		// The no-argument Handler is created during field init on the main thread, so
		// handleMessage runs later on that looper rather than inline.
		handle.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HINT_SUCCESS:
				Intent mIntent = new Intent(HintActivity.this,
						DeviceScanActivity.class);
				HintActivity.this.startActivity(mIntent);
				HintActivity.this.finish();
				break;
			}
		}

	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer-index bits, so multi-touch variants still match DOWN and UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(event);
			break;
		}
		// Consuming DOWN is what makes the matching ACTION_UP arrive here.
		return true;
	}

	/**
	 * 记录按下时的位置
	 */
	private void onTouchDown(MotionEvent event) {
		currentX = (int) event.getRawX();
	}

	private void onTouchUp(MotionEvent event) {
		int nowX = (int) event.getRawX();
		int moveX = nowX - currentX;
		/* 左移 */
		if (Math.abs(moveX) >= 20 && currentX > nowX) {
			num++;
			/* 6次滑动完毕跳转到连接页面 */
			if (num == HINT_NUMBER) {
				sendMsg(HINT_SUCCESS);
			} else {
				/* 更换view */
				mViewSwitcher.showNext();
				// This only fills the hidden view, for num 1 to 4. Odd num fills mHint1 while
				// mHint2 is on screen, and even num fills mHint2. For example, num 1 loads hint3.
				if (num > 0 && num < (HINT_NUMBER - 1)) {
					/* 按序号取下一张提示图片 */
					if (num % 2 == 1) {
						// Highest index reached is num 4 + 1 = 5, the last entry of HINTS.
						mHint1.setBackground(getResources().getDrawable(
								HINTS[num + 1]));
					} else {
						mHint2.setBackground(getResources().getDrawable(
								HINTS[num + 1]));
					}
				}
			}

		}
	}
}

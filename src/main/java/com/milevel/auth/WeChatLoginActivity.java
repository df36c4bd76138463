package com.milevel.auth;

import android.app.Activity;

public class WeChatLoginActivity extends Activity {
}

package com.milevel.auth;

import android.app.Activity;

public class QQLoginActivity extends Activity {
}

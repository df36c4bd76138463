package com.milevel.message;

import com.milevel.skill.BaseActivity;

public class MessageViewActivity extends BaseActivity {
}

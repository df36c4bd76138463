package com.milevel.message;

import com.milevel.skill.BaseActivity;

public class MessageListActivity extends BaseActivity {
}

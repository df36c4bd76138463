package com.milevel.member;

import com.milevel.skill.BaseActivity;

public class BookActivity extends BaseActivity {
}

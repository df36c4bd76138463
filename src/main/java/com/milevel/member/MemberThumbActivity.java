package com.milevel.member;

import com.milevel.skill.BaseActivity;

public class MemberThumbActivity extends BaseActivity {
}

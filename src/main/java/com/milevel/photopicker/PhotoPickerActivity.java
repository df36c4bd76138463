package com.milevel.photopicker;

import com.milevel.skill.BaseActivity;

public class PhotoPickerActivity extends BaseActivity {
}

package com.milevel.skill;


public class ProductImgBrowerActivity extends BaseActivity {
}

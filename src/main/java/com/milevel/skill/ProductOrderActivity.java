package com.milevel.skill;


public class ProductOrderActivity extends BaseActivity {
}

package com.milevel.skill;


public class ProductSearchActivity extends BaseActivity {
}

package com.milevel.member;

import com.milevel.skill.BaseFragment;

public class OrderFragment extends BaseFragment {
}

/*
 * Holds the app's custom message permission name as a constant.
 */
package com.milevel.skill;

/**
 * 声明权限定义信息
 */

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.milevel.skill.permission.JPUSH_MESSAGE";
	}
}

/*
 * Plain holder of device details (id, OS version, maker, model, screen size) and member details
 * (mobile, password, nick, thumb, deskey), with paired getters and setters that do no checks or
 * conversion.
 */
package com.milevel.skill;

/**
 * 用户信息实体类
 * 
 */
public class AppUserEntity {
	/**
	 * Accessor names differ from field names: getDeviceId and setDeviceId use android_id, and the
	 * other android_ fields drop that prefix in their accessors.
	 */
	private String android_id;
	private String android_version;
	private String android_manufacturer;
	private String android_model;
	/**
	 * Width and height are 0 until set because they are primitive ints, while the String fields
	 * start as null.
	 */
	private int android_width;
	private int android_height;
	private String deskey;
	private String user_mobile;
	private String user_pwd;
	private String user_nick;
	private String user_thumb;
	
	public void setDeviceId(String deviceid) {
		this.android_id = deviceid;
	}
	public String getDeviceId() {
		return this.android_id;
	}
	public void setVersion(String version) {
		this.android_version = version;
	}
	public String getVersion() {
		return this.android_version;
	}
	public void setManufacturer(String manufacturer) {
		this.android_manufacturer = manufacturer;
	}
	public String getManufacturer() {
		return this.android_manufacturer;
	}
	public void setModel(String model) {
		this.android_model = model;
	}
	public String getModel() {
		return this.android_model;
	}
	public void setWidth(int width) {
		this.android_width = width;
	}
	public int getWidth() {
		return this.android_width;
	}
	public void setHeight(int height) {
		this.android_height = height;
	}
	public int getHeight() {
		return this.android_height;
	}
	public void setMobile(String mobile) {
		this.user_mobile = mobile;
	}
	public String getMobile() {
		return this.user_mobile;
	}
	public void setPassword(String userpwd) {
		this.user_pwd = userpwd;
	}
	public String getPassword() {
		return this.user_pwd;
	}
	public void setNick(String nick) {
		this.user_nick = nick;
	}
	public String getNick() {
		return this.user_nick;
	}
	public void setThumb(String thumb) {
		this.user_thumb = thumb;
	}
	public String getThumb() {
		return this.user_thumb;
	}
	public void setDeskey(String deskey) {
		this.deskey = deskey;
	}
	public String getDeskey() {
		return this.deskey;
	}
}

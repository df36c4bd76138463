// Stand-in for the JMessage IM SDK's user profile, written for this app; not the real SDK.
package cn.jpush.im.android.api.model;

import java.io.File;

/**
 * A user's IM profile. The objects handed to the app are copies: change the nickname here,
 * then send it with JMessageClient.updateMyInfo(UserInfo.Field.nickname, info, callback).
 */
public class UserInfo {

	/** The profile fields updateMyInfo can change. */
	public enum Field {
		nickname
	}

	private final String userName;
	private String nickname;
	private String avatar;

	/** Used by the stand-in service. */
	public UserInfo(String userName) {
		this.userName = userName;
	}

	/** A copy of another profile; used by the stand-in service. */
	public UserInfo(UserInfo source) {
		this.userName = source.userName;
		this.nickname = source.nickname;
		this.avatar = source.avatar;
	}

	public String getUserName() {
		return userName;
	}

	/** The nickname, or null when none was set. */
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/** The nickname when there is one, else the user name. */
	public String getDisplayName() {
		return nickname == null || nickname.length() == 0 ? userName : nickname;
	}

	/** The avatar's file path, or null when none was set. */
	public String getAvatar() {
		return avatar;
	}

	/** The avatar file, or null when none was set. */
	public File getAvatarFile() {
		return avatar == null ? null : new File(avatar);
	}

	/** Used by the stand-in service (JMessageClient.updateUserAvatar). */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}

/*
 * Integer codes kept in install records and used as download message kinds: install states 1 to 6,
 * open states 0 and 1, and message kinds 0x101 to 0x105. Values repeat across groups (NONE and
 * OPEN_STATE_OPENED are both 1), so read each code by its field.
 */
package com.example.gfamilymark;

/**
 * 游戏安装状态、打开状态与下载消息码
 */
public class InstallStateCodes {
	// 安装状态 stateinfo
	public static final int NONE = 1;
	public static final int STATE_WAITING = 2;
	public static final int STATE_DOWNLOADING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int DOWNLOADED = 5;
	public static final int STATE_INSTALLED = 6;

	// 打开状态 openstate
	public static final int INSTALLING = 0;
	public static final int OPEN_STATE_OPENED = 1;

	// 下载消息 msg.what
	public static final int DOWNLOAD_PROGRESS = 0x101;
	public static final int DOWNLOAD_FAILED = 0x102;
	public static final int INSTALL_FAIL = 0x103;
	public static final int UNINSTALL_FAIL = 0x104;
	public static final int DELETE_PACKAGE = 0x105;
}

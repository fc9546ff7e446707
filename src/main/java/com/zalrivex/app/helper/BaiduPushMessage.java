/*
 * Serializable holder for a push notification's title, description and custom content string, so
 * the message can travel as an Intent extra.
 */
package com.zalrivex.app.helper;

import java.io.Serializable;

/**
 * 推送消息, 通过Intent传给ActivityMain
 */
public class BaiduPushMessage implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String customContentString;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCustomContentString() {
		return customContentString;
	}

	public void setCustomContentString(String customContentString) {
		this.customContentString = customContentString;
	}
}

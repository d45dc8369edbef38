/*
 * Holds one message: the sender's mobile and the time it was sent, its text, and the reply with
 * its own time in reply_content and updatetime. It has only getters, so its fields are set from
 * outside the class.
 */
package com.lorbelix.museum.wapi.bean;

/**
 * A visitor's message and the museum's reply, if any.
 */
public class MessageBean {
	private String mobile;
	private String time;
	private String content;
	private String reply_content;
	private String updatetime;

	public String getMobile() {
		return this.mobile;
	}

	public String getTime() {
		return this.time;
	}

	public String getContent() {
		return this.content;
	}

	public String getReply_content() {
		return this.reply_content;
	}

	public String getUpdatetime() {
		return this.updatetime;
	}
}

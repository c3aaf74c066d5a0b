/*
 * Carries text content with a result code, which by the constants here is close 0, done 1 or error
 * -1.
 */
package com.brisato.lib.controller;

public class InputData {
	public final static int RES_CLOSE = 0;
	public final static int RES_DONE = 1;
	public final static int RES_ERROR = -1;
	private String content;
	//resCode
	private int resCode ;
	public String getContent() {
		return content;
	}
	public int getResCode() {
		return resCode;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setResCode(int resCode) {
		this.resCode = resCode;
	}

}

package com.brisato.lib.controller;

/**
 * Plain holder for one special-key mapping: the spec key code, a threshold, the matching brisato
 * and google key codes and an action. No value is checked.
 */
public class SpecKey {
	private int specKey;
	private int threshold;
	private int brisatoKey;
	private int googleKey;
	private int action;

	public int getAction() {
		return action;
	}

	public int getGoogleKey() {
		return googleKey;
	}

	/**
	 * @return the brisatoKey
	 */
	public int getBrisatoKey() {
		return brisatoKey;
	}

	public int getSpecKey() {
		return specKey;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setGoogleKey(int googleKey) {
		this.googleKey = googleKey;
	}

	public void setBrisatoKey(int brisatoKey) {
		this.brisatoKey = brisatoKey;
	}

	public void setSpecKey(int specKey) {
		this.specKey = specKey;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public String toString() {
		return "SpecKey [spec_key=" + specKey + ", threshold=" + threshold + ", brisato_key=" + brisatoKey
				+ ", google_key=" + googleKey + ", action=" + action + "]";
	}
}

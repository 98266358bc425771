/*
 * Holds a label, an enabled flag and a size; of the three, only size can be read back.
 */
package com.torbetix.dto;

public class SettingsBean {
	private String label;
	private boolean enabled;
	private int size;

	
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

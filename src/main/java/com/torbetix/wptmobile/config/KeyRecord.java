/*
 * Carries one key's id, label and raw bytes. The array reference is stored and handed back
 * unchanged, so changes by any holder show everywhere.
 */
package com.torbetix.wptmobile.config;

public class KeyRecord {
	
	private String keyId;
	private String keyLabel;
	private byte[] keyData;

	public String getKeyLabel() {
		return keyLabel;
	}
	
	public void setKeyData(byte[] data){
		keyData=data;
	}

	public void setKeyId(String id){
		keyId=id;
	}

	public void setKeyLabel(String label) {
		this.keyLabel = label;
	}

	public String getKeyId() {
		return keyId;
	}

	public byte[] getKeyData(){
		return keyData;
	}

}

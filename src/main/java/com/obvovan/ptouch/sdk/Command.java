package com.obvovan.ptouch.sdk;

public class Command {

	public void setData(byte[] mData) {
		// Stores the caller's array itself, so later changes show in combine.
		this.data = mData;
	}

	private byte[] data = null;

	/**
	 * Combine Byte Command.
	 *
	 * @param combine Byte Data
	 * @param result offset in combine to copy the data to
	 * @return offset after the copied data, or 0 if it does not fit
	 */
	public int combine(byte[] combine, int result) {

		if(combine == null) {
			return 0;
		}
		else if(data != null) {
			if(combine.length < (data.length+result)){
				return 0;
			}
			System.arraycopy(data, 0, combine, result, data.length);
			result += data.length;
		}
		return result;
	}

	public int getDataLength() {
		return (data != null) ? data.length : 0;
	}
}

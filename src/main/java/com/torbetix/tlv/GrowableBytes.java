/*
 * Collects bytes in an array that starts at four slots and doubles when full; size counts only
 * appended bytes, and toByteArray and toString read just that used prefix.
 */
package com.torbetix.tlv;

public class GrowableBytes {
	private int length = 0;
	private int capacity = 4;
	private byte[] buffer = new byte[capacity];
	
	public byte byteAt(int offset) {
		// Slots past the end were never written, so any offset at or beyond size reads as zero.
		if (offset < capacity) {
			return buffer[offset];
		} else {
			return 0;
		}
	}
	
	public int size() {
		return this.length;
	}
			
	public void append(byte entry) {
		if(length == capacity){
			byte[] temp = new byte[capacity*2];
			System.arraycopy(buffer, 0, temp, 0, capacity);
			capacity *= 2;
			buffer = temp;
		}

		buffer[length++] = entry;
	}
	
	public void append(byte[] entry) {
		// Doubles once and then retries, so appending 9 bytes to 3 held in capacity 4 grows the
		// array to 8, then to 16, before copying.
		if (length + entry.length > capacity) {
			byte[] temp = new byte[capacity*2];
			System.arraycopy(buffer, 0, temp, 0, capacity);
			capacity *= 2;
			buffer = temp;
			this.append(entry);
		} else {
			System.arraycopy(entry, 0, buffer, length, entry.length);
			length += entry.length;
		}
	}
	
	public byte[] toByteArray() {
		byte[] temp = new byte[length];
		System.arraycopy(buffer, 0, temp, 0, length);
		return temp;
	}
	
	@Override
    public String toString() {
		StringBuilder s = new StringBuilder();
		for (int x = 0; x < length; ++x) {
			s.append(String.format("%02X", buffer[x]));
		}
		return s.toString();
	}
}

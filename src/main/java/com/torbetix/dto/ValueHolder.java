/*
 * Holds a count that can only be read, through getCount.
 */
package com.torbetix.dto;

public class ValueHolder{
	private int count;
	
		public int getCount(){
			return count;
		}

}

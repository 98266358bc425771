/*
 * Holds only a public static instance field, never assigned here, so null.
 */
package com.torbetix.response.parsers;

public class LoginExDataHolder
{
	public static LoginExDataHolder instance = null;
}

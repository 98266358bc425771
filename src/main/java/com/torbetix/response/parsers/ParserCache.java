/*
 * Holds only a package-private static instance field that nothing here assigns.
 */
package com.torbetix.response.parsers;

public class ParserCache {

	static ParserCache instance = null;
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.torbetix.response.parsers;

public class ParseStatus {
}

/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.torbetix.dto;

public class SessionDetails  {
}

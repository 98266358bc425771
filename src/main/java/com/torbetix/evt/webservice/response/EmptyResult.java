/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.torbetix.evt.webservice.response;

public class EmptyResult {
}

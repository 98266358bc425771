/*
 * Declares no fields or methods and extends only Object, so it holds no state.
 */
package com.torbetix.evt.webservice.request;

public class RequestHolder {

}

/*
 * Holds one shared object that carries request objects from callers into
 * MobileStoreManagerWebServiceCaller, together with the response objects and an integer status
 * code passed back through the parsers and filters. getInstance creates the object lazily and
 * stores it in a public static field. reset clears that field, so the next getInstance returns a
 * fresh object with every field null and the status at -1, while references already handed out
 * keep their old values. The setters and getters only assign and return references, without checks
 * or copies.
 */
package com.torbetix.storemanager.webservice;

import com.torbetix.auth.message.ApplicationSecurityRequest;
import com.torbetix.auth.message.FileUploadRequest;
import com.torbetix.auth.message.FileUploadResponse;
import com.torbetix.auth.message.LoginRequest;
import com.torbetix.auth.message.LoginResponse;
import com.torbetix.auth.message.SecurityCodeRequest;
import com.torbetix.auth.message.TerminalSecurityResponse;
import com.torbetix.auth.message.TransactionAuthMessage;
import com.torbetix.auth.message.UserIdRequest;
import com.torbetix.auth.message.ValueListQuery;
import com.torbetix.auth.message.ValueListResult;
import com.torbetix.dto.LookupResult;
import com.torbetix.dto.ResultHolder;
import com.torbetix.dto.SecurityResponse;
import com.torbetix.dto.SettingsBean;
import com.torbetix.dto.StatusResponse;
import com.torbetix.dto.UserDetailsResponse;
import com.torbetix.dto.ValueHolder;
import com.torbetix.dto.ValueListResponse;

/**
 * Class to hold request context
 */
public class RequestContext {
	
	/***Declare class level variables and objects***/
	
	public static RequestContext instance = null;
	/**
	 * Starts at -1. The caller sets it to 5005 when an operation's required request is missing,
	 * and loginExt sets it back to -1 before it calls the service.
	 */
	private int statusCode = -1;
	private LoginRequest loginRequest;
	private ValueListQuery loginExRequest;
	private TerminalSecurityResponse merchantDetailsRequest;
	private ValueListResult merchantDetailsExRequest;
	private SecurityCodeRequest logoutRequest;
	/**
	 * Its type is the auth.message LoginResponse, even though it is used as the request for the
	 * loginValidate operation.
	 */
	private LoginResponse loginValidateRequest;
	private TransactionAuthMessage secureAuthenticateUserRequest;
	/**
	 * This plain form and the Ex form below are alternatives. The caller reads only one of them,
	 * depending on ServiceConfig.isEvtSecure.
	 */
	private FileUploadRequest userAppLogRetrievalRequest;
	/**
	 * Read by both getSessionTimeOutStatus and changePassword, so one value serves both
	 * operations.
	 */
	private ApplicationSecurityRequest userRequest;
	private FileUploadResponse userAppLogRetrievalExRequest;
	private UserIdRequest secureRenewSessionRequest;
	private LookupResult userSession;
	private ValueListResponse merchantDetails;
	private StatusResponse userAppLogResponse;
	/**
	 * Written with its fully qualified name because the imported auth.message LoginResponse
	 * already takes the simple name in this file.
	 */
	private com.torbetix.dto.LoginResponse renewSessionResponse;
	private ResultHolder authenticateUserResponse;
	private SecurityResponse merchantResponse;
	private ValueHolder loginValidateResponse;
	private SettingsBean passwordResponse;
	private UserDetailsResponse sessionResponse;
	
	/**
	 * Private, so the only way to get an object is getInstance.
	 */
	private RequestContext() {
		
	}

	/**
	 * A null instance fails the instanceof test, which leads to a new object. Otherwise the stored
	 * object is returned unchanged.
	 */
	public static RequestContext getInstance() {
		if (!(instance instanceof RequestContext)) {
			instance = new RequestContext();
		}
		return instance;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setSecureAuthenticateUserRequest(TransactionAuthMessage secureAuthenticateUserRequest) {
		this.secureAuthenticateUserRequest = secureAuthenticateUserRequest;
	}

	public void setLoginExRequest(ValueListQuery loginExRequest) {
		this.loginExRequest = loginExRequest;
	}

	public void setLoginRequest(LoginRequest loginRequest) {
		this.loginRequest = loginRequest;
	}
	
	public void setLoginValidateRequest(LoginResponse loginValidateRequest) {
		this.loginValidateRequest = loginValidateRequest;
	}
	
	public void setLogoutRequest(SecurityCodeRequest logoutRequest) {
		this.logoutRequest = logoutRequest;
	}
	
	public void setMerchantDetailsExRequest(ValueListResult merchantDetailsExRequest) {
		this.merchantDetailsExRequest = merchantDetailsExRequest;
	}
	
	public void setMerchantDetailsRequest(TerminalSecurityResponse merchantDetailsRequest) {
		this.merchantDetailsRequest = merchantDetailsRequest;
	}
	
	public void setSecureRenewSessionRequest(UserIdRequest secureRenewSessionRequest) {
		this.secureRenewSessionRequest = secureRenewSessionRequest;
	}

	public void setUserAppLogRetrievalExRequest(FileUploadResponse userAppLogRetrievalExRequest) {
		this.userAppLogRetrievalExRequest = userAppLogRetrievalExRequest;
	}

	public void setUserRequest(ApplicationSecurityRequest userRequest) {
		this.userRequest = userRequest;
	}
	
	public void setUserSession(LookupResult userSession){
		this.userSession = userSession;
	}
	
	public void setMerchantDetails(ValueListResponse merchantDetails){
		this.merchantDetails = merchantDetails;
	}
	
	public void setUserAppLogResponse(StatusResponse userAppLogResponse){
		this.userAppLogResponse = userAppLogResponse;
	}
	
	public void setRenewSessionResponse(com.torbetix.dto.LoginResponse renewSessionResponse){
		this.renewSessionResponse = renewSessionResponse;
	}
	
	public void setLoginValidateResponse(ValueHolder loginValidateResponse){
		this.loginValidateResponse = loginValidateResponse;
	}
	
	public void setPasswordResponse(SettingsBean passwordResponse){
		this.passwordResponse = passwordResponse;
	}
	
	public void setSessionResponse(UserDetailsResponse sessionResponse){
		this.sessionResponse = sessionResponse;
	}
	
	public void setMerchantResponse(SecurityResponse merchantResponse){
		this.merchantResponse = merchantResponse;
	}
	
	public void setAuthenticateUserResponse(ResultHolder authenticateUserResponse){
		this.authenticateUserResponse = authenticateUserResponse;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public LoginRequest getLoginRequest() {
		return loginRequest;
	}

	public ValueListQuery getLoginExRequest() {
		return loginExRequest;
	}

	public TerminalSecurityResponse getMerchantDetailsRequest() {
		return merchantDetailsRequest;
	}
	
	public ValueListResult getMerchantDetailsExRequest() {
		return merchantDetailsExRequest;
	}

	public SecurityCodeRequest getLogoutRequest() {
		return logoutRequest;
	}

	public LoginResponse getLoginValidateRequest() {
		return loginValidateRequest;
	}

	public TransactionAuthMessage getSecureAuthenticateUserRequest() {
		return secureAuthenticateUserRequest;
	}
	
	public FileUploadRequest getUserAppLogRetrievalRequest() {
		return userAppLogRetrievalRequest;
	}

	public ApplicationSecurityRequest getUserRequest() {
		return userRequest;
	}

	public FileUploadResponse getUserAppLogRetrievalExRequest() {
		return userAppLogRetrievalExRequest;
	}

	public UserIdRequest getSecureRenewSessionRequest() {
		return secureRenewSessionRequest;
	}
	
	public LookupResult getUserSession(){
		return userSession;
	}

	public ValueListResponse getMerchantDetails() {
		return merchantDetails;
	}

	public StatusResponse getUserAppLogResponse() {
		return userAppLogResponse;
	}

	public com.torbetix.dto.LoginResponse getRenewSessionResponse() {
		return renewSessionResponse;
	}
	
	public ValueHolder getLoginValidateResponse() {
		return loginValidateResponse;
	}

	public ResultHolder getAuthenticateUserResponse() {
		return authenticateUserResponse;
	}
	
	public SettingsBean getPasswordResponse(){
		return passwordResponse;
	}
	
	public UserDetailsResponse getSessionResponse(){
		return sessionResponse;
	}
	
	public SecurityResponse getMerchantResponse(){
		return merchantResponse;
	}

	/**
	 * Reset current context
	 */
	public void reset(){
		// Clears only the static reference and leaves this object's fields as they are. Anyone
		// still holding this object sees the old values, and only the next getInstance call starts
		// with a blank object.
		instance = null;
	}
}

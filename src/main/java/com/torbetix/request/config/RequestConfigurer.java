package com.torbetix.request.config;

import com.torbetix.dto.AccountDetails;
import com.torbetix.dto.LoginInfo;
import com.torbetix.dto.LoginResponse;
import com.torbetix.dto.LookupResult;
import com.torbetix.dto.ResultHolder;
import com.torbetix.dto.SecurityResponse;
import com.torbetix.dto.SettingsBean;
import com.torbetix.dto.StatusResponse;
import com.torbetix.dto.UserDetailsResponse;
import com.torbetix.dto.ValueListResponse;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class RequestConfigurer configures request context
 * 
 * @see RequestContext
 * @see LoginInfo
 * @see LookupResult
 * @see LoginResponse
 * @see StatusResponse
 * @see ValueListResponse
 * @see AccountDetails
 * @see UserDetailsResponse
 * @see SecurityResponse
 * @see ResultHolder
 * @see SettingsBean
 */

public class RequestConfigurer {
	/**
	 * Method addSessionFilter() Adds session filter
	 * 
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see RequestContext
	 */
	public RequestContext addSessionFilter(RequestContext requestContext) {
		// Each add...Filter method works the same way: a null context is returned unchanged,
		// otherwise one slot gets a new placeholder whose code is -1.
		if (requestContext != null) {
			LookupResult lookupResult = new LookupResult();
			LoginInfo loginInfo = new LoginInfo();
			// -1 differs from 0, which the parsers treat as success, so the placeholder reads as
			// not successful. LoginExParser writes this same user-session slot.
			loginInfo.setLevel(-1);
			lookupResult.setLoginInfo(loginInfo);
			requestContext.setUserSession(lookupResult);
		}
		return requestContext;
	}

	/**
	 * Method addAuthFilter() Adds authentication filter
	 * 
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see RequestContext
	 */
	public RequestContext addAuthFilter(RequestContext requestContext) {
		if (requestContext != null) {
			LoginResponse loginResponse = new LoginResponse();
			// LoginValidateParser writes its result into this renew-session-response slot,
			// replacing the placeholder.
			loginResponse.setStatusCode(-1);
			requestContext.setRenewSessionResponse(loginResponse);
		}
		return requestContext;
	}

	/**
	 * Method addLoginFilter() Adds login filter
	 * 
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see RequestContext
	 */
	public RequestContext addLoginFilter(RequestContext requestContext) {
		if (requestContext != null) {
			StatusResponse statusResponse = new StatusResponse();
			// LogoutParser writes into this user-app-log-response slot, replacing the placeholder.
			statusResponse.setStatusCode(-1);
			requestContext.setUserAppLogResponse(statusResponse);
		}
		return requestContext;
	}

	/**
	 * Method addMerchantFilter() Adds merchant filter
	 * 
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see RequestContext
	 */
	public RequestContext addMerchantFilter(RequestContext requestContext) {
		if (requestContext != null) {
			ValueListResponse valueListResponse = new ValueListResponse();
			// Credit limit stands in for the status code here, matching MerchantDetailsExParser,
			// which stores statusCode in creditLimit.
			valueListResponse.setAccount(new AccountDetails());
			valueListResponse.getAccount().setCreditLimit(-1);
			requestContext.setMerchantDetails(valueListResponse);
		}
		return requestContext;
	}

	/**
	 * Method addRenewFilter() Adds renew filter
	 * 
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see RequestContext
	 */
	public RequestContext addRenewFilter(RequestContext requestContext) {
		if (requestContext != null) {
			UserDetailsResponse userDetailsResponse = new UserDetailsResponse();
			// SessionTimeOutParser is the parser that writes this session-response slot.
			userDetailsResponse.setStatusCode(-1);
			requestContext.setSessionResponse(userDetailsResponse);
		}
		return requestContext;
	}

	/**
	 * Method addLogFilter() Adds log filter
	 * 
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see RequestContext
	 */
	public RequestContext addLogFilter(RequestContext requestContext) {
		if (requestContext != null) {
			SecurityResponse securityResponse = new SecurityResponse();
			// RenewSessionParser is the parser that writes this merchant-response slot.
			securityResponse.setStatusCode(-1);
			requestContext.setMerchantResponse(securityResponse);
		}
		return requestContext;
	}

	/**
	 * Method addAuthenticateFilter() Adds authentication filter
	 * 
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see RequestContext
	 */
	public RequestContext addAuthenticateFilter(RequestContext requestContext) {
		if (requestContext != null) {
			ResultHolder resultHolder = new ResultHolder();
			// AuthenticateUserParser keeps its status code in count, so -1 goes there.
			resultHolder.setCount(-1);
			requestContext.setAuthenticateUserResponse(resultHolder);
		}
		return requestContext;
	}

	/**
	 * Method addLogoutFilter() Adds logout filter
	 * 
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see RequestContext
	 */
	public RequestContext addLogoutFilter(RequestContext requestContext) {
		if (requestContext != null) {
			SettingsBean settingsBean = new SettingsBean();
			// UserLogParser keeps its status code in size and writes this password-response slot.
			settingsBean.setSize(-1);
			requestContext.setPasswordResponse(settingsBean);
		}
		return requestContext;
	}

}

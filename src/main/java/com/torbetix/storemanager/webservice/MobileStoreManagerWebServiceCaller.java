/*
 * Sends each store manager operation to StoreManagerServiceHelper.callStoreManager, using request
 * objects read from a RequestContext, and hands the result to that operation's parser, which
 * returns the updated context. Every public method follows the same order: it fetches the
 * SessionHolder logger, creates a new RequestConfigurer, looks up the helper, and then checks the
 * context and the request objects it needs. If the call result is non-null it goes to a parser. If
 * the result is null, or a required request is missing (status 5005), one of the RequestConfigurer
 * add*Filter methods builds the returned context instead. A null context is only logged and comes
 * back as null. The one instance from getInstance reassigns its fields on every call, so
 * consecutive operations share serviceClient, logger and errorResponseFactory.
 */
package com.torbetix.storemanager.webservice;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.session.SessionHolder;
import com.torbetix.request.config.RequestConfigurer;
import com.torbetix.response.parsers.AuthenticateUserParser;
import com.torbetix.response.parsers.ConfigHolder;
import com.torbetix.response.parsers.ParseStatus;
import com.torbetix.response.parsers.LoginExDataHolder;
import com.torbetix.response.parsers.LoginExData;
import com.torbetix.response.parsers.LoginExParser;
import com.torbetix.response.parsers.LoginValidateParser;
import com.torbetix.response.parsers.LogoutParser;
import com.torbetix.response.parsers.MerchantDetailsExParser;
import com.torbetix.storemanager.model.parser.UserParser;
import com.torbetix.response.parsers.ParserCache;
import com.torbetix.response.parsers.ParserRegistry;
import com.torbetix.response.parsers.RenewSessionParser;
import com.torbetix.response.parsers.SessionTimeOutParser;
import com.torbetix.response.parsers.UserLogParser;
import com.torbetix.response.parsers.UserLogParser;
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
import com.torbetix.webservice.StoreManagerServiceHelper;

import org.c.a.j;

/**
 * Only getInstance can create it, because the constructor is private, so all callers share one
 * object and its fields.
 */
public class MobileStoreManagerWebServiceCaller implements ServiceCaller {

	/**
	 * Starts as null. The first getInstance call fills it, because a null reference fails the
	 * instanceof test.
	 */
	public static MobileStoreManagerWebServiceCaller instance = null;
	
	private StoreManagerServiceHelper soapInvoker = null;
	/**
	 * Holds the value returned by the latest callStoreManager call. Each operation overwrites it
	 * and tests it for null before choosing between the parser and the filter path.
	 */
	private j serviceClient;
	private LoginExParser loginExHandler = null;
	private LogoutParser logoutHandler = null;
	private MerchantDetailsExParser merchantDetailsExHandler = null;
	private UserParser userHandler = null;
	/**
	 * Used by both getSessionTimeOutStatus and changePassword, which both parse their results with
	 * SessionTimeOutParser.
	 */
	private SessionTimeOutParser userResponseHandler = null;
	private LoginValidateParser loginValidateHandler = null;
	private LoginExData sessionHandler = null;
	private ParserCache merchantHandler = null;
	private ParserRegistry authenticationTokenHandler = null;
	private ParseStatus merchantDetailsHandler = null;
	private UserLogParser userLogHandler = null;
	private ConfigHolder logHandler = null;
	private AuthenticateUserParser authenticationHandler = null;
	private UserLogParser appLogHandler = null;
	/**
	 * Replaced by a new RequestConfigurer at the start of every operation, so the filter methods
	 * never see a configurer left over from an earlier call.
	 */
	private RequestConfigurer errorResponseFactory = null;
	private RenewSessionParser renewSessionHandler = null;
	private LoginExDataHolder passwordHandler = null;
	/**
	 * Reassigned from SessionHolder.getInstance on each call. loadSession then sets the class
	 * prefix before the ENTERING text is written.
	 */
	private SessionHolder logger = null;

	/**
	 * Left empty on purpose so that all state is set up per call inside the operation methods.
	 */
	private MobileStoreManagerWebServiceCaller() {

	}

	/**
	 * The first call, or any call after instance has been set back to null, builds a new object.
	 * Later calls return that same object.
	 */
	public static MobileStoreManagerWebServiceCaller getInstance() {
		if (!(instance instanceof ServiceCaller)) {
			instance = new MobileStoreManagerWebServiceCaller();
		}
		return instance;
	}
	
	/**
	 * Needs both the login request and the login-ex request. Both are sent together as the two
	 * arguments of the "loginExt" operation. If either is missing, or the call returns null,
	 * addSessionFilter produces the result.
	 */
	public RequestContext loginExt(RequestContext storeManagerRequestContext) {

		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> loginExt()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();

		if (storeManagerRequestContext != null) {
			this.logger.appendText("storeManagerWebService Object is not null");

			// Overwrites any status code left on the context by an earlier operation before this
			// call starts. Only this operation does that reset.
			storeManagerRequestContext.setStatusCode(-1);

			LoginRequest loginRequest = storeManagerRequestContext.getLoginRequest();
			ValueListQuery loginExRequest = storeManagerRequestContext.getLoginExRequest();

			if (loginRequest != null && loginExRequest != null) {

				// The argument, type-label and name arrays are built in matching order, one entry
				// per argument. If a request is added, all three arrays need an entry at the same
				// position.
				Object[] methodArgs = { loginRequest, loginExRequest };
				String[] paramType = { "LoginRequest", "LoginExRequest" };
				String[] paramName = { "loginRequest", "loginExRequest" };

				// Calling store manager web service to obtain Login details
				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "loginExt", paramType, paramName,
						storeManagerRequestContext);

				// *Parsing Login Response*
				if (serviceClient != null) {
					logger.appendText("LoginExResponse is not null");
					this.loginExHandler = LoginExParser.getInstance();
					storeManagerRequestContext = this.loginExHandler.parse(serviceClient, storeManagerRequestContext);					
				} else {
					this.logger.appendText("LoginExResponse is null");
					storeManagerRequestContext = this.errorResponseFactory
							.addSessionFilter(storeManagerRequestContext);
				}

			} else {
				// Reached when at least one of the two requests is null. For example, a context
				// holding only a login request gets 5005 and then goes through addSessionFilter
				// without any service call.
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> loginExt()");
				storeManagerRequestContext = this.errorResponseFactory
						.addSessionFilter(storeManagerRequestContext);
			}

		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> loginExt()");
		}
		// When a parser or filter ran, the returned reference is the one it produced, so callers
		// should use this value rather than the argument they passed in.
		return storeManagerRequestContext;

	}
	
	/**
	 * Sends the context's login-validate request as the single argument of the "loginValidate"
	 * operation, with the type label "LoginRequest". The failure paths use addAuthFilter.
	 */
	public RequestContext loginValidate(RequestContext storeManagerRequestContext) {

		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> loginValidate()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();

		if (storeManagerRequestContext != null) {

			LoginResponse loginValidateRequest = storeManagerRequestContext.getLoginValidateRequest();

			if (loginValidateRequest != null) {

				Object[] methodArgs = { loginValidateRequest };
				String[] paramType = { "LoginRequest" };
				String[] paramName = { "loginValidateRequest" };

				// Calling store manager web service to obtain LoginValidate
				// Details
				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "loginValidate", paramType, paramName,
						storeManagerRequestContext);

				// *Parsing Login Validate Response*
				if (serviceClient != null) {
					logger.appendText("LoginValidateResponse is not null");
					this.loginValidateHandler = LoginValidateParser.getInstance();
					storeManagerRequestContext = this.loginValidateHandler.parse(serviceClient,
							storeManagerRequestContext);
				} else {
					this.logger.appendText("LoginValidateResponse is null");
					storeManagerRequestContext = this.errorResponseFactory
							.addAuthFilter(storeManagerRequestContext);
				}
			} else {
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> loginValidate()");
				storeManagerRequestContext = this.errorResponseFactory
						.addAuthFilter(storeManagerRequestContext);
			}
		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> loginValidate()");
		}
		return storeManagerRequestContext;

	}
	
	/**
	 * Sends the logout request to the "logout" operation; here the type label and the parameter
	 * name are both "logoutRequest". LogoutParser handles a non-null result, and addLoginFilter
	 * handles the null or missing-request cases.
	 */
	public RequestContext logout(RequestContext storeManagerRequestContext) {

		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> logout()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();

		if (storeManagerRequestContext != null) {
			SecurityCodeRequest logoutRequest = storeManagerRequestContext.getLogoutRequest();

			if (logoutRequest != null) {

				Object[] methodArgs = { logoutRequest };
				String[] paramType = { "logoutRequest" };
				String[] paramName = { "logoutRequest" };

				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "logout", paramType, paramName,
						storeManagerRequestContext);

				// *Parsing Logout Details*
				if (serviceClient != null) {
					logger.appendText("LogoutResponse is not null");
					this.logoutHandler = LogoutParser.getInstance();
					storeManagerRequestContext = this.logoutHandler.parse(serviceClient,
							storeManagerRequestContext);
				} else {
					this.logger.appendText("LogoutResponse is null");
					storeManagerRequestContext = this.errorResponseFactory
							.addLoginFilter(storeManagerRequestContext);
				}

			} else {
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> logout()");
				storeManagerRequestContext = this.errorResponseFactory
						.addLoginFilter(storeManagerRequestContext);
			}
		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> logout()");
		}
		return storeManagerRequestContext;

	}
	
	/**
	 * Like loginExt, it requires two requests, the merchant details request and its extended form.
	 * Both must be non-null before "getMerchantDetailsExt" is called. Failures go through
	 * addMerchantFilter.
	 */
	public RequestContext getMerchantDetailsExt(RequestContext storeManagerRequestContext) {

		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> getMerchantDetailsExt()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();

		if (storeManagerRequestContext != null) {
			TerminalSecurityResponse merchantDetailsRequest = storeManagerRequestContext.getMerchantDetailsRequest();
			ValueListResult merchantDetailsExRequest = storeManagerRequestContext.getMerchantDetailsExRequest();

			if (merchantDetailsRequest != null && merchantDetailsExRequest != null) {

				Object[] methodArgs = { merchantDetailsRequest, merchantDetailsExRequest };
				String[] paramType = { "MerchantDetailsRequest", "MerchantDetailsExRequest" };
				String[] paramName = { "merchantDetailsRequest", "merchantDetailsExRequest" };

				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "getMerchantDetailsExt", paramType, paramName,
						storeManagerRequestContext);

				// *Parsing Merchant Details*
				if (serviceClient != null) {
					logger.appendText("MerchantDetailsExResponse is not null");
					this.merchantDetailsExHandler = MerchantDetailsExParser.getInstance();
					storeManagerRequestContext = this.merchantDetailsExHandler.parse(serviceClient,
							storeManagerRequestContext);
				} else {
					// In this branch the null result is logged with the exit text, not a "response
					// is null" line as the other operations do.
					this.logger.setText("EXITING=> getMerchantDetailsExt()");
					storeManagerRequestContext = this.errorResponseFactory
							.addMerchantFilter(storeManagerRequestContext);
				}

			} else {
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> getMerchantDetailsExt()");
				storeManagerRequestContext = this.errorResponseFactory
						.addMerchantFilter(storeManagerRequestContext);
			}
		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> getMerchantDetailsExt()");
		}
		return storeManagerRequestContext;

	}
	
	/**
	 * Reads the shared user request and calls the "getUserSessionTimeOutStatus" operation.
	 * SessionTimeOutParser handles a non-null result, and addRenewFilter handles the failure
	 * cases.
	 */
	public RequestContext getSessionTimeOutStatus(RequestContext storeManagerRequestContext) {

		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> sessionTimeOut()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();
		if (storeManagerRequestContext != null) {
			ApplicationSecurityRequest userRequest = storeManagerRequestContext.getUserRequest();

			if (userRequest != null) {
				
				Object[] methodArgs = { userRequest };
				String[] paramType = { "UserRequest" };
				String[] paramName = { "userRequest" };

				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "getUserSessionTimeOutStatus", paramType, paramName,
						storeManagerRequestContext);

				// *Parsing User Details*
				if (serviceClient != null) {
					logger.appendText("UserResponse is not null");
					this.userResponseHandler = SessionTimeOutParser.getInstance();
					storeManagerRequestContext = this.userResponseHandler.parse(serviceClient,
							storeManagerRequestContext);
				} else {
					this.logger.appendText("UserResponse is null");
					storeManagerRequestContext = this.errorResponseFactory
							.addRenewFilter(storeManagerRequestContext);
				}
			} else {
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> sessionTimeOut()");
				storeManagerRequestContext = this.errorResponseFactory
						.addRenewFilter(storeManagerRequestContext);
			}
		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> sessionTimeOut()");
		}
		return storeManagerRequestContext;

	}
	
	/**
	 * Sends the secure-authenticate request to "secureAuthenticateUser". AuthenticateUserParser
	 * reads a non-null result, and addAuthenticateFilter builds the context when the result or the
	 * request is missing.
	 */
	public RequestContext secureAuthenticateUser(RequestContext storeManagerRequestContext) {

		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> secureAuthenticateUser()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();
		if (storeManagerRequestContext != null) {
			TransactionAuthMessage secureAuthenticateUserRequest = storeManagerRequestContext
					.getSecureAuthenticateUserRequest();
			if (secureAuthenticateUserRequest != null) {
				Object[] methodArgs = { secureAuthenticateUserRequest };
				String[] paramType = { "SecureAuthenticateUserRequest" };
				String[] paramName = { "secureAuthenticateUserRequest" };

				// Calling store manager web service to authenticate user.
				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "secureAuthenticateUser",
						paramType, paramName, storeManagerRequestContext);

				// *Parsing Authenticate User Response*
				if (serviceClient != null) {
					logger.appendText("secureAuthenticateUserResponse is not null");
					this.authenticationHandler = AuthenticateUserParser.getInstance();
					storeManagerRequestContext = this.authenticationHandler.parse(serviceClient,
							storeManagerRequestContext);
				} else {
					this.logger.appendText("AuthenticateUserResponse is null");
					storeManagerRequestContext = this.errorResponseFactory
							.addAuthenticateFilter(storeManagerRequestContext);
				}
			} else {
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> secureAuthenticateUser()");
				storeManagerRequestContext = this.errorResponseFactory
						.addAuthenticateFilter(storeManagerRequestContext);
			}
		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> secureAuthenticateUser()");
		}
		return storeManagerRequestContext;
	}
	
	/**
	 * Sends one of two request forms to "userAppLogRetrieval", and ServiceConfig decides which
	 * form is used. For example, with no config or isEvtSecure() false, only
	 * getUserAppLogRetrievalRequest is read. With isEvtSecure() true, only the Ex form is read,
	 * and the plain one is ignored even if it is set.
	 */
	public RequestContext userAppLogRetrieval(RequestContext storeManagerRequestContext) {

		Object[] methodArgs = null;
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> userAppLogRetrieval()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();
		if (storeManagerRequestContext != null) {
			ServiceConfig config = ServiceConfig.getInstance();

			FileUploadRequest userAppLogRetrievalRequest = null;
			FileUploadResponse userAppLogRetrievalExRequest = null;
			// A null ServiceConfig is handled the same way as a non-secure one, so the plain
			// request form is used.
			if (config == null || !config.isEvtSecure()) {
				userAppLogRetrievalRequest = storeManagerRequestContext.getUserAppLogRetrievalRequest();
			} else {
				userAppLogRetrievalExRequest = storeManagerRequestContext.getUserAppLogRetrievalExRequest();
			}

			// At most one of the two variables can be non-null here, because only one getter ran
			// above. This test therefore checks just the form that was selected.
			if (userAppLogRetrievalRequest != null || userAppLogRetrievalExRequest != null) {

				if (userAppLogRetrievalRequest != null) {
					methodArgs = new Object[] { userAppLogRetrievalRequest };
				} else if (userAppLogRetrievalExRequest != null) {
					methodArgs = new Object[] { userAppLogRetrievalExRequest };
				}

				// The same type label and parameter name are sent whichever request form was
				// chosen.
				String[] paramType = { "UserAppLogRetrievalRequest" };
				String[] paramName = { "userAppLogRetrievalRequest" };

				// Calling store manager web service to obtain User App Logs
				// Details
				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "userAppLogRetrieval", paramType,
						paramName, storeManagerRequestContext);

				// *Parsing User App Log Details*
				if (serviceClient != null) {
					logger.appendText("UserAppLogRetrievalResponse is not null");
					this.appLogHandler = UserLogParser.getInstance();
					storeManagerRequestContext = this.appLogHandler.parse(serviceClient,
							storeManagerRequestContext);
				} else {
					this.logger.appendText("UserAppLogRetrievalResponse is null");
					// Both the null-result case and the missing-request case in this method use
					// addLogoutFilter.
					storeManagerRequestContext = this.errorResponseFactory
							.addLogoutFilter(storeManagerRequestContext);
				}

			} else {
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> userAppLogRetrieval()");
				storeManagerRequestContext = this.errorResponseFactory
						.addLogoutFilter(storeManagerRequestContext);
			}
		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> userAppLogRetrieval()");
		}
		return storeManagerRequestContext;

	}
	
	/**
	 * Uses the same user request, parser and addRenewFilter as getSessionTimeOutStatus. It differs
	 * only in calling the "updateUserPassword" operation, so the two can only be told apart by
	 * which method was called.
	 */
	public RequestContext changePassword(RequestContext storeManagerRequestContext) {

		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> changePassword()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();

		if (storeManagerRequestContext != null) {
			ApplicationSecurityRequest userRequest = storeManagerRequestContext.getUserRequest();

			if (userRequest != null) {

				Object[] methodArgs = { userRequest };
				String[] paramType = { "UserRequest" };
				String[] paramName = { "userRequest" };

				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "updateUserPassword", paramType, paramName,
						storeManagerRequestContext);

				// *Parsing Store User Details*
				if (serviceClient != null) {
					logger.appendText("UserResponse is not null");
					this.userResponseHandler = SessionTimeOutParser.getInstance();
					storeManagerRequestContext = this.userResponseHandler.parse(serviceClient,
							storeManagerRequestContext);
				} else {
					this.logger.appendText("UserResponse is null");
					storeManagerRequestContext = this.errorResponseFactory
							.addRenewFilter(storeManagerRequestContext);
				}

			} else {
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> changePassword()");
				storeManagerRequestContext = this.errorResponseFactory
						.addRenewFilter(storeManagerRequestContext);
			}
		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> changePassword()");
		}
		return storeManagerRequestContext;

	}
	
	/**
	 * Sends the secure renew-session request to "secureRenewSession". RenewSessionParser handles a
	 * non-null result, and addLogFilter handles the failure cases.
	 */
	public RequestContext secureRenewSession(RequestContext storeManagerRequestContext) {

		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileStoreManagerWebServiceCaller=> ");
		this.logger.setText("ENTERING=> secureRenewSession()");
		this.errorResponseFactory = new RequestConfigurer();
		this.soapInvoker = StoreManagerServiceHelper.getInstance();

		if (storeManagerRequestContext != null) {
			UserIdRequest secureRenewSessionRequest = storeManagerRequestContext.getSecureRenewSessionRequest();

			if (secureRenewSessionRequest != null) {

				Object[] methodArgs = { secureRenewSessionRequest };
				String[] paramType = { "SecureRenewSessionRequest" };
				String[] paramName = { "secureRenewSessionRequest" };

				// Calling store manager web service to obtain Renew Session
				// Details
				serviceClient = this.soapInvoker.callStoreManager(methodArgs, "secureRenewSession",
						paramType, paramName, storeManagerRequestContext);

				// *Parsing Renew Session Details*
				if (serviceClient != null) {
					logger.appendText("RenewSessionResponse is not null");
					this.renewSessionHandler = RenewSessionParser.getInstance();
					storeManagerRequestContext = this.renewSessionHandler.parse(serviceClient,
							storeManagerRequestContext);
				} else {
					logger.appendText("SecureRenewSessionResponse is null");
					storeManagerRequestContext = this.errorResponseFactory
							.addLogFilter(storeManagerRequestContext);
				}

			} else {
				storeManagerRequestContext.setStatusCode(5005);
				logger.setText("EXITING=> secureRenewSession()");
				storeManagerRequestContext = this.errorResponseFactory
						.addLogFilter(storeManagerRequestContext);
			}
		} else {
			this.logger.appendText("storeManagerWebService Object is null");
			this.logger.setText("EXITING=> secureRenewSession()");
		}
		return storeManagerRequestContext;

	}
}

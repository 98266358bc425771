/*
 * Keeps pending card capture requests in an encrypted preference store and replays them against
 * the transaction web service one at a time. startStoredCaptures loads a snapshot of the stored
 * array. The loop then sends each entry, reads its status and collects the indices of finished
 * entries in deleteList, and removeStoredCaptureRequests later rewrites the store without those
 * indices. When the service reports a session problem, the loop pauses and asks for a session
 * renewal with this object as listener; onPageChanged then retries the same entry on a background
 * task. All progress lives in fields of the shared singleton, so a run must start through
 * resetState, and a public entry point must set logger before any private step runs.
 */
package com.torbetix.wptmobile.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.CaptureResponse;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.configuration.RenewSessionHandler;
import com.torbetix.wptmobile.configuration.TransactionUtility;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.TransactionWebServiceHandler;
import com.torbetix.wptmobile.listener.PageListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.screens.ApplicationStatusService;
import com.torbetix.wptmobile.screens.DialogActivity;
import com.torbetix.wptmobile.screens.ReceiptScreen;
import com.torbetix.wptmobile.screens.SessionTimeOut;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/** 
 * This is singleton class for helping in the Capture request process for processing and resubmitting for pending ones. 
 */

public class CaptureHelper implements PageListener{

	/**
	 * Snapshot taken at load time; currentIndex and the deleteList indices refer to positions in
	 * this array, not to the live store.
	 */
	private TransactionWebService[] storedCaptures=null;

	/**
	 * Indices of captures to drop from storage, added in visiting order so they stay ascending,
	 * which removeStoredCaptureRequests relies on.
	 */
	private ArrayList<Integer> deleteList=null;
	
	private PrefsStore storage=null;
	private AppState transactionManager=null;
	private Logger logger=null;
	private CaptureValidator validator=null;
	
	/**
	 * While true, checkCaptureForDeletion queues nothing, so a capture whose send failed stays
	 * stored for a later run.
	 */
	private boolean communicationError=false;
	/**
	 * Message of a successful capture response, handed to AppState as the update URL when the
	 * final capture completes on the confirmation page; null otherwise.
	 */
	private String tempPgtr=null;
	
	private CaptureResponse captureResponse =null;
	private TransactionWebService currentResponse =null;
	
	/**
	 * Static and public; onCaptureComplete sets it back to null, so the next getInstance call
	 * builds a fresh helper.
	 */
	public static CaptureHelper instance=null;
	
	private RenewSessionHandler sessionRenewer=null;
	/**
	 * -2 means no capture status has been read for the current entry; handleCaptureStatusCode
	 * ignores it.
	 */
	private int statusCode=-2;


	/**
	 * Left at -1 when nothing is stored, so the while loop in processStoredCaptures does not run.
	 */
	private int storedCount=-1;
	private int currentIndex=0;
	/**
	 * False pauses the loop for a session renewal or a fatal error; advanceToNext and the -1
	 * status path read it to decide whether they must restart processStoredCaptures themselves.
	 */
	private boolean continueProcessing=true;
	private boolean onConfirmationPage=false;
	/**
	 * True only while a capture retried after session renewal is in flight, telling
	 * processCaptureResponse to restart the paused loop.
	 */
	private boolean isCapturing=false;
	private TerminalSettings storedSession=null;
	
	
	/**
	 * Private constructor for the CaptureHelper
	 */
	private CaptureHelper(){
		
	}
	
	/**
	 * @desc This method handles various Capture Response Status Codes.
	 * @param status
	 */
	private void handleCaptureStatusCode(int status){
		// Maps a capture status to an AppState error code: 2, 3, 4 and 5 set 5, while 7 and 87 set
		// 19; 0, 12, 88 and other values only log. For example, status 7 leaves error code 19.
		logger.info("ENTERING=> captureStatusCodeHandler()");
		
		// The unset sentinel -2 and anything below it skip the mapping.
		if(status > -2){
			switch(status){
			case 0:
				logger.debug("Capture Response Successful");
				break;
				
			case 2:
				logger.debug("Merchant Validation Failed during capture call");
				transactionManager.setErrorCode(5);
				break;
				
			case 3:
				logger.debug("Terminal Validation Failed during capture call");
				transactionManager.setErrorCode(5);
				break;
				
			case 4:
				logger.debug("Card not supported in capture");
				transactionManager.setErrorCode(5);
				break;
				
			case 5:
				logger.debug("Transaction Decline in Capture call");
				transactionManager.setErrorCode(5);
				break;
				
			case 7:
				logger.debug("Invalid Parameter during capture call");
				transactionManager.setErrorCode(19);
				break;
				
			case 12:
				logger.debug("System Error during capture call");
				break;
			
			case 87:
				logger.debug("Unsupported Encryption type during capture call");
				transactionManager.setErrorCode(19);
				break;
			
			case 88:
				logger.debug("Decryption failed during capture call");
				break;
			}
		}
		
		logger.info("EXITING=> captureRequestResponseHandler()");
	}
	
	/**
	 * @desc This method handles the stored capture request.
	 * @param captureRequestStored , ctx 
	 */
	private void handleStoredCapture(String captureRequestStored,Context ctx){
		logger.info("ENTERING=> handlingStoredCapture()");		
		CaptureSerializer captureSerializer=CaptureSerializer.getInstance();		
		
		// A stored string of two or fewer non-blank characters counts as empty, and the
		// pendingcaptures.txt file is removed instead of parsing.
		if(!CommonUtils.isBlank(captureRequestStored) && captureRequestStored.trim().length()>2){
			logger.debug("storedCapture len :: "+ captureRequestStored.length());
			logger.debug("storedCapture received.");
			// The string is turned back into a request object and appended to the encrypted store;
			// a null parse result is dropped.
			TransactionWebService captureRequest=captureSerializer.prepareCapture(captureRequestStored);
			if(!CommonUtils.isNull(captureRequest))
				storeCaptureRequest(captureRequest);
		}else{
			logger.debug("storedCapture is either null or less than 2.");
			deleteCaptureFile(ctx);
		}
		
		logger.info("EXITING=> handlingStoredCapture()");
	}
	
	
	/**
	 * @desc this method is responsible for removing capture request whose processing is complete
	 * @param deleteCapReq
	 */
	private void removeStoredCaptureRequests(ArrayList<Integer> deleteCapReq){
		
		this.logger=LogConfigurator.getLogger("CaptureHelper=>");
		logger.info("ENTERING=> removeStoredCaptureRequest()");
		
		storage=new PrefsStore();
		// Reads the live store rather than storedCaptures, so entries appended since loading sit
		// after the loaded indices and are kept.
		TransactionWebService[] readfileCapReq=(TransactionWebService[])storage.getStoredTransactions(TransactionWebService.class);
		logger.debug("readfileCapReq.size()::"+(readfileCapReq!=null ? readfileCapReq.length : 0));
		// A null or empty delete list leaves storage untouched.
		if(deleteCapReq!=null && deleteCapReq.size()>0){ 
			
			if(readfileCapReq!=null && readfileCapReq.length>0){
				int oldCaptureReqLen=readfileCapReq.length ;	
				int deleteCaptureReqLen=deleteCapReq.size();
				logger.debug("deleteCaptureReqLen :: "+ deleteCaptureReqLen);
				int deleteIndex=0;
				int newCaptureReqIndex=0;
				
				// With exactly one stored entry and one index, the store is simply cleared.
				if(oldCaptureReqLen==1 && deleteCaptureReqLen==1){
					logger.debug("oldCaptureReqLen is 1.");
					storage.storeEncryptedTransactions(null);
					logger.debug("1 array removed only::");
				}else if(oldCaptureReqLen >1 && deleteCaptureReqLen >=1){	
					ArrayList<TransactionWebService> newWriteCapReq=null;
					newWriteCapReq=new ArrayList<TransactionWebService>(oldCaptureReqLen-deleteCaptureReqLen);		
					for(int i=0;i<oldCaptureReqLen ;i++){					
						// Walks the stored array once and advances through deleteList only on a
						// match, so indices must be ascending and in range. Example: four stored
						// entries and deleteList [0, 2] keep entries 1 and 3 in that order.
						if(deleteIndex<=deleteCaptureReqLen-1 && i==deleteCapReq.get(deleteIndex).intValue()){
							logger.debug("deleteCapReq.get("+deleteIndex+")"+deleteCapReq.get(deleteIndex));
							deleteIndex++;
							logger.debug("removing capture request readfileCapReq["+ i+ "] :: "+readfileCapReq[i]);
						}else{
							logger.debug("readfileCapReq.get("+ i+ ")::"+readfileCapReq[i]);
							newWriteCapReq.add(newCaptureReqIndex, readfileCapReq[i]);
							logger.debug("Adding in New array, newWriteCapReq["+newCaptureReqIndex+"] :: "+newWriteCapReq.get(newCaptureReqIndex));
							newCaptureReqIndex++;
						}				
					}
					logger.debug("newWriteCapReq len :: "+newWriteCapReq.size());
					storage.storeEncryptedTransactions(newWriteCapReq);
					logger.debug("1 array removed::");
				}		
			}else {
				logger.debug("storedCapReq is null");
				// An empty store is written back as null.
				storage.storeEncryptedTransactions(null);
			}						
		}
		logger.info("EXITING=> removeStoredCaptureRequest()");		
	}
	
	
	/**
	 * Adds the capture at the given index to the delete list unless it should be kept.
	 * @param capture
	 */
	private void checkCaptureForDeletion(int capture){
		// The capture is queued when AppState reports void not allowed and kept when void is
		// allowed; with communicationError set, nothing is queued.
		if(!communicationError){
			boolean isCaptureValidated=validator.validateCapture(storedCaptures[capture]);
			logger.debug("Capture Validated :: "+isCaptureValidated);
			logger.debug("Transaction is Approved :: "+transactionManager.isVoidAllowed());
			if(!isCaptureValidated && !transactionManager.isVoidAllowed()){
				if(transactionManager.isVoidAllowed()){
					logger.debug("Inside else not going to delete the capture request.");
				}else{
					deleteList.add(Integer.valueOf(capture));
					logger.debug("Adding capture:["+capture+"]in delete capture list.");
				}
			}else{
				if(transactionManager.isVoidAllowed())
					logger.debug("Not going to delete the capture request.");
				else{
					deleteList.add(Integer.valueOf(capture));
					logger.debug("Adding capture:["+capture+"]in delete capture list.");
				}
			}
		}else
			logger.debug("Communication Error with Server. Not going to delete Capture Request.");
		
	}
	
	/**
	 * @desc This method handles various Exception for Capture calls.
	 * @param statusCode
	 */
	private void handleStatusException(int statusCode,int requestCode){
		logger.info("ENTERING=> exceptionHandling()");
		
		// 3, 6 and 10 stop the run: error 51 is recorded and deletions so far are saved. The
		// transaction is then finished if configuration is loaded, and the session time-out screen
		// is shown otherwise.
		switch(statusCode){
			case 3:
			case 6:
			case 10:
				
				logger.error("Exception StatusCode is :: 3, 6, 10");
				
				// Fetches AppState if the field has not been filled yet, before recording the
				// error.
				if(CommonUtils.isNull(transactionManager))
					transactionManager=AppState.getInstance();
				
				transactionManager.setLastErrorCode(51);
				setCommunicationError(true);
				setContinueProcessing(false);
				removeStoredCaptureRequests(deleteList);
				
				if(transactionManager.isConfigLoaded())
					TransactionUtility.getInstance().finishTransaction();
				else
					ActivityLauncher.startActivity2(ContextManager.getContext(), SessionTimeOut.class);
			
				break;
				
			// 40 pauses the loop and requests a session renewal tagged with requestCode;
			// onPageChanged receives the outcome and retries the current capture.
			case 40:
				
				logger.error("Exception StatusCode is :: 40");
				setCommunicationError(true);
				setContinueProcessing(false);
				callRenewSession(requestCode);
				
				break;
				
			// These codes mark a failed send but let the loop go on; because communicationError is
			// set, the current capture stays stored.
			case 5001:
			case 5004:
			case 5005:
			case 5031:
			case 5032:
			case 5033:
			case 5034:
				
				logger.error("Exception StatusCode is :: 5001, 5004, 5005, 5031, 5032, 5033, 5034");
				
				setCommunicationError(true);
				setContinueProcessing(true);
				break;
			
			// 5002 and 5003 stop the loop like the fatal group but record error 52 and show the
			// invalid-server dialog instead of ending the transaction.
			case 5002:
			case 5003:
			
				logger.error("Exception StatusCode is :: 5003, 5002");
				
				if(CommonUtils.isNull(transactionManager))
					transactionManager=AppState.getInstance();
				
				transactionManager.setLastErrorCode(52);
				setCommunicationError(true);
				setContinueProcessing(false);
				removeStoredCaptureRequests(deleteList);
				
				showServerError();

				break;
				
			// Any other code lets processing continue without flagging an error, so the capture
			// goes through the normal deletion check.
			default:
				logger.debug("Exception Check for Default case");
				
				setContinueProcessing(true);
				
				break;
		}

		logger.info("EXITING=> exceptionHandling()");
	}
	
	/**
	 * @desc this method will remove capture file from the app's files dir
	 * @param ctx 
	 */
	private void deleteCaptureFile(Context ctx) {
		
		this.logger=LogConfigurator.getLogger("CaptureHelper=>");
		logger.info("ENTERING=> removeCaptureFileExist()");
		// Looks for pendingcaptures.txt in the app's internal files directory; a missing file is
		// only logged.
		String filedir = ctx.getApplicationContext().getFilesDir().getAbsolutePath();	
		File capturefile = new File(filedir , "pendingcaptures.txt");	 
		if(capturefile.exists()){
			capturefile.delete();
			logger.debug("Capture File deleted successfully.");
		}else
			logger.debug("Capture File doesn't exist.");		

		logger.info("EXITING=> removeCaptureFileExist()");
	}
	
	
	/**
	 * @desc this method is responsible for processing capture request for same session
	 * @param captureRequest
	 */
	private void callStoredCapture(TransactionWebService captureRequest){
		
		this.logger=LogConfigurator.getLogger("CaptureHelper=>");
		logger.debug("ENTERING=> callStoredCapture()");

		logger.debug("NETWORK INFO :: "+CommonUtils.getNetworkInfo());
		TransactionWebServiceHandler tansService=TransactionWebServiceHandler.getInstance();
		
		// A null request or insufficient coverage leaves currentResponse null, which
		// processCaptureResponse treats as a missing response; only the coverage case sets
		// communicationError, which keeps that capture stored.
		if(!CommonUtils.isNull(captureRequest)){

			if(NetworkChecker.isCoverageSufficient()){
				// The receipt flag is written onto the stored request object before it is sent.
				currentResponse =tansService.applyCapture(setReceiptFlag(captureRequest));
			}else{
				logger.debug("No network connection.");
				setCommunicationError(true);
				currentResponse =null;
			}
		}else{
			logger.debug("CaptureRequest is null.");
			currentResponse =null;
		}
		logger.info("EXITING=> callStoredCapture()");
	}
	
	
	private TransactionWebService setReceiptFlag(TransactionWebService captureReq){
		
		if(CommonUtils.isNull(storage))
			storage=new PrefsStore();
		
		// Receipt generation is requested with "Y" only when terminal settings exist and their
		// software version field equals "Y", ignoring case and surrounding spaces; otherwise "N"
		// is set.
		if(!CommonUtils.isNull(storedSession) && CommonUtils.equalsIgnoreCaseTrimmed(storedSession.getSoftwareVersion(), "Y"))
			captureReq.setReceiptGenerationFlag("Y");
		else
			captureReq.setReceiptGenerationFlag("N");
		
		return captureReq;
		
	}
	
	/**
	 * @desc this method is responsible for calling RenewSession Web Service
	 */
	private void callRenewSession(int requestCode){
		
		logger.info("ENTERING=> callRenewSession()");		
		// Registers this helper as listener so the renewal outcome arrives in onPageChanged, which
		// clears the listeners again.
		sessionRenewer=RenewSessionHandler.getInstance();
		sessionRenewer.addListener(this);
		sessionRenewer.renewSession(requestCode);
		logger.info("EXITING=> callRenewSession()");
	}
	
	public static CaptureHelper getInstance(){
		// instanceof is false for null, so a helper is created when none exists or after
		// onCaptureComplete cleared it.
		if(!(instance instanceof CaptureHelper))
			instance=new CaptureHelper();
		
		return instance;
	}
	
	
	
	/**
	 * Clears all run state first, then takes the snapshot.
	 */
	private void loadStoredCaptures(boolean confirmation){
		resetState();
		
		storedCaptures=(TransactionWebService[])storage.getStoredTransactions(TransactionWebService.class);
		if(storedCaptures != null && storedCaptures.length > 0 )
			storedCount=storedCaptures.length;
		
		// Set after resetState because resetState clears it.
		onConfirmationPage =confirmation;
	}
	
	private void resetState(){
		storage=new PrefsStore();
		transactionManager=AppState.getInstance();
		validator=CaptureValidator.getInstance();
		deleteList=new ArrayList<Integer>();
		currentIndex=0;
		onConfirmationPage=false;
		tempPgtr=null;
		currentResponse =null;
		captureResponse=null;
		statusCode=-2;
		storedCount=-1;
		storedSession=(TerminalSettings)storage.getApplicationResource(ContextManager.getContext(), TerminalSettings.class);
		
	}	
	
	private void processCaptureResponse(){

		// captureResponse is replaced only when a response exists; the reset after each capture
		// keeps an earlier one from being reused.
		if(!CommonUtils.isNull(currentResponse ))
			captureResponse=currentResponse .getCaptureResponse();
		
		if(!CommonUtils.isNull(captureResponse)){
			
			statusCode= captureResponse.getStatus();
			
			switch(statusCode){
			
				// -1 means the service call itself failed; handleStatusException, given the web
				// service status code, decides whether this capture is finished and whether the
				// loop goes on.
				case -1:
					
					logger.error("StatusCode is :: -1");
					handleStatusException(currentResponse .getWebServiceStatusCode(),62);
					
					// Same bookkeeping as advanceToNext, but the loop restarts here only for a
					// capture retried after renewal; in the normal loop, the while statement moves
					// on.
					if(isContinueProcessing()){
						checkCaptureForDeletion(currentIndex);
						
						onCaptureComplete();
						currentResponse  =null;
						captureResponse=null;
						statusCode=-2;
						currentIndex++;
						
						if (isCapturing()) {
							setCapturing(false);
							setContinueProcessing(true);
							processStoredCaptures();
						}
					}
					break;
				case 0:
					
					logger.debug("StatusCode is :: 0");
					// The message is kept just long enough for onCaptureComplete to pass it to
					// AppState if this was the last capture.
					tempPgtr= captureResponse.getMessage();
					logger.debug("Adding Capture in Delete list.");
					endCapture();
					// Queued before advanceToNext increments currentIndex and before
					// onCaptureComplete saves deletions, so the last capture is included in that
					// save.
					deleteList.add(Integer.valueOf(currentIndex));
					advanceToNext();
					tempPgtr=null;
					break;
					
				// Definite rejections remove the capture whatever the void state.
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 87:
					tempPgtr=null;
					logger.debug("StatusCode is :: 2, 3, 4, 5, 7, 87");
					logger.debug("Going to add Capture in Delete list.");
					endCapture();
					deleteList.add(Integer.valueOf(currentIndex));
					advanceToNext();
					break;
				
				// A decryption failure falls back to the void-based deletion check.
				case 88:
					
					logger.debug("StatusCode is :: 88");
					logger.debug("Decryption failed, going to validate the capture request.");
					endCapture();
					checkCaptureForDeletion(currentIndex);
					advanceToNext();
					break;
				
				// Unknown statuses are handled the same way as a decryption failure.
				default:
					endCapture();
					checkCaptureForDeletion(currentIndex);
					advanceToNext();
					break;
		}
		}else {
			// A missing response, for example after a coverage failure, also goes through the
			// deletion check, which keeps the capture when communicationError is set.
			logger.debug("Capture response is null");
			endCapture();
			checkCaptureForDeletion(currentIndex);
			advanceToNext();
		}		
	}
	
	private void endCapture(){
		if(isCapturing())
			setCapturing(false);
	}
	
	/**
	 * onCaptureComplete runs while currentIndex and statusCode still describe this capture; then
	 * the fields reset and the index moves on. If the loop was paused for renewal,
	 * processStoredCaptures restarts here; otherwise the caller's loop continues.
	 */
	private void advanceToNext(){
		onCaptureComplete();
		currentResponse  =null;
		captureResponse=null;
		statusCode=-2;
		currentIndex++;
		if(!isContinueProcessing()){
			setContinueProcessing(true);
			processStoredCaptures();
		}else
			setContinueProcessing(true);		
	}
	
	/**
	 * @desc this method is responsible for processing the loaded stored capture requests
	 */
	private void processStoredCaptures(){
		
		// Each pass sends one capture and reads its result. The loop stops when the receipt screen
		// flag is set or when a step pauses processing, which leaves currentIndex on the capture
		// to resume.
		if(storedCaptures!=null && storedCaptures.length>0){
			logger.debug("Length of storedCaptureRequests in storedCapture() :: "+storedCount);
			while(currentIndex<storedCount){				
				// Once the receipt screen has been shown, the remaining captures are abandoned for
				// this run.
				if(ApplicationStatusService.receiptScreenShown){
					cancelCaptures();
					return;
				 }
				logger.debug("call capture request["+currentIndex+"] :: ");
				// Cleared for each capture so an earlier failure does not block deletion of this
				// one.
				setCommunicationError(false);	
				callStoredCapture(storedCaptures[currentIndex]); 
			    processCaptureResponse();
			    if(!isContinueProcessing())
			    	return;	
			    
			}// end of while	
			
		}else{
			logger.debug("readfileCapRequest is null or readfileCapRequest length is 0");	
			// With nothing loaded, onCaptureComplete finds no last index and does nothing.
			onCaptureComplete();
		}
	}
	
	/**
	 * Counts the live store and returns 0 when it is empty; used for logging.
	 */
	private int getStoredCaptureCount(){
		storage=new PrefsStore();
		TransactionWebService[] readfileCapReq=(TransactionWebService[])storage.getStoredTransactions(TransactionWebService.class);
		
		if(readfileCapReq != null)
			return readfileCapReq.length;
		else
			return 0;
		
	}
	
	private void showServerError() {

		logger.debug("Entering MobileEVTWebServiceHelper==>handleException()");
		Intent intent = new Intent(ContextManager.getContext(),DialogActivity.class);
			  // FLAG_ACTIVITY_NEW_TASK is needed because the ContextManager context need not be an
			  // Activity.
			  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			  intent.putExtra("TITLE",ContextManager.getContext().getResources().getString(R.string.title_invalid_server));
			  intent.putExtra("DESCRIPTION", ContextManager.getContext().getResources().getString(R.string.message_constant_invalid_server));
		 ContextManager.getContext().startActivity(intent);
	}
	
	
	/**
	 * @desc this method handles the renew session success response call from RenewSessionHandler.
	 */
	private void handleRenewSessionSuccess(){		
		logger.info("ENTERING=> handleRenewSessionSuccessResponse()");
		logger.info("Perform Capture");
		// Retries the paused capture off the calling thread; capturing is set first so
		// processCaptureResponse restarts the loop afterwards.
		new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {			
			@Override
			protected Void doInBackground(Void... params) {
				setCapturing(true);
				callStoredCapture(storedCaptures[currentIndex]);
				processCaptureResponse();
				return null;
			}
		}.startTask();
		
		logger.info("EXITING=> handleRenewSessionSuccessResponse()");
	}
	
	
	/**
	 * @desc this method is responsible for handling capture case for a receipt
	 * 
	 */
	private void onCaptureComplete(){
		logger.debug("ENTERING=> callOnCaptureComplete()");
		// Acts only on the last loaded capture and only for a run started from the confirmation
		// page. For example, three loaded captures trigger it at currentIndex 2.
		if (storedCaptures !=null && currentIndex == storedCaptures.length - 1 && onConfirmationPage){
			// Later calls get a new helper, while this object carries on with its own fields.
			instance=null;
			logger.debug("tempPGTR :: "+tempPgtr);
			logger.debug("Capture request going to delete.");
			handleCaptureStatusCode(statusCode);
			// Only this path, cancelCaptures and the stop cases of the error handlers persist
			// deleteList to storage.
			removeStoredCaptureRequests(deleteList);
			setContinueProcessing(true);
			transactionManager.setUpdateUrl(tempPgtr);
			Context context=ContextManager.getContext();
			if(context!=null){
				// A non-null context is only used when it is the receipt screen.
				Context ctx=context;	
				// cardPaymentComplete runs only when the current context is a ReceiptScreen.
				if(ctx instanceof ReceiptScreen){
					logger.debug("Going to call cardPaymentComplete()");
					((ReceiptScreen) ctx).cardPaymentComplete();
				}
			}						
		}
		logger.debug("EXITING=> callOnCaptureComplete()");
	}
	
	
	private void cancelCaptures(){
		// Clears the receipt flag so the next run is not cancelled at once, stops this run and
		// saves the deletions collected so far.
		ApplicationStatusService.receiptScreenShown=false;
		setCommunicationError(true);
		setContinueProcessing(false);
		if(!CommonUtils.isNull(deleteList))
			removeStoredCaptureRequests(deleteList);
	}
	
	/**
	 * Moves capture requests kept as strings into the encrypted transaction store one by one, then
	 * clears the string list so they are not imported twice. Blank entries and entries of two or
	 * fewer characters are skipped.
	 */
	public void handlePreviousCaptures(Context ctx) {
		
		this.logger=LogConfigurator.getLogger("CaptureHelper=>");
		logger.info("ENTERING=> handlePreviousCaptures()");
		
		storage=new PrefsStore();
		String[] captureList=storage.getCaptureRequest();
		if(captureList!=null && captureList.length>0){
			logger.debug("captureList len:: "+captureList.length);
			for(int i=0;i<captureList.length;i++){
				if(!CommonUtils.isBlank(captureList[i]) && captureList[i].trim().length()>2){
					logger.debug("captureList["+i+"] len:: "+captureList[i].length());
					handleStoredCapture(captureList[i],ctx);
				}else{
					logger.debug("captureRequest is either null or less than 2.");
				}
			}
			storage.storeCaptureObject(null);
		}else{
			logger.debug("Capture Request doesn't exist.");
		}		
		
		logger.info("EXITING=> handlePreviousCaptures()");
	}
	
	
	/**
	 * @desc this method appends the capture request to the stored pending capture requests
	 * @param captureRequest
	 */
	public void storeCaptureRequest(TransactionWebService captureRequest){
		this.logger=LogConfigurator.getLogger("CaptureHelper=>");
		logger.info("ENTERING=> storeCaptureRequest()");
		storage=new PrefsStore();
		
		logger.debug("pending capture before : " + getStoredCaptureCount());
		
		if(!CommonUtils.isNull(captureRequest)){
			// Copies the current array into a list one larger and appends the new request at the
			// end. For example, two stored entries become three, with the new one at index 2; the
			// store is cleared before the list is written.
			TransactionWebService[] storedCapReq=(TransactionWebService[])storage.getStoredTransactions(TransactionWebService.class);
			
			if(storedCapReq!=null && storedCapReq.length>0){	
				int storedCapReqLen=storedCapReq.length;
				logger.debug("storedCapReq length :: "+storedCapReq.length);
				logger.debug("storedCapReq value :: "+storedCapReq[0]);
				ArrayList<TransactionWebService> tempCapReq=new ArrayList<TransactionWebService>(storedCapReqLen+1);
				logger.debug("temp len before :: "+tempCapReq.size());

				//this loop copies all older array object to newer array temp
				for(int i=0;i<storedCapReq.length;i++){
					tempCapReq.add(i, storedCapReq[i]);
				}
				//lets add the new captureRequest at the end: tempCapReq.size()=(storedCapReq.length)+1
				tempCapReq.add(storedCapReqLen,captureRequest);
				logger.debug("temp leng before saving :: "+tempCapReq.size());
					
				//clearing already stored capture requests before writing the new list
				storage.storeEncryptedTransactions(null);
				
				//storing the new list
				storage.storeEncryptedTransactions(tempCapReq);	
			}else{//First time
				ArrayList<TransactionWebService> tempCapReq=new ArrayList<TransactionWebService>(1);
				tempCapReq.add(0, captureRequest);				
				storage.storeEncryptedTransactions(null);
				storage.storeEncryptedTransactions(tempCapReq);
			}
		}else {
			logger.debug("Capture Request is null in storeCaptureRequest().");
		}
		
		logger.info("EXITING=> storeCaptureRequest()");
	}

	public void setCapturing(boolean isCapturing) {
		this.isCapturing = isCapturing;
	}
	
	public boolean isCapturing() {
		return isCapturing;
	}
	
	/**
	 * Callback from RenewSessionHandler: eventType is the renewal outcome, and statusCode is
	 * compared with 62, the request code used for captures.
	 */
	@Override
    public void onPageChanged(int eventType, int statusCode){
    	
    	logger.info("ENTERING=> onRenewSessionStatusCodeListener()");
    	// Listeners are cleared before acting, so each later renewal must register again through
    	// callRenewSession.
    	sessionRenewer.clearListeners();
    	switch(eventType){
		
			// Outcome 0 with request code 62 retries the paused capture in the background.
			case 0:

				if (statusCode == 62) {
					handleRenewSessionSuccess();
				}
					
				break;
			// Server errors flag a communication error and show the dialog; the loop stays paused.
			case 5002:
			case 5003:
			
				setCommunicationError(true);
				showServerError();

				break;
				
			// 6000 ends the run like the fatal status codes: deletions are saved, then the
			// transaction is finished or the session time-out screen is shown.
			case 6000:
			
				setContinueProcessing(false);
				removeStoredCaptureRequests(deleteList);
			
				if(transactionManager.isConfigLoaded())
					TransactionUtility.getInstance().finishTransaction();
				else
					ActivityLauncher.startActivity2(ContextManager.getContext(), SessionTimeOut.class);

				break;
				
			// Any other outcome for request code 62 skips the paused capture: it stays stored
			// because code 40 set communicationError, and advanceToNext restarts the loop at the
			// next index.
			default :
				if (statusCode == 62) {
					checkCaptureForDeletion(currentIndex);
					advanceToNext();
				}
				break;
    	}
    		
    	
    	
    	logger.info("EXITING=> onRenewSessionStatusCodeListener()");
    	
    }
	
	/**
	 * @param continueProcessing the continueProcessing to set
	 */
	public void setContinueProcessing(boolean continueProcessing) {
		this.continueProcessing = continueProcessing;
	}
	
	/**
	 * @return the continueProcessing
	 */
	public boolean isContinueProcessing() {
		return continueProcessing;
	}

	public void setCommunicationError(boolean communicationError) {
		this.communicationError = communicationError;
	}
	
	public boolean isCommunicationError() {
		return communicationError;
	}
	
	/**
	 * @desc this method loads the stored (pending) capture requests and processes them
	 * @param onConfirmation
	 */
	public void startStoredCaptures(boolean onConfirmation){
		// Entry point for a run; it sets the logger the private steps use and then processes on
		// the caller's thread until done or paused.
		logger=LogConfigurator.getLogger("CaptureHelper=>");
		logger.info("ENTERING=> storedCapture()");

		loadStoredCaptures(onConfirmation);
		processStoredCaptures();
		
		logger.debug("EXITING=> storedCapture()");
	}
	
	/**
	 * Drops the final element of the live store; for example, three stored entries become the
	 * first two, and a single entry clears the store. Any exception is logged and not rethrown.
	 */
	public void removeLastStoredCapture(){
		
		this.logger=LogConfigurator.getLogger("CaptureHelper=>");
		logger.info("ENTERING=> removeLastStoredCaptureRequest()");
		
		try {
			storage=new PrefsStore();
			TransactionWebService[] readfileCapReq=(TransactionWebService[])storage.getStoredTransactions(TransactionWebService.class);
			
			if(readfileCapReq!=null && readfileCapReq.length>0){
				int oldCaptureReqLen=readfileCapReq.length;
				if(oldCaptureReqLen==1){
					logger.debug("oldCaptureReqLen is 1.");
					storage.storeEncryptedTransactions(null);
					logger.debug("1 array removed::");
				}else if(oldCaptureReqLen >1 ){	
					ArrayList<TransactionWebService> newWriteCapReq=new ArrayList<TransactionWebService>(oldCaptureReqLen-1);		
					for(int i=0;i<(oldCaptureReqLen-1) ;i++){					
						newWriteCapReq.add(i, readfileCapReq[i]);
					}
					logger.debug("newWriteCapReq len :: "+newWriteCapReq.size());
					storage.storeEncryptedTransactions(newWriteCapReq);
					logger.debug("1 array removed::");
				}		
			}else {
				logger.debug("setting null..");
				storage.storeEncryptedTransactions(null);
			}						
		} catch (Exception e) {
			logger.debug(" Exception in removeLastStoredCaptureRequest()");
		}
		
		logger.info("EXITING=> removeLastStoredCaptureRequest()");

	}

}

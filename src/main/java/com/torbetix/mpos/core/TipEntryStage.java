package com.torbetix.mpos.core;

import android.os.Handler;
import android.util.Log;

import com.torbetix.HexCodec;
import com.torbetix.core.Connection;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.DisplayTextCommand;
import com.torbetix.apdu.GetNumericDataCommand;
import com.torbetix.transaction.CurrencySymbols;
import com.torbetix.transaction.TransactionData;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;

import java.text.DecimalFormat;

/**
 * This class is responsible for tip entry.
 */
public class TipEntryStage extends BaseProcess
{	
	/** The tip retrieval command interface. */
	protected ResponseFilter tipCommand;
	
	/** The confirm command interface. */
	protected ResponseFilter confirmCommand;
	
	/** The amount command interface. */
	protected ResponseFilter amountCommand;
	
	/** Tag used to request a tip from a device. */
	protected TagPath tipRequest;
	
	/** Tag used to receive the entered amount. */
	protected TagPath amountRequest;
		
	/** The tip command. */
	private GetNumericDataCommand tipResponse = null;
	
	/**
	 * This node is created once and reused, so every call to sendTipRequest with a completed
	 * configuration appends another full set of children.
	 */
	protected TlvNode	requestTlv;	
	
	/** The amount tag. */
	protected final byte[] amountTag = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x2B };	
	
	/** The tip tag. */
	protected final byte[] tipTag = { (byte) 0x05, (byte) 0x02};
	
	/** The cancel tag. */
	protected final byte[] cancelTag = { (byte) 0x00, (byte) 0x0D, (byte) 0x00 };
	
	/** The confirm tag. */
	protected final byte[] confirmTag = { (byte) 0x02 };
	
	/** This flag is used to determine whether a tip is valid or not.*/
	 private final byte tipSkipBit = 27;
	 
	 /**
	  * These masks are tested against the single flag byte of a tip response. Confirm (13) is
	  * tested before skip (27), so a byte matching both counts as confirm. For example, 0x0D gives
	  * confirm and 0x1B gives skip.
	  */
	 private final byte tipConfirmBit = 13;
	
	/** The options that can be used as tip response statuses.*/
	 private final int tipSkipOption = 11;
	 private final int tipConfirmOption = 12;
	 	 
	private final int maxTipCents = 65;
	
	private final int minTipLength = 1;
		
	/** The tip entry timeout. */
	private final int tipTimeoutMs = 30000;
		
	protected final byte cancelKey = 0; 
	
	/** The handler is used to switch back to the ready mode when necessary. */
	private Handler handler;
	
	/** Used to look up the currency symbols. */
	private CurrencySymbols tipService = null;
	
	protected TransactionData terminalConfig ;	
	
	/**
	 * This starts at 0, which equals neither option. It keeps its last value, so a tip response
	 * without a recognised flag byte acts on the previous choice.
	 */
	private int tipOption;
		
	
	/**
	 * Instantiates a new tip entry stage.
	 *
	 * @param connection the connection
	 * @param config the configuration
	 */
	public TipEntryStage (final Connection connection, final TransactionData config)
	{
		// Call into the initialisation method.
		super(connection,config);
		// Initialise this class with the appropriate data.
		initialise(config);
	}
	
	/**
	 * This method is used to initialise data on this class.
	 *
	 * @param config the new transaction configuration.
	 */
	private void initialise (final TransactionData config)
	{
		// The Handler below binds to the Looper of the constructing thread, so this stage must be
		// built on a thread that has one.
		terminalConfig = config;
		
		// Initialise a new message handler.
		handler = new Handler();
		
		// Initialise new objects for coordinating commands and their responses.
		amountRequest = new TagPath (0xE1, 0xDFA208);
		amountCommand = new ResponseFilter(this,amountRequest,true,true);
				
		tipRequest = new TagPath (0xE1, 0xDFA205);
		tipCommand = new ResponseFilter(this,tipRequest,true,false);		
		
		confirmCommand = new ResponseFilter(this);

				
		// Initialise a new TLV to store data response.
		requestTlv = new TlvNode(224); 
	
		// Get the currency symbol lookup.
		tipService = CurrencySymbols.getInstance(); 
		
		// Register the response filters with the response dispatcher.
		ResponseDispatcher.getInstance().addListener(amountCommand);
		// All three filters are registered at construction, before start. They stay registered
		// until unregisterListeners runs on one of the exit paths.
		ResponseDispatcher.getInstance().addListener(tipCommand);
		ResponseDispatcher.getInstance().addListener(confirmCommand);
		
		
	}
	
	/**
	 * Send display text.
	 *
	 * @param string the text to display.
	 * @param flag the status flag to add to the frame.
	 */
	private void sendDisplayText(final String string, final byte flag)
	{
		// If the text is null or a length of 0 then do not proceed - there is nothing to display.
		if (string == null || string.trim().length() <= 0)
		{
			// Blank or whitespace-only text sends no frame.
			return;
		}
		
		// Proceed to send the text.
		channel.sendFrame(new DisplayTextCommand(string, flag));
	}
	
	
	/**
	 * This centres the amount in a 20-character line. For example, 1234 pence formats as "12.34",
	 * giving (20 - 5) / 2 = 7 spaces, then the currency symbol, the amount and a trailing space.
	 * Zero or negative pence gives an empty string.
	 */
	private String formatAmount(final long pence){
		
		final StringBuilder summary = new StringBuilder();
		
		if (pence > 0){
			final double value = ((pence / 100.0));						
			final DecimalFormat formatter = new DecimalFormat("0.00"); 
			final int size =formatter.format(value).length();
			final int spaces = 20;
			
			final int remainder = (spaces - size)/2;
			
			for(int i = 0; i<remainder; i++)
				summary.append(" ");		
			summary.append(tipService.symbolFor(terminalConfig.getAid()));
			summary.append(formatter.format(value));
				
			summary.append(" ");
		}
			
	return summary.toString();
	}
	
	
	
	/**
	 * Handles the event when the cancel key is pressed on the reader.
	 *
	 * @param response the response to evaluate.
	 */
	private void handleCancelKey(final Response response)
	{
		// Only the low byte of the status word is examined.
		final byte status = (byte) (response.getStatusWord() & 0xFF);
		
		// Determine what the status of the keypress response is and apply handling accordingly
		switch (status)
		{
			// The cancel button has been pressed.
			case 0x41:
			{
				Log.i("mPOS Core", "CANCEL PRESSED");
				showMessage("\n     PLEASE WAIT");
				
				// Code 133 is also what a declined tip sets below.
				terminalConfig.fail(133);
			
				stopAndFinish();
				
				break;
			}
			default:
			{
				// Do nothing with the status word; no action should be taken								
				break;
			}			
		}				
		
	}
	

	/**
	 * Show message.
	 *
	 * @param message the message to be shown.
	 */
	private void showMessage(final String message) 
	{
		if (message == null || message.trim().length() <= 0) 
		{
			return;
		}

		channel.sendFrame(new DisplayTextCommand(message));
		
	
	}
	
    
	
	/**
	 * Adds the tip to the amount when both values are present.
	 */
	private void addTipToAmount( )
		{
			
			// endMillis grows by timeoutMillis only when both are positive; otherwise it is left
			// unchanged.
			if(terminalConfig.getTimeoutMillis() > 0 && terminalConfig.getEndMillis() > 0 ){
				
				// Add the tip to the terminalConfig.
				terminalConfig.setEndMillis(terminalConfig.getTimeoutMillis() + terminalConfig.getEndMillis());
			}
			
	
		}
	
	
	
	/**
	 * Method to tidy up and end the TipEntryStage.
	 */
	private void stopAndFinish()
	{
		// The timeout and filters are removed before finish, so nothing else reaches this stage
		// after it finishes.
		cancelTimeout();
		
		// Remove all the listeners that were used this process.
		unregisterListeners();
		
		// Finish the request.
		finish();
	
	}
	
	/**
	 * The finish is deferred through the handler so that the limit message stays on the reader for
	 * 3 seconds.
	 */
	private Runnable createFinishRunnable(){
		
		return new Runnable()
		  {
		    @Override
		    public void run()
		    {
		      stopAndFinish();
		    }
		  };		
	}
	
	@Override
	public void start ()
	{			
		// State 130 is set before the prompt. A timeout or disconnect during the prompt replaces
		// it with 142 or 143.
		terminalConfig.fail(130);
		
		// The amount line is empty when getTimeoutMillis is zero or less, but the prompt text is
		// still sent.
		sendDisplayText(formatAmount(terminalConfig.getTimeoutMillis())+"\n"+"\n"+"      Add a TIP?     "+"\n"+"\n"+"'X'=NO     'Tick'=YES", (byte)0x00);			
		
		
		// Start the timeout.
		startTimeout(tipTimeoutMs);
	}

	private void sendTipRequest()
		{
			// Add the amount TLV.
			if(terminalConfig.isCompleted()){
				// Children are added only for a completed configuration; otherwise the payload is
				// requestTlv as it stands.
				requestTlv.addChild(new TlvNode(0xDFA206,
													getAmountTag(1)));
				
				requestTlv.addChild(new TlvNode(0xDFA207,
													getTipTag(1)));		
			
				// Add the tip TLV.
				requestTlv.addChild(buildTipTlv());				
			
				
				requestTlv.addChild(new TlvNode(0x5F36,
						   							getConfirmTag(1)));
						
				// This is the value 1 in one BCD byte.
				requestTlv.addChild( new TlvNode(0xDFA20E,HexCodec.toBcdBytes(1L, 1)));						
				
				// Add the bill amount TLV.
				requestTlv.addChild( buildAmountTlv());					
				
			}
	
			// Create the new get numeric data command.
			tipResponse = new GetNumericDataCommand();
			tipResponse.setPayload(requestTlv.encode());
						
			// Send the command.
			channel.sendFrame(tipResponse);
		
			// Start the tip entry timeout.
			startTimeout(tipTimeoutMs);		
		
	}
	
	
	/**
	 * Unregister listeners.
	 */
	private void unregisterListeners()
	{
		// Unregister the listeners.
		ResponseDispatcher.getInstance().removeListener(amountCommand);
		ResponseDispatcher.getInstance().removeListener(tipCommand);
		ResponseDispatcher.getInstance().removeListener(confirmCommand);
		
	}
		
	/**
	 * Unlike the other stages, this ends through stopAndFinish, which also removes all three
	 * filters.
	 */
	@Override
	public void onStateChanged (final int state)
	{
		// If the connection is lost/disconnected then the request is pointless.
		if (channel != null && channel.getState() == 0)
		{
			
			
			// Update the transaction configuration state. 
			if (terminalConfig != null)			
			terminalConfig.fail(143);
			
			stopAndFinish();
		
		}
	}	

	/**
	 * Reads the tip option chosen on the reader from the response flags.
	 *
	 * @param response the response
	 */
	protected void addListener(final Response response)
	{
		// Only a single-byte value is read. A missing node or any other length leaves tipOption
		// unchanged.
		final TlvNode flags = response.getParsedData().find(0xE1, 0xDFA205);			
		
		if (flags != null) 
		{
			final byte[] data = flags.getData();
			if (data != null && data.length == 1) 
			{
				if ((data[0] & tipConfirmBit) == tipConfirmBit) 
				{
					this.tipOption = tipConfirmOption;
				}
				else if ((data[0] & tipSkipBit) == tipSkipBit) {
					this.tipOption = tipSkipOption;
				}
			}
		}	
	}
	
	@Override
	public void onResponse(Response response, TagPath tagPath)
	{
	
		// TagPath is compared by reference, so only the instances handed to the filters match.
		// After either branch, every response is also checked for the cancel key.
		if (tagPath == amountRequest){
			showMessage("\n     PLEASE WAIT");
			// This assumes E1/DFA208 is present and holds a decimal amount in units. For example,
			// "12.50" becomes 1250.
			final byte[] data = response.getParsedData().find(0xE1, 0xDFA208).getData();
		
			final String value_str = new String(data);
			
			// value_str is never null here, and blank text leaves the amount unchanged. The cast
			// to long drops any fraction.
			if (value_str != null && value_str.trim().length() > 0)
			{				
				// Get the amount in pence.
				float value = Float.parseFloat(value_str) * 100;	
				 
				// Store the updated amount.
				terminalConfig.setAmount((long)value);
			}
			
			// Add the tip to the terminalConfig.
			addTipToAmount();
				
			// Remove all the listeners that are no longer required.
			unregisterListeners();
			
			// When start is at least timeout, the stage fails with 132 and finishes at once.
			// Otherwise the limit message is shown, 134 is set, and finishing waits 3 seconds.
			if (terminalConfig.getStartMillis() >= terminalConfig.getTimeoutMillis())
			{
				terminalConfig.fail(132);	
	
				// Once an input has been received, the response can be processed and then finish the stage.
				finish();
				
			}
			else
			{
				showMessage("\nTRANSACTION CANCELLED  MAX LIMIT EXCEEDED");
				
				terminalConfig.fail(134);
				
				// Finish the stage after a short delay.
				handler.postDelayed(createFinishRunnable(), 3000);
			
			}
						
		}
		else if (tagPath == tipRequest)
		{			
			addListener(response);
			
			// Confirm cancels the prompt timeout, and sendTipRequest then starts a new one for the
			// entry.
			if(tipOption == tipConfirmOption){
				
				// Cancel the tip entry timeout.
				cancelTimeout();
					
				// Set the status to waiting a tip amount.
				terminalConfig.fail(131);
				
				// The method proceeds to requests the tip input amount.
				sendTipRequest();
				
			}else if(tipOption == tipSkipOption){	
				// Show a stopping message.
				showMessage("\n     PLEASE WAIT");
	
				terminalConfig.fail(133);
			
				stopAndFinish();
			}
			
		}
		
		// Handle the cancel key press if it occurred.
		handleCancelKey(response);
		
	}
	
	@Override
	public void onTimeout ()
	{
		// Remove all the listeners that were initialised for this request.
		unregisterListeners();
		
		
		// Update the transaction configuration state. 			
		terminalConfig.fail(142);
			
		// Proceed with the timeout handling from the base class.		
		super.onTimeout();
	}
	
	
	
	
	protected TlvNode buildTipTlv(){
		
		// The AID text must be a decimal integer, or Integer.parseInt throws
		// NumberFormatException. It is encoded in 2 BCD bytes.
		final byte[] amountBytes = HexCodec.toBcdBytes(Integer.parseInt(terminalConfig.getAid()), 2);
		
		final TlvNode amount = new TlvNode(0x5F2A, amountBytes);
						
		return amount;
	}
	
	protected TlvNode buildAmountTlv(){
		
		// The getTimeoutMillis value is encoded in 6 BCD bytes.
		final byte[] amountBytes = HexCodec.toBcdBytes( terminalConfig.getTimeoutMillis() , 6);
		
		final TlvNode amount = new TlvNode(0x9F02, amountBytes);
						
		return amount;
	}
	
	/**
	 * Only index 1 returns the array, which is the field itself and not a copy. Any other index
	 * gives null.
	 */
	protected byte[] getAmountTag(final int index)
	{
		byte[] bytes = null;
		switch (index)
		{
			case 1:
				bytes = amountTag;
				break;
			default:
				break;
		}
		
		return bytes;
	}
	
	protected byte[] getTipTag(final int index)
	{
		byte[] bytes = null;
		switch (index)
		{
			case 1:
				bytes = tipTag;
				break;
			default:
				break;
		}
		
		return bytes;
	}
	
	protected byte[] getConfirmTag(final int index)
	{
		byte[] bytes = null;
		switch (index)
		{
			case 1:
				bytes = confirmTag;
				break;
			default:
				break;
		}
		
		return bytes;
	}
	
	
}

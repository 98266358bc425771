package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.P2peStatusCommand;
import com.torbetix.transaction.Transaction;
import com.torbetix.transaction.TransactionData;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;

import java.util.ArrayList;

/**
 * This stage reads a status flag from the reader and reports whether bit 0x04 of it is set.
 */
public class FlaggedResultStage extends BaseProcess
{
	/** The password check command. */
	private Frame command = null;
	
	/** The command interface. */
	private ResponseFilter flagCommand;

	private final int retryLimit = 4;
	/** The response listeners. */
	protected ArrayList<CompletionListener> items;
	
	/** The interface request. */
	private TagPath flagTlv;
	
	/** Whether the result is reported through the request data instead of the packet. */
	private boolean useBridge;
  

	/**
	 * Instantiates a new flagged result stage.
	 *
	 * @param connection the connection
	 * @param transaction the transaction
	 */
	public FlaggedResultStage (final Connection connection, final Transaction transaction  )
		{
			// Call into the base constructor.
			super(connection, transaction);
			
			// Initialise the necessary data in this class.
			init();
		}
	
	
	/**
	 * Instantiates a new flagged result stage.
	 *
	 * @param connection the connection
	 * @param data the transaction data
	 * @param bridge whether the result is reported through the transaction data
	 */
	public FlaggedResultStage (final Connection connection, final TransactionData data, final boolean bridge )
	{
		// Call into the base constructor.
		super(connection, data);
		
		// Switch the use bridge flag.
		useBridge = bridge;
		
		// Initialise the necessary data in this class.
		init();
	}

	/**
	 * This method is used to initialise data on this class.
	 */
	private void init ()
		{
			items = new ArrayList<CompletionListener>();
			
			flagTlv = new TagPath( 0xE1, 0xDFAE01);
			// This filter matches only E1/DFAE01.
			flagCommand = new ResponseFilter(this, flagTlv, true, true);			
		}
	
	
	/**
	 * With no channel nothing is sent, and only the timeout or a state change ends the stage.
	 */
	@Override
	public void start ()
	{			
		// Add the command result interface to the response dispatcher.
		ResponseDispatcher.getInstance().addListener(flagCommand);
		
		
		// Start the timeout.
		startTimeout(60000L);
		
		// Create the command.
		command = new P2peStatusCommand();
		
		// If a channel is available then send the command to the device.
		if(channel != null)
			{
				channel.sendFrame(command);
			}
	}

	/**
	 * The packet takes precedence. With no packet, the request is marked to notify status if a
	 * card is present and then fails with 149.
	 */
	@Override
	public void onStateChanged (final int state)
	{
		// If the connection is lost/disconnected then the request is pointless.
		if (channel != null
			&& channel.getState() == 0)
		{
		
			// Update the packet state. 
			if (packet != null)			
				packet.setState(143);
			else if (request != null){
				
				if(request.isCardPresent())
					request.setCancelFlag(true);
			
				request.fail(149);
				
			}
			
			// Remove the interface.
			ResponseDispatcher.getInstance().removeListener(flagCommand);
			
			// Cancel the timeout/handler.		
			cancelTimeout();
			cancelProcess();
			
		}
	}
	
	/**
	 * Adds the item.
	 *
	 * @param item the item to add.
	 */
	public void addItem (final CompletionListener item)
		{
			items.add(item);
		}
	
	/**
	 * Reads the flag from a valid response and reports it.
	 *
	 * @param response the response
	 */
	protected void addListener(final Response response)
	{
		// This expects E1/DFAE01 with at least one byte. Only bit 0x04 of the first byte counts:
		// 0x05 gives true and 0x03 gives false.
		final TlvNode flag = response.getParsedData().find(0xE1, 0xDFAE01);
		final byte[] data = flag.getData();
		
		final boolean isValid = ((data[0] & 0x04) == 0x04) ? true : false; 		
		
		// Report back to listeners.
		for (final CompletionListener listener : items)
			{
				// Listeners hear the result before it is stored.
				listener.onComplete(isValid);
			}			
		
		// In bridge mode the result goes to the request with result code 0. Otherwise the packet
		// is enabled or disabled and given status 0. The first constructor leaves useBridge false.
		if (useBridge){
			request.setDukptReady(isValid);
			request.setNotifyStatus(0);
		}		
		else{
			packet.setEnabled(isValid);		
			
			packet.setStatus(0);
		}
	}

	@Override
	public void onResponse (final Response response, final TagPath tagPath)
		{			
			
		
			// Remove the interfaces from the response dispatcher.
			ResponseDispatcher.getInstance().removeListener(flagCommand);
			
			// Cancel the timeout.
			cancelTimeout();
			
			// If the response is valid then process the data.
			if (response != null)
				{
					// Determine whether the response was valid or not.
					if (response.getValid())
						{			
							addListener(response);
							
						}
					else
						{											  
							// An invalid response sets result code 144 in bridge mode. Otherwise
							// the packet is disabled but still given status 0.
							if (useBridge)
								// Report the failure through the request data.
								request.setNotifyStatus(144);
							else{
								packet.setEnabled(false);
								
								packet.setStatus(0);
							}								
						}					
				}
			else
				{
					// Fail and timeout the packet as it is pointless to continue.
					packet.setStatus(2);						
				}
								
			// Handle the response.
			finish();				
		}

	/**
	 * The packet gets state 142 when present; otherwise the request fails with 142.
	 */
	@Override
	public void onTimeout ()
	{
		// Remove the interfaces from the response dispatcher.
		ResponseDispatcher.getInstance().removeListener(flagCommand);
		
		// Update the packet state. 
		if (packet != null)			
		packet.setState(142);	
		else if (request != null){		
			request.fail(142);
		}		
		
		// Proceed with the timeout handling from the base class.
		super.onTimeout();
	}	
}

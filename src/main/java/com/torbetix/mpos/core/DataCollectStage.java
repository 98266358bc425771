package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.ResetDeviceCommand;
import com.torbetix.transaction.Transaction;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;

import java.util.ArrayList;

/**
 * This class is responsible for gathering data from the reader.
 */
public class DataCollectStage extends BaseProcess
	{	
		/** The command interface. */
		protected ResponseFilter responseCommand;
		
		/**
		 * Listeners added through initialize are kept here in insertion order, and each one
		 * receives every tag and value this stage reports.
		 */
		protected ArrayList<ResponseListener> listeners2;
		protected TagPath request2;	
	
	/** The command to obtain the data. */
	private Frame frame = null;
	
	/**
	 * Instantiates a new data collect stage.
	 *
	 * @param connection the connection
	 * @param config the transaction data
	 */
	public DataCollectStage (final Connection connection, final Transaction config)
		{
			super(connection,config);
			
			init();
		}
	
	/**
	 * This method is used to initialise data on this class.
	 */
	private void init ()
		{
			listeners2 = new ArrayList<ResponseListener>();
			request2 = new TagPath(0xE1);
			// This filter matches responses under tag E1. It is built once and is added to or
			// removed from the dispatcher around each request.
			responseCommand = new ResponseFilter(this, request2, true, true);
		}
	
	/**
	 * The filter is registered and the timeout started before the frame is sent, so a reply that
	 * arrives straight after the send is not missed.
	 */
	@Override
	public void start ()
		{			
			// Add the command result interface to the response dispatcher.
			ResponseDispatcher.getInstance().addListener(responseCommand);
			
			// Start the timeout.
			startTimeout(60000L);
						
			// Send the necessary frame.
			frame = new ResetDeviceCommand((byte) 0);
			channel.sendFrame(frame);
		}
	
	/**
	 * Only a channel state of 0 triggers cleanup; the state argument is not read. The stage ends
	 * through cancelProcess, not finish.
	 */
	@Override
	public void onStateChanged (final int state)
	{
		// If the connection is lost/disconnected then the request is pointless.
		if (channel != null && channel.getState() == 0)
		{
			// Update the packet state. 
			if (packet != null)			
			packet.setState(143);
			
			// Remove the interface.
			ResponseDispatcher.getInstance().removeListener(responseCommand);
			
			// Cancel the timeout/handler.		
			cancelTimeout();
			cancelProcess();
		
		}
	}
	
	/**
	 * This only adds a listener. It can be called many times, and earlier listeners are kept.
	 */
	public void initialize(final ResponseListener listener)
		{
			listeners2.add(listener);
		}

	
	/**
	 * Handles a valid response and notifies the listeners of the received values.
	 *
	 * @param response the response
	 */
	protected void addListener(final Response response)
		{
		
			// Mark the request as successful.
			packet.setStatus(0);
		
			// This assumes the parsed response holds E1/9F1E. The bytes become text through the
			// platform default charset.
			final byte[] passwordBytes = response.getParsedData().find(0xE1, 0x9F1E).getData();
			
			// An absent or empty 9F1E value is not reported, but the E1/EF entries below are still
			// sent.
			if (passwordBytes != null && passwordBytes.length > 0)
				{
					for(final ResponseListener listener : listeners2)
						{
							listener.onResponse("9F1E", new String(passwordBytes));
						}
					
					
				}	
			
			// This runs after 9F1E has been reported, so listeners always see that value first.
			notifyTlvs(response.getParsedData(), new TagPath(0xE1, 0xEF));
			
		}
	
	/**
	 * The filter is removed and the timeout cancelled before anything else, so nothing more is
	 * handled for this request. Status is 0 for a valid response, 1 for an invalid one and 2 for
	 * null, and finish runs on every path.
	 */
	@Override
	public void onResponse( final Response response,
							final TagPath tagPath)
		{
			// Remove the interface from the response dispatcher.
			ResponseDispatcher.getInstance().removeListener(responseCommand);
			
			// Cancel the timeout.
			cancelTimeout();
			
			if (response != null)
				{
					// If the response is valid then proceed accordingly.
					if (response.getValid())
						{								
							// Send the received data to the listeners.
							addListener(response);		
						}
					else
						{
							// Fail the request if it was a failure response.
							packet.setStatus(1);
							
						}								
				}
			else
				{
					// Fail the request if it was a timeout.
					packet.setStatus(2);
				}		
			
			// Handle the response.
			finish();				

		}
	
	/**
	 * Notifies the listeners of every tag and value found under the given path.
	 *
	 * @param root the root node
	 * @param path the path of the nodes to report
	 */
	protected void notifyTlvs (final TlvNode root, final TagPath path )
		{
			// A null root or path reports nothing.
			if (root == null
					|| path == null)
				return;
		
			
			for (final TlvNode node  : root.findAll(path))
			{
				String tag = "";
				String value = "";
				
				// For each matched node, DF0D gives the tag name and DF7F gives the value.
				tag = node.find(0xDF0D).getText();
				value = node.find(0xDF7F).getText();
				
				// Non-empty raw DF7F bytes replace the text form and are decoded with the default
				// charset.
				final byte[] data_bytes = node.find(0xDF7F).getData();
				if(data_bytes != null && data_bytes.length > 0)
					value = new String(data_bytes);
				
				for (final ResponseListener listener : listeners2)
					{
						listener.onResponse(tag, value);
					}
		
			}
			
		
		}
	
	/**
	 * The filter is removed before the base handling so that a reply arriving after the timeout is
	 * not processed.
	 */
	@Override
	public void onTimeout ()
	{
		
		// If we have timed out then we should be able to remove the interfaces now
		// and proceed to stop other interfaces.
		ResponseDispatcher.getInstance().removeListener(responseCommand);
		
		// Update the packet state. 
		if (packet != null)			
		packet.setState(142);
		
		// Proceed with the timeout handling from the base class.
		super.onTimeout();
	}
	
}

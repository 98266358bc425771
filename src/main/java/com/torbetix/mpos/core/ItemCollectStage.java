package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.P2peImportCommand;
import com.torbetix.transaction.Transaction;
import com.torbetix.tlv.TagPath;

import java.util.ArrayList;

/**
 * This stage sends an import command to the reader and records the outcome.
 */
public class ItemCollectStage extends BaseProcess
	{
		/** The collector result. */
		private Frame collectorResult = null;
		
		/** The command interface. */
		private ResponseFilter collectorCommand;
		
		/** The list of collected items. */
		protected ArrayList<ProcessMarker> collectedItems;
		
		/**
		 * Instantiates a new item collect stage.
		 *
		 * @param connection the connection
		 * @param config the configuration
		 */
		public ItemCollectStage (final Connection connection, final Transaction config)
		{
			// Call into the initialisation method.
			super(connection, config);
			
			// Initialise this class with the appropriate data.
			init();
		}
		
		/**
		 * This method is used to initialise data on this class.
		 */
		private void init ()
		{
			// Initialise an array of collected items.
			collectedItems = new ArrayList<ProcessMarker>();
						
			// Initialise new objects for coordinating commands and their responses.
			collectorCommand = new ResponseFilter(this);					
		}
		
		/**
		 * This filter has no path. It is registered and the timeout started before the send. With
		 * no channel nothing is sent, and the stage waits for the timeout or a state change.
		 */
		@Override
		public void start ()
			{			
				// Add the command result interface to the response dispatcher.
				ResponseDispatcher.getInstance().addListener(collectorCommand);
								
				// Start the timeout.
				startTimeout(60000L);
				
				// Create the command.
				collectorResult = new P2peImportCommand();
				
				// If a channel is available then send the command to the device.
				if(channel != null)
					{
						channel.sendFrame(collectorResult);
					}
			}
		
		/**
		 * Only channel state 0 triggers cleanup. The packet gets state 143 and the stage ends
		 * through cancelProcess, not finish.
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
				
						// Remove the interface.
						ResponseDispatcher.getInstance().removeListener(
							collectorCommand);
						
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
		public void addItem (final ProcessMarker item)
			{
				// Items keep insertion order, and duplicates and nulls are accepted.
				collectedItems.add(item);
			}

		/**
		 * The filter is removed and the timeout cancelled first. Status is 0 for a valid response,
		 * 1 for an invalid one and 2 for null, and finish always runs.
		 */
		@Override
		public void onResponse (final Response response, final TagPath tagPath)
			{				
				// Remove the interfaces from the response dispatcher.
				ResponseDispatcher.getInstance().removeListener(collectorCommand);
				
				// Cancel the timeout.
				cancelTimeout();
				
				// Record the outcome of the response.
				if (response != null)
					{
						// Determine whether the response was valid or not.
						if (response.getValid())
							{
								packet.setStatus(0);
							}
						else
							{		
                packet.setStatus(1);								
							}							
					}
					else
					{
				  	// Finish and timeout the packet as it is pointless to continue.
						packet.setStatus(2);						
					}
				
				
				
				// Handle the response.
				finish();	
			}

		/**
		 * The filter is removed before the base handling so that a late reply is ignored. The
		 * packet gets state 142.
		 */
		@Override
		public void onTimeout ()
			{
				// Remove the interfaces from the response dispatcher.
				ResponseDispatcher.getInstance().removeListener(collectorCommand);
				
				// Update the packet state. 
				if (packet != null)			
				packet.setState(142);
				
				// Proceed with the timeout handling from the base class.
				super.onTimeout();
			}
	}

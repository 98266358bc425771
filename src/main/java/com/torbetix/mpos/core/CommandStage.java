package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.P2peInitialiseCommand;
import com.torbetix.transaction.Transaction;
import com.torbetix.tlv.TagPath;

/**
 * This stage sends an initialisation command to the reader and records the outcome.
 */
public class CommandStage extends BaseProcess
	{
	
		/** The status command. */
		protected Frame command = null;

		/** The command interface. */
		protected ResponseFilter commandInterface;
		
		/**
		 * The outcome and state of this stage are written to this Transaction.
		 */
		protected Transaction config;
		
		/**
		 * Instantiates a new command stage.
		 *
		 * @param connection the connection
		 * @param config the configuration
		 */
		public CommandStage (final Connection connection, final Transaction config)
		{
			// Call into the initialisation method.
			super(connection, config);
						
			// Initialise this class with the appropriate data.
			this.config = config;
			
			init();
		
			
		}
		
		/**
		 * This method is used to initialise data on this class.
		 */
		private void init ()
		{
			// Initialise new objects for coordinating commands and their responses.
			commandInterface = new ResponseFilter(this);					
		}
		
		/**
		 * The filter has no path. It is registered and the timeout started before the frame goes
		 * out, so an immediate reply is caught.
		 */
		@Override
		public void start ()
		{
			// Add the command result interface to the response dispatcher.
			ResponseDispatcher.getInstance().addListener(commandInterface);
			
		
			// Start the timeout.
			startTimeout(60000L);
			
			// Create the command.
			command = new P2peInitialiseCommand();
			
			// Send the command to the device.
			channel.sendFrame(command);					
			
		}
		
		/**
		 * Only channel state 0 triggers cleanup. config gets state 143 when present, and the stage
		 * ends through cancelProcess.
		 */
		@Override
		public void onStateChanged (final int state)
		{
			// If the connection is lost/disconnected then the request is pointless.
			if (channel != null
				&& channel.getState() == 0)
			{
				
				// Update the packet state. 
				if (config != null)			
					config.setState(143);
				
				// Remove the interface.
				ResponseDispatcher.getInstance().removeListener(commandInterface);
				
				// Cancel the timeout/handler.		
				cancelTimeout();
				cancelProcess();
				
			}
		}

		/**
		 * The filter is removed and the timeout cancelled first. Status is 0 for a valid response,
		 * 1 for an invalid one and 2 for null.
		 */
		@Override
		public void onResponse (final Response response, final TagPath tagPath)
		{				
			// Remove the interfaces from the response dispatcher.
			ResponseDispatcher.getInstance().removeListener(commandInterface);
			
			// Cancel the timeout.
			cancelTimeout();
			
			// Record the outcome of the response.
			if (response != null)
			{
				// Determine whether the response was valid or not.
				if (response.getValid())
				{
					config.setStatus(0);
					
				}
				else
				{
					config.setStatus(1);
		
				}							
			}
			else
			{
				 	// Finish and timeout the packet as it is pointless to continue.
					config.setStatus(2);
				
			}
					
			finish();
		}


		/**
		 * The filter is removed before the base handling. config gets state 142 when present.
		 */
		@Override
		public void onTimeout ()
		{
			
			// Remove the interfaces from the response dispatcher.
			ResponseDispatcher.getInstance().removeListener(commandInterface);
			
			// Update the packet state. 
			if (config != null)			
			config.setState(142);
				
			// Proceed with the timeout handling from the base class.
			super.onTimeout();
		}
	}

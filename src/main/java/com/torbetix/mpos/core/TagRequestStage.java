package com.torbetix.mpos.core;

import com.torbetix.HexCodec;
import com.torbetix.core.Connection;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.SelectFileCommand;
import com.torbetix.transaction.Transaction;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;

/**
 * This stage selects a file on the reader and records its length.
 */
public class TagRequestStage extends BaseProcess
	{	
		/** Repetitive value and key. */
		private String textValue = "";
		/**
		 * This record number comes either from the Transaction type or from the caller.
		 */
		private byte flagValue;
		
		/** Tag used to request data from a device. */
		private TagPath requestTlv;
		
		/** The field command sent to the pin pad. */
		private SelectFileCommand command = null;
		
		/** The command interface. */
		private ResponseFilter commandInterface;
		
		/**
		 * Instantiates a new tag request stage.
		 *
		 * @param connection the connection
		 * @param data the data
		 */
		public TagRequestStage (final Connection connection, final Transaction data )
		{
			// Call into the initialisation method.
			super(connection, data);
			
			// The file name comes from getReference and the record number from getType.
			textValue = data.getReference();
			flagValue = data.getType();
						
			// Initialise this class with the appropriate data.
			init();
		
			
		}
		
		/**
		 * Instantiates a new tag request stage.
		 *
		 * @param connection the connection
		 * @param data the data
		 * @param valueChars the value chars 
		 * @param flags the flags 
		 */
		public TagRequestStage (final Connection connection, final Transaction data, final String valueChars, final byte flags)
		{
			// Call into the initialisation method.
			super(connection, data);
			
			textValue = valueChars;
			flagValue = flags;
						
			// Initialise this class with the appropriate data.
			init();
		}		
		
		/**
		 * This method is used to initialise data on this class.
		 */
		private void init ()
		{
			
			// Initialise new objects for coordinating commands and their responses.
			requestTlv = new TagPath(0x6F);
			// This filter matches responses under tag 6F.
			commandInterface = new ResponseFilter(this,requestTlv,true,true);		
		}	
		
		@Override
		public void start ()
		{		
			
			// Add the command result interface to the response dispatcher.
			ResponseDispatcher.getInstance().addListener(commandInterface);
			
			// Start the timeout.
			startTimeout(60000L);	
			
			// Create the command.
			command = new SelectFileCommand();
						
			// Set up the command with the file name and the flags.
			command.setFileName(textValue);
			command.setRecordNumber(flagValue);
			
			// Send the command to the device.						
			channel.sendFrame(command);		
			
		}
	
		/**
		 * A response is accepted only when it is valid and tagPath is the same instance as
		 * requestTlv. Otherwise status is 1, and a null response gives 2.
		 */
		@Override
		public void onResponse( final Response response,
								final TagPath tagPath)
		{
			// Remove the interfaces from the response dispatcher.
			ResponseDispatcher.getInstance().removeListener(commandInterface);
			
			// Cancel the timeout.
			cancelTimeout();
			
			// If the response is valid then process the data.
			if (response != null)
			{
				// Determine whether the response was valid and for the requested tag.
				if (response.getValid() && tagPath == requestTlv)
				{
					packet.setStatus(0);
					
					// This assumes 6F is present. The bytes of tag 81 under it become an integer
					// that is stored as the max length.
					final TlvNode node = response.getParsedData().find(0x6F);
					
					// Extract the length of the file that has been selected.
					final byte[] length_bytes = TlvNode.findBytes(node, 0x81);
					
					final int bytes_to_1_dp = HexCodec.bytesToInt(length_bytes);		
					
					// Save the maximum length.
					packet.setMaxLength(bytes_to_1_dp);						
					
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
					
			finish();
		}
			
		/**
		 * Only channel state 0 triggers cleanup. The packet gets 143; with no packet, the request
		 * fails with 143.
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
					
						request.fail(143);
					
					}
				// Remove the interface.
				ResponseDispatcher.getInstance().removeListener(
					commandInterface);
				
				// Cancel the timeout/handler.		
				cancelTimeout();
				cancelProcess();
				
			}
			
		}

		/**
		 * The filter is removed before the base handling. The packet gets state 142 when present.
		 */
		@Override
		public void onTimeout ()
		{
			
			// Remove the interfaces from the response dispatcher.
			ResponseDispatcher.getInstance().removeListener(commandInterface);
			
			// Update the packet state. 
			if (packet != null)			
				packet.setState(142);
				
			// Proceed with the timeout handling from the base class.
			super.onTimeout();
		}
	
}

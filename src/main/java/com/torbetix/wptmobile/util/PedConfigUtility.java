package com.torbetix.wptmobile.util;

import android.content.res.AssetManager;

import com.torbetix.transaction.Transaction.PciStandard;
import com.torbetix.transaction.TransactionData;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Shared through getInstance. The log field starts null, and each method that logs assigns it
 * first.
 */
public class PedConfigUtility 
{
	public static PedConfigUtility instance = null;
	private Logger log = null;
	private String pedSleepTimeout=null;


	public static PedConfigUtility getInstance()
	{
		if(!(instance instanceof PedConfigUtility))
		{
			instance = new PedConfigUtility();
		}

		return instance;
	}

	/**
	 * Returns true if the update is required between the versions else
	 * false
	 * @param cfgVersion the version to compare with
	 * @param currentVersion the current device version
	 * @return true if cfgVersion is higher than currentVersion
	 */
	private boolean isUpdateRequired(String cfgVersion, String currentVersion)
	{
		boolean versionCheck = true;

		log = LogConfigurator.getLogger("MiuraUtils=>");
		log.info("ENTERING => isUpdateRequired");
		
		// Splits at the first '.' and compares both parts as integers, so cfg 7.15 against current
		// 7.9 needs an update because 15 > 9. A version without '.', or with a further '.', makes
		// substring or parseInt throw.
		String current_pre_deci = currentVersion.substring(0,currentVersion.indexOf('.'));
		String current_post_deci = currentVersion.substring(currentVersion.indexOf('.')+1, currentVersion.length());
		
		String cfg_pre_deci = cfgVersion.substring(0,cfgVersion.indexOf('.'));
		String cfg_post_deci = cfgVersion.substring(cfgVersion.indexOf('.')+1, cfgVersion.length());
		
		if(Integer.parseInt(cfg_pre_deci) > Integer.parseInt(current_pre_deci))
		{
			log.debug("Update required with pre decimal value.");
			
			versionCheck = true;
		}
		else if(Integer.parseInt(cfg_pre_deci) == Integer.parseInt(current_pre_deci))
		{
			log.debug("comparing post decimal values");
			
			if(Integer.parseInt(cfg_post_deci) > Integer.parseInt(current_post_deci))
			{
				log.debug("Update required with post decimal value.");
				
				versionCheck = true;
			}
			else
			{
				log.debug("No update required.");
				
				versionCheck = false;
			}
		}
		else
		{
			log.debug("No update required.");
			
			versionCheck = false;
		}

		return versionCheck;
	}
	/**
	 * Reads the MPI-Dynamic config file and updates idle_sleep 
	 * value with value value that is set in app.
	 * @param valueToUpdate idle_sleep value to write
	 * @param inputStream InputStream to read from Asset Manager
	 * @return byte[] containing all the updated fields.
	 * @throws IOException 
	 */
	private byte[] updateMpiDynamicCfg(long valueToUpdate,InputStream inputStream) throws IOException
	{
		BufferedReader reader = null;
		byte[] fileBytes = null;
		log = LogConfigurator.getLogger("MiuraUtils=>");
		log.info("ENTERING => updateMPIDynamicCFG");
		
		// A null stream returns null.
		if(!CommonUtils.isNull(inputStream))
		{
			log.info("StoredPEDTimeOutValue :: "+ valueToUpdate);  

			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8")); 

			String line = "", tempString = "";
			int count = 0;
			// With 300 the replacement line reads idle_sleep = 300.
			String getFinalString = "idle_sleep".concat(" = ").concat(valueToUpdate+""); 
			while ((line = reader.readLine()) != null) 
			{   
				// Every line containing idle_sleep is replaced whole by the new setting, indented
				// with a tab. The first line without idle_sleep is dropped, and the result starts
				// with a newline.
				if(line.contains("idle_sleep"))
					tempString += "\n\t"+line.replace(line, getFinalString);
				else if(count==0)
				{
					count++;
					continue;
				}
				else
					tempString += "\n"+line;
			}

			// getBytes uses the platform default charset, which is UTF-8 on Android.
			fileBytes = tempString.getBytes();
		}
		if(!CommonUtils.isNull(reader))
		{
			// Closing the reader also closes the asset stream.
			reader.close();
		}
		return fileBytes;
	}

	private String extractServiceCode(String cardSaltData)
	{
		String serviceCode = "";
		if(!CommonUtils.isBlank(cardSaltData))
		{
			int equalsPosition = cardSaltData.indexOf('=');				
			// In track 2 layout, '=' is followed by four expiry digits and then the three-digit
			// service code, so ...=2512201... yields 201. At least seven characters must follow
			// '=', or substring throws.
			serviceCode = cardSaltData.substring(equalsPosition+5, equalsPosition+8);
		}
		
		return serviceCode;
	}
	
	public void setPedSleepTimeout(String pedTimeout)
	{
		this.pedSleepTimeout=pedTimeout;
	}	

	/**
	 * Valid values for EMV smart cards service code are 2,6,2xx or 6xx.
	 * Checks for the service code in the card salt and if if it is 2,6,2xx or 6xx then it will be 
	 * treated as EMV Smartcard else not.
	 * @param mposRequest request holding the card data
	 * @return true if the service code starts with 2 or 6
	 */
	public boolean isEmvCard(TransactionData mposRequest)
	{
		log = LogConfigurator.getLogger("MiuraUtils=>");
		log.info("ENTERING => isEMVCard");

		boolean validServiceCode = false;
		String SerCode = null;
		if(!CommonUtils.isBlank(mposRequest.getCardSalt()) || !CommonUtils.isBlank(mposRequest.getInvoiceNo()))
		{
			// Card salt takes precedence over the invoice number. Whichever is used is decoded
			// before the service code is read.
			if(!CommonUtils.isBlank(mposRequest.getCardSalt()))
				SerCode = mposRequest.getCardSalt();
			else if(!CommonUtils.isBlank(mposRequest.getInvoiceNo()))
				SerCode = mposRequest.getInvoiceNo();
			
			SerCode = AssetReader.decode(SerCode);

			/** 
			 * if the card salt data exists
			 * extract service code;
			 * check validity of it. 
			 * **/
			SerCode =  extractServiceCode(SerCode);

			if(!CommonUtils.isBlank(SerCode))
			{
				// Only the first digit is checked, so 201 and 620 both count as EMV.
				if(SerCode.substring(0, 1).equals("2") || SerCode.substring(0, 1).equals("6"))
				{
					validServiceCode = true;
				}
				else
				{
					log.debug("Service code is neither 2 nor 6.");
				}
			}
			else
			{
				validServiceCode=false;
				log.debug("Service code is null in checkServiceCode method.");
			}
		}

		log.info("EXITING => isEMVCard");

		return validServiceCode;
	}

	/**
	 * Returns if the update is required for mpi-Dynamic.cfg else
	 * false
	 *  
	 * @param devVersion device version
	 * @param pciStandard PCI standard of the device
	 * @return true if the device version is below 7.15
	 */
	public boolean isUpdateRequiredFrom715(String devVersion, PciStandard pciStandard)
	{
		boolean updateRequired = true;

		// PCI_5 devices never need the update, whatever the version.
		if(pciStandard == PciStandard.PCI_5)
		{
			updateRequired = false;
		}
		else
		{
			// Dashes become dots, so 7-12 compares as 7.12. A blank version leaves the result
			// true.
			devVersion = devVersion.replace('-', '.');
			if(!CommonUtils.isBlank(devVersion))
				updateRequired = isUpdateRequired("7.15", devVersion);
		}

		return updateRequired;
	}

	public String getPedSleepTimeout()
	{
		return this.pedSleepTimeout;
	}

	/**
	 * Returns if the update is required for mpi-Dynamic.cfg, if it does return  true
	 * else false.
	 *  
	 * @param devVersion device version
	 * @param pciStandard PCI standard of the device
	 * @return true if the device version is below 1.53
	 */
	public boolean isUpdateRequiredFrom153(String devVersion, PciStandard pciStandard)
	{
		boolean updateRequired = true;

		if(pciStandard == PciStandard.PCI_5)
		{
			updateRequired = false;
		}					
		else
		{
			// Same rules as isUpdateRequiredFrom715, against 1.53.
			devVersion = devVersion.replace('-', '.');
			if(!CommonUtils.isBlank(devVersion))
				updateRequired = isUpdateRequired("1.53", devVersion);
		}

		return updateRequired;
	}
	public byte[] getImageByteArray(String imageName)
	{
		log = LogConfigurator.getLogger("MiuraUtils=>");
		log.info("ENTERING => getImageByteArray");
		
		AssetManager assets = ContextManager.getContext().getAssets();
		byte[] buffer = null;
		InputStream inputStream = null;

		/** Get the input stream from asset manager **/
		try
		{
			// An open failure is only logged and leaves the stream null. FileNotFoundException
			// must be caught before Exception, its superclass.
			inputStream = assets.open(imageName);
		}
		catch (FileNotFoundException fnfex) 
		{
			log.error("FileNotFoundException ::"+fnfex);
		} 
		catch (Exception ex) 
		{
			log.error("Exception ::"+ex);
		}
		
		// The name is matched against mpi-dynamic.cfg ignoring case, so MPI-Dynamic.cfg takes this
		// branch.
		if(CommonUtils.isBlank(imageName)== false && CommonUtils.equalsIgnoreCaseTrimmed(imageName,"MPI-Dynamic.cfg".toLowerCase(Locale.US)))
		{
			/** MPI-Dynamic.cfg gets its idle_sleep value updated here **/
			byte[] fileBytes=null;
			
			log.info("Going to read Updated MPIDynamic.cfg file:");  
			String storedPedTimOutValue = getPedSleepTimeout();
			// A timeout set on this object wins over the terminal's stored value.
			if(CommonUtils.isBlank(storedPedTimOutValue))
			{
				storedPedTimOutValue = TerminalManager.getInstance().getSleepTimeout();
				log.info("Going to take PED Sleep TimeOut from stored Value:");  
			}
			else
			{
				log.info("Going to take PED Sleep TimeOut from Configuration SettingsScreen  Value:");			
			}
				
			try
			{
				// Only I/O failures are caught here, so the timeout must parse as a long.
				fileBytes = updateMpiDynamicCfg(Long.parseLong(storedPedTimOutValue),inputStream);	
				buffer=fileBytes;	
			}
			catch(FileNotFoundException fnfexe)
			{
				log.error("FileNotFoundException :: "+fnfexe);
			}
			catch(IOException ioex)
			{
				log.error("IOException :: "+ioex);
			}
			// Cleared after the config read, so an override applies to one read only.
			setPedSleepTimeout(null);
		}
		else
		{
			/** Else Incase of Bitmaps extract them here **/
			ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			int bytesRead = -1;
			try
			{
				// Copies 1 KB at a time. A read error keeps the bytes gathered so far.
				while((bytesRead = inputStream.read(byteBuffer)) != -1)
				{
					byteArrayStream.write(byteBuffer, 0, bytesRead);
				}
			}
			catch(IOException ioex)
			{		}

			buffer = byteArrayStream.toByteArray();
		}

		log.info("EXITING => getImageByteArray");
		
		return buffer;
	}
}

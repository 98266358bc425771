/*
 * Lists paired Bluetooth devices in a spinner and prints the receipt images held in the static
 * receiptPages on the one the user picks. A caller stores the pages with setReceiptData before
 * this screen runs. The print button copies the chosen device's name and address, shows a progress
 * dialog and runs printReceipt in an ExecutableTask. That method picks a path by the device name.
 * For the two MW model names, every image is stacked into one bitmap and sent through the Printer
 * SDK; for names containing SPP, each page goes image by image through BixolonPrinter. Every
 * outcome reaches finishWithResult, which clears receiptPages, sets the result and closes the
 * screen.
 */
package com.torbetix.wptmobile.screens;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.BixolonPrinter;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class BluetoothPrinter extends BaseActivity {

	/**
	 * Outer list is pages, inner list is encoded images for that page. Static, so it holds
	 * whatever setReceiptData last stored until finishWithResult sets it to null; each print needs
	 * a fresh setReceiptData call.
	 */
	private static ArrayList<ArrayList<byte[]>> receiptPages = null;
	

	/**
	 * Y position for the next decoded image on the receipt canvas. It is static, so
	 * buildReceiptBitmap resets it before each build.
	 */
	private static int drawOffsetY = 0;
	/**
	 * Passed with the enable-Bluetooth intent and matched in onActivityResult to rebuild the
	 * device list.
	 */
	private final int enableRequestCode = 2;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * deviceNames and deviceAddresses are parallel: index i in both is one paired device, shown at
	 * spinner position i + 1 because position 0 is a placeholder.
	 */
	private Vector<String> deviceNames = null;
	private Vector<String> deviceAddresses = null;
	private String[] spinnerItems = null;
	/**
	 * Starts from the stored configuration in setupToolbar and is replaced by the chosen device
	 * name on print; its text picks the print path and the spinner preselection.
	 */
	private String printerName = "";
	private String printerAddress = "";
	private Logger logger = null;
	private Spinner printerSpinner = null;
	private Button printButton = null;
	private TextView messageText = null;
	private TextView warningText = null;
	private PrinterInfo printerInfo = null;
	private BixolonPrinter printerHelper = null;
	
	/**
	 * These strings are matched as substrings of printerName: the two model names select the
	 * Printer SDK path, SPP the BixolonPrinter path.
	 */
	private final String printerModel140 = "MW-140BT";
	private final String printerModel145 = "MW-145BT";
	private final String sppProtocol = "SPP";

	private Bitmap receiptBitmap = null;
	/**
	 * Shared by every decode in this class; inMutable is set to true in setupListeners and again
	 * in printOnBixolon.
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	/**
	 * Decodes each image, draws it at the left edge at drawOffsetY, then adds its height, so
	 * images stack downwards and later calls continue below earlier ones. Example: heights 200 and
	 * 150 are drawn at y 0 and y 200, leaving the offset at 350. It returns the shared
	 * receiptBitmap, not a new one; anything drawn below row 850 lies outside that bitmap and does
	 * not appear.
	 */
	private Bitmap drawReceiptPages(ArrayList<byte[]> pageData, Canvas pageCanvas, Paint pagePaint) {

		for (int i = 0; i < pageData.size(); i++) {
			Bitmap localBitmap = BitmapFactory.decodeByteArray(pageData.get(i), 0, pageData.get(i).length, decodeOptions);
			pageCanvas.drawBitmap(localBitmap, 0.0F, drawOffsetY, pagePaint);
			drawOffsetY = drawOffsetY + localBitmap.getHeight();
		}
		return receiptBitmap;
	}

	/**
	 * Clears the receipt data and finishes the screen with the given result code.
	 * 
	 */
	private void finishWithResult(int result) {

		// Dropping the static pages stops a later print from reusing this receipt.
		receiptPages = null;
		setResult(result);
		dismissProgressDialog();
		BluetoothPrinter.this.finish();
	}

	// Bluetooth
	private void printBitmap(Bitmap bitmap_print) {

		// Sends one bitmap through the Printer SDK when printerName contains either model string.
		// The outcome comes from the printer status read after printing, and every success or
		// failure is reported through finishWithResult.
		if (!CommonUtils.isNull(bitmap_print)) {
			Printer printObj = new Printer();
			printerInfo = new PrinterInfo();
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			printObj.setBluetooth(mBluetoothAdapter);
			// Discovery is stopped before the SDK opens its connection, since an active scan slows
			// Bluetooth connections.
			mBluetoothAdapter.cancelDiscovery();
			try {
				if (!CommonUtils.isBlank(printerName)
						&& (printerName.trim().contains(printerModel140) || printerName
								.trim().contains(printerModel145))) {

							// Starts from the SDK's current settings and overrides model, paper,
							// orientation, alignment and copies; both model names are configured
							// as MW_140BT.
							printerInfo = printObj.getPrinterInfo();
							printerInfo.printerModel = PrinterInfo.Model.MW_140BT; // MW-140
							printerInfo.paperSize = PrinterInfo.PaperSize.A7;
							printerInfo.orientation = PrinterInfo.Orientation.PORTRAIT;
							printerInfo.align = PrinterInfo.Align.LEFT;
							printerInfo.numberOfCopies = 1;
							printObj.setPrinterInfo(printerInfo);
							printObj.startCommunication();
							PrinterStatus printerStatusInstance = new PrinterStatus();
							Thread.sleep(1000);
							printerStatusInstance = printObj.printImage(bitmap_print);
							// This overwrites the value returned by printImage, so success is
							// judged from the status read after the print.
							printerStatusInstance = printObj.getPrinterStatus();
							Thread.sleep(1000);
							printObj.endCommunication();

							// Success is decided by the error code's text containing ERROR_NONE;
							// any other code finishes with RESULT_CANCELED.
							if (printerStatusInstance.errorCode.toString()
									.contains("ERROR_NONE")) {
								finishWithResult(Activity.RESULT_OK);
							} else {
								finishWithResult(Activity.RESULT_CANCELED);
							}
				}
			} catch (Exception e) {
				// Any failure here, including an interrupted sleep, finishes with RESULT_CANCELED.
				finishWithResult(Activity.RESULT_CANCELED);
			}

		} else {
			logger.error("bitmap is null in print(Bitmap) method:");
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	
	/**
	 * Keeps a reference to the caller's list in the static field; it must be set before the print
	 * button is pressed, otherwise printReceipt finishes with RESULT_CANCELED.
	 */
	public static void setReceiptData(
			ArrayList<ArrayList<byte[]>> receiptarray) {
		BluetoothPrinter.receiptPages = receiptarray;
	}

	/**
	 * Prints one page image by image: each image is decoded as mutable, the helper is created if
	 * missing, the device is connected by address, and printImage runs only when connect returns
	 * 0. It returns the last value printImage gave, or 100 when no print ran or the last image
	 * threw; callers treat any non-zero value as failure.
	 */
	private int printOnBixolon(ArrayList<byte[]> receiptdata) {
		Bitmap printbitmap = null;
		int printResult2 = 100;
		for (int i = 0; i < receiptdata.size(); i++) {
			decodeOptions.inMutable=true;
			printbitmap = BitmapFactory.decodeByteArray(receiptdata.get(i), 0,receiptdata.get(i).length, decodeOptions);
			if (CommonUtils.isNull(printerHelper)) {
				printerHelper = new BixolonPrinter(this);
			}
			try {

				if ((printerHelper.connect(printerAddress)) == 0) {
					printResult2 = printerHelper.printImage(printbitmap, -2,
							1, 0);
				}

			} catch (Exception e) {
				// Dropping the helper makes the next image or feedPaper create a fresh
				// BixolonPrinter.
				printerHelper = null;
				logger.debug("Exception in printOnBixolon() :: " + e);
				printResult2 = 100;
			}

		}
		return printResult2;
	}

	
	private void showPermissionDeniedDialog() {
		// With no adapter a toast is shown; with Bluetooth off the system enable dialog is started
		// and onActivityResult rebuilds the list; otherwise the paired list is loaded now.
		logger.info("ENTERING=> processBTAdapter()");

		if (CommonUtils.isNull(bluetoothAdapter)) {
			Toast.makeText(this, getString(R.string.message_constant_mobileevt_bluetooth_not_available), Toast.LENGTH_SHORT).show();
		} else {
			if (!bluetoothAdapter.isEnabled()) {
				Intent bluetoothEnableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(bluetoothEnableIntent, enableRequestCode);
			} else {
				loadPairedDevices();
			}
		}
		logger.info("EXITING=> processBTAdapter()");
	}

	
		

	/**
	 * The method to load paired Bluetooth devices in the spinner and stores.
	 * addresses and names in the separate lists.
	 * 
	 */
	private void loadPairedDevices() {
		// Appends to deviceNames and deviceAddresses without clearing them, so onResume and
		// onActivityResult clear both first to avoid duplicate entries.
		logger.info("ENTERING=> getPairedDeviceList()");
		// Get paired devices
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice pairedDevice : pairedDevices) {

				String filterName = null;
				// filterName is only set for non-blank names; the blank check below runs first, so
				// a null filterName is never read.
				if (!CommonUtils.isBlank(pairedDevice.getName()))
					filterName = pairedDevice.getName().toString().toUpperCase();

				// Devices with blank names are skipped. Upper-cased names containing the ZINC,
				// TORBETIX or MIURA strings are left out, so those strings must be upper case to
				// match.
				if (!CommonUtils.isBlank(pairedDevice.getName()) && !filterName.trim().contains(getString(R.string.ZINC)) && !filterName.trim().contains(getString(R.string.TORBETIX)) && !filterName.trim().contains(getString(R.string.MIURA))) {
				
					deviceNames.add(pairedDevice.getName().toString());
					deviceAddresses.add(pairedDevice.getAddress());
				}
			}
		}

		// Example: paired printers "A" and "B" give the items placeholder, "A", "B", so spinner
		// position 2 is vector index 1.
		spinnerItems = new String[deviceNames.size() + 1];
		spinnerItems[0] = getString(R.string.no_printer_text);
		for (int i = 0; i < deviceNames.size(); i++) {
			spinnerItems[i + 1] = deviceNames.get(i);
		}
		// With no bonded devices the array holds just the "no device found" text. The print click
		// then fails the placeholder comparison but finds deviceAddresses empty and shows a toast.
		if (!CommonUtils.isNull(pairedDevices) && pairedDevices.size() <= 0) {
			spinnerItems = new String[1];
			spinnerItems[0] = getString(R.string.message_constant_mobileevt_no_device_found);
		}
		
		// Both views use the asset font, and position 0 takes the hint colour; the drop-down view
		// also gives every other row the primary text colour.
		ArrayAdapter<CharSequence> spinnerItemAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner,spinnerItems) {
			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
		        Typeface font = Typeface.createFromAsset(getAssets(), "FoundersGrotesk-Regular.otf");
		        ((TextView) view).setTypeface(font);
		        if (position == 0) {
		            ((TextView) view).setTextColor(getResources().getColor(R.color.wp_text_hint));
		        } else {
		            ((TextView) view).setTextColor(getResources().getColor(R.color.wp_text_primary));
		        }
		        return view;
		    }
			@Override
		    public View getView(int position, View convertView,ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
		        Typeface font = Typeface.createFromAsset(getAssets(), "FoundersGrotesk-Regular.otf");
		        ((TextView) view).setTypeface(font);
		        if (position == 0) {
		            ((TextView) view).setTextColor(getResources().getColor(R.color.wp_text_hint));
		        } 
		        return view;
		    }
		
			};
		
		spinnerItemAdapter.setDropDownViewResource(R.layout.spinner);
		printerSpinner.setAdapter(spinnerItemAdapter);

		// Preselects the device matching the configured or last used printerName, ignoring case
		// and surrounding spaces; with no match the selection stays where setAdapter left it.
		for (int i = 0; i < spinnerItems.length; i++) {
			if (CommonUtils.equalsIgnoreCaseTrimmed(spinnerItems[i], printerName)) {
				printerSpinner.setSelection(i);
				break;
			}
		}

		logger.info("EXITING=> getPairedDeviceList()");
	}

	/**
	 * Runs inside the background task started by the print button. The branch is chosen by
	 * printerName, and every branch, including an exception, ends in finishWithResult.
	 */
	private void printReceipt() {
		logger.info("ENTERING=> print()");
		try {
			if (!CommonUtils.isBlank(printerName)) {
				
				if (printerName.trim().contains(printerModel140) || printerName.trim().contains(printerModel145)) 
					{
						if (!CommonUtils.isNull(receiptPages) && receiptPages.size() > 0) {

							// The SDK path sends every page at once, merged into a single bitmap.
							Bitmap finalBitmap=buildReceiptBitmap(receiptPages);
							if (!CommonUtils.isNull(finalBitmap)) {
								printBitmap(finalBitmap);
							} else {
								logger.debug("finalBitmap is null");
								finishWithResult(Activity.RESULT_CANCELED);
							}
						} else {
							finishWithResult(Activity.RESULT_CANCELED);
						}

					} else {
						if (printerName.trim().contains(sppProtocol)) 
						{
							if (!CommonUtils.isNull(receiptPages)&& receiptPages.size() > 0) {
								
								logger.debug("receiptData.size() :: " + receiptPages.size());

								int iResult2 = 100;
								// Pages print in order and the loop stops at the first non-zero
								// result. Example: with three pages, if page 2 returns 100, page 3
								// is never sent and the screen finishes with RESULT_CANCELED.
								for (int i = 0; i < receiptPages.size(); i++) {
									iResult2 = printOnBixolon(receiptPages.get(i));
									if (iResult2 != 0)
										break;
								}
								// Paper is fed only when every page printed.
								if(iResult2 == 0)
									feedPaper();
								// The connection is closed whether printing succeeded or failed.
								if (!CommonUtils.isNull(printerHelper)) {
									printerHelper.disconnect();
								}
								if (iResult2 == 0) {
									finishWithResult(Activity.RESULT_OK);
								} else {
									finishWithResult(Activity.RESULT_CANCELED);
								}

							} else {
								finishWithResult(Activity.RESULT_CANCELED);
							}
						} else {
							finishWithResult(Activity.RESULT_CANCELED);
						}
				}
			} else {
				finishWithResult(Activity.RESULT_CANCELED);
			}
		} catch (Exception e) {
			logger.error("Exception in print() :: " + e);
			finishWithResult(Activity.RESULT_CANCELED);
		}

		logger.info("EXITING=> print()");
	}
	/**
	 * Connects again, creating the helper if needed, and writes two newline bytes to advance the
	 * paper; if connect is not 0 nothing is written and the caller still reports RESULT_OK.
	 */
	private void feedPaper(){
		if(CommonUtils.isNull(printerHelper))
			printerHelper=new BixolonPrinter(this);
		if(printerHelper.connect(printerAddress)==0)
			printerHelper.write3("\n\n".getBytes());
	}

	
	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.bluetooth_printer);

	}
	/**
	 * Builds the SDK receipt on a white 576 by 850 ARGB_8888 canvas, drawing each page's images
	 * below the previous ones; the result is also kept in receiptBitmap.
	 */
	public Bitmap buildReceiptBitmap(ArrayList<ArrayList<byte[]>> receiptData)
	{	
		Paint receiptpaint = new Paint();
		receiptpaint.setTextSize(30.0F);
		receiptpaint.setColor(-16777216);
		receiptpaint.setTextAlign(Paint.Align.LEFT);
		receiptBitmap = Bitmap.createBitmap(576,
				850, Bitmap.Config.ARGB_8888);
		Canvas receiptCanvas = new Canvas(receiptBitmap);
		receiptCanvas.drawColor(Color.WHITE);

		int totalPages = receiptData.size();
		// The offset is static and still holds the previous build's height, so it must return to
		// the top here.
		drawOffsetY = 0;
		
		for (int i = 0; i < totalPages; i++) {
			drawReceiptPages(receiptData.get(i), receiptCanvas,receiptpaint);
		}
		return receiptBitmap;
	}
		
	@Override
	void setupListeners() {
		// Most other methods log through this logger, so this setup must run before them.
		logger = LogConfigurator.getLogger("BluetoothPrinter=>");
		logger.info("ENTERING=> init()");
		ContextManager.activities.add(this);
		ContextManager.setContext(this);
		
		// Adding bluetooth adapter to process bluetooth devices
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		deviceNames = new Vector<String>();
		deviceAddresses = new Vector<String>();
		decodeOptions.inMutable=true;
		printerHelper = null;

		logger.info("EXITING => init()");
	}
	
	public void back(View v) {
		// Result code 99 differs from both RESULT_OK (-1) and RESULT_CANCELED (0); onBackPressed
		// returns the same code.
		finishWithResult(99);
	}

	@Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.VISIBLE);
		textLabel.setText(R.string.heading_printer_options);
	}
	
	@Override
	void setupToolbar() {
		logger.info("ENTERING=> createUI()");
		// A non-blank value from getLanguage on the stored configuration becomes the initial
		// printerName used for spinner preselection.
		MerchantSettings printerConfig = (MerchantSettings) (new PrefsStore().getConfiguration(MerchantSettings.class));
		if (!CommonUtils.isNull(printerConfig)
				&& !CommonUtils.isBlank(printerConfig.getLanguage())) {
			printerName = printerConfig.getLanguage().toString();
		}
		
		// loadPairedDevices and setupBehavior use these views, so they must be found first.
		printerSpinner = (Spinner) findViewById(R.id.bt_printer_list);
		printButton = (Button) findViewById(R.id.btn_bt_print);
		messageText = (TextView) findViewById(R.id.tv_bt_print_msg);
		warningText = (TextView) findViewById(R.id.warning_msg_bt_printer);
		
		logger.info("EXITING=> createUI()");

		
	}
	

	@Override
	void setupLayout() {
		logger.info("ENTERING=> applyCustomFonts()");		
		applyRegularFontToViews(toViewArray(messageText, warningText));
		logger.info("EXITING=> applyCustomFonts()");
	}

	@Override
	void setupBehavior() {
		logger.info("ENTERING=> viewEventHandling()");
		
		printerSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				printerSpinner.setBackgroundResource(R.drawable.input_dropdown_focus);
				// Returning false leaves the touch to the spinner, so it still opens after the
				// background changes.
				return false;
			}

		});
		
		printerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Position 0 is the placeholder or the no-device text, so printing is disabled
				// there and enabled for any real device.
				if (pos == 0
						&& printerSpinner.getSelectedItemPosition() == 0
						&& printerSpinner.getSelectedItemPosition() == 0) {
					printButton.setEnabled(false);
					printButton.setTextColor(getResources().getColor(
							R.color.wp_btn_text_disable));
					printButton
							.setBackgroundResource(R.drawable.btn_primary_disabled);

				} else {
					printButton.setEnabled(true);
					printButton.setTextColor(getResources().getColor(
							R.color.wp_btn_text));
					printButton
							.setBackgroundResource(R.drawable.btn_nine_primary);

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// If Bluetooth was switched off after the list loaded, enabling is requested and
				// this tap prints nothing; the user must tap again.
				if (!bluetoothAdapter.isEnabled()) {
					Intent bluetoothEnableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(bluetoothEnableIntent,
							enableRequestCode);
				} else {

					if (CommonUtils.equalsIgnoreCaseTrimmed(printerSpinner
							.getSelectedItem().toString(), getString(R.string.no_printer_text))) {
						logger.debug("No printer selected::");

					} else {
						if (deviceAddresses.size() > 0) {
							// Spinner position minus one is the vector index because of the
							// placeholder at position 0.
							printerAddress = deviceAddresses.elementAt(printerSpinner.getSelectedItemPosition() - 1);
							printerName = deviceNames.elementAt(printerSpinner.getSelectedItemPosition() - 1);
							logger.debug("device name :: "+ deviceNames.elementAt(printerSpinner.getSelectedItemPosition() - 1));
							logger.debug("device address :: "+ deviceAddresses.elementAt(printerSpinner.getSelectedItemPosition() - 1));
							// The dialog is dismissed by finishWithResult when printing ends.
							showProgressDialog("");
							// Printing blocks on sleeps and printer I/O, so it is handed to the
							// task's doInBackground.
							new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
								@Override
								protected Void doInBackground(Void... params) {
									printReceipt();
									return null;
								}
							}.startTask();

						} else {
							Toast.makeText(BluetoothPrinter.this,getString(R.string.message_constant_mobileevt_no_device_found), Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			}
		});

		logger.info("EXITING=> viewEventHandling()");
	
		
	}
	
	

	

	/**
	 * The onActivityResult method to handle the return result.
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.info("ENTERING=> onActivityResult()");
		// Whether or not the user enabled Bluetooth, both vectors are cleared and the list
		// reloaded, so the spinner always reflects the adapter's current bonded set.
		switch (requestCode) {
		case enableRequestCode:
			if (resultCode == Activity.RESULT_OK) {
				deviceNames.clear();
				deviceAddresses.clear();
				loadPairedDevices();
			} else {
				deviceNames.clear();
				deviceAddresses.clear();
				loadPairedDevices();
			}
			break;
		}
		logger.info("EXITING=> onActivityResult()");
	}
	@Override
	public void onBackPressed() {
		finishWithResult(99);
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showPermissionDeniedDialog();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.info("ENTERING=> onDestroy()");
		try {
			super.onDestroy();
			// Closes printer connections and cancels discovery; the whole block is guarded so a
			// failure here is only logged.
			dismissProgressDialog();
			if (!CommonUtils.isNull(printerHelper)) {
					printerHelper.closeConnections();
					printerHelper = null;
			}
			if (!CommonUtils.isNull(bluetoothAdapter)) {
				bluetoothAdapter.cancelDiscovery();
			}
		} catch (Exception e) {
			logger.error("Exception in onDestroy() :: " + e);
		}

		logger.info("EXITING=> onDestroy()");

	
	}

	@Override
	protected void onResume() {
		super.onResume();

			// Rebuilds the list on every resume so pairings changed elsewhere appear; clearing
			// first matters because loadPairedDevices appends.
			deviceNames.clear();
			deviceAddresses.clear();
			if (!CommonUtils.isNull(bluetoothAdapter))
				loadPairedDevices();
	
	}

}

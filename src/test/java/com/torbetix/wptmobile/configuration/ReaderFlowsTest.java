/*
 * Each test starts a WebServiceStandIn on a free local port, points wptmobile.host at it, logs the
 * merchant in through StoreManagerWebServicesHandler, and installs a CardReaderStandIn as the
 * paired reader. Tests then drive screens built with Robolectric, or the configuration and
 * transaction singletons directly, and check what the host and reader recorded. Replies reach the
 * app through the main looper while work runs on background threads. idleUntil therefore advances
 * the looper's clock in steps while polling a condition, and statuses is a copy-on-write list
 * because listeners add to it from several threads. IntegrationRequestsTest reuses the log-in,
 * configure, host and reader through package-private access.
 */
package com.torbetix.wptmobile.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.standin.printer.EscPosPrinterStandIn;
import com.torbetix.standin.reader.CardReaderStandIn;
import com.torbetix.standin.reader.ShadowReaderDevice;
import com.torbetix.standin.reader.ShadowReaderSocket;
import com.torbetix.standin.reader.StandInCard;
import com.torbetix.standin.webservice.Accounts;
import com.torbetix.standin.webservice.StoreManagerService;
import com.torbetix.standin.webservice.TransactionService;
import com.torbetix.standin.webservice.WebServiceStandIn;
import com.torbetix.transaction.TransactionData;
import com.torbetix.transaction.TransactionListener;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.ProgressListener;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.screens.AccountLocked;
import com.torbetix.wptmobile.screens.ApplicationLoggerService;
import com.torbetix.wptmobile.screens.CardPaymentComplete;
import com.torbetix.wptmobile.screens.ChangePassword;
import com.torbetix.wptmobile.screens.ConfigurationSettings;
import com.torbetix.wptmobile.screens.ConfigureTips;
import com.torbetix.wptmobile.screens.Login;
import com.torbetix.wptmobile.screens.ReceiptScreen;
import com.torbetix.wptmobile.screens.ScreenJobsTest;
import com.torbetix.wptmobile.screens.SettingsScreen;
import com.torbetix.wptmobile.screens.SetupWizardSecond;
import com.torbetix.wptmobile.screens.SplashScreen;
import com.torbetix.wptmobile.screens.TransactionScreen;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.ui.utils.CustomDialog;
import com.torbetix.wptmobile.util.PrefsStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import yes.worldpaytotal.R;

/**
 * The setup wizard's configuration run (also on an idled-out session), card sales and a refund (on the payment
 * screen, and through TransactionProcess) with an SMS receipt, stored-account charges and the settings (reconfiguration, tips, password, log out,
 * log upload), against the card-reader and web-service stand-ins, after a merchant log in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReaderFlowsTest {

	/**
	 * The value before this test, put back by stopHost; unlike the store-manager test, it is not
	 * cleared here.
	 */
	private final String hostSetting = System.getProperty("wptmobile.host");
	/**
	 * Package-private, with reader and configure, so that IntegrationRequestsTest can drive the
	 * same terminal.
	 */
	final WebServiceStandIn host = new WebServiceStandIn();
	final CardReaderStandIn reader = new CardReaderStandIn();
	/**
	 * Status codes from the listeners in order; a failure is stored negated, so a failed log in
	 * with code 5 shows as [-5].
	 */
	private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();

	@Before
	public void logInWithReaderPaired() throws Exception {
		// Daemon threads for the app's background tasks, so the test JVM can end.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		// Port 0 makes the host bind a free port, which getPort reports. The keystore path comes
		// from the standin.keystore property.
		int port = host.start("127.0.0.1", 0, System.getProperty("standin.keystore"), "changeit".toCharArray()).getPort();
		System.setProperty("wptmobile.host", "127.0.0.1:" + port);
		// The app's start (the launcher; the screen it leads to is not needed), then its context
		// for the background work below.
		Robolectric.buildActivity(SplashScreen.class).setup().destroy();
		ContextManager.setContext(RuntimeEnvironment.getApplication());
		// Each test starts the app afresh: the session a test before left in AppState is cleared,
		// and the app is in standalone use, as the Login screen sets it.
		AppState.getInstance().resetSession();
		AppState.getInstance().setReady(true);
		ServiceConfig.getInstance().configureEvt(true, true, true, true, null);
		ServiceConfig.getInstance().configureStoreManager(true, true, null);
		// The listener must be set before login, which reports through it. The assert below
		// accepts only a single success with code 0.
		ResponseHandler.parseValueListFlags().setListener(new StatusListener() {
			public void onSuccess(int code) {
				statuses.add(code);
			}

			public void onFailure(int code) {
				statuses.add(-code);
			}
		});
		StoreManagerWebServicesHandler.getInstance().login(Accounts.MERCHANT_USER, Accounts.INITIAL_PASSWORD);
		// login returns before its result, which arrives later through the listener.
		idleUntil(() -> !statuses.isEmpty());
		assertEquals("first log in", "[0]", statuses.toString());
		statuses.clear();
		// The reader is paired only after log in, so log in does not depend on it.
		ShadowReaderDevice.install(reader);
		AppState.getInstance().setDeviceAddress(reader.getAddress());
	}

	@After
	public void stopHost() {
		host.stop();
		if (hostSetting != null) {
			System.setProperty("wptmobile.host", hostSetting);
		}
	}

	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Returns on the condition or after 20 s of real time, silently. Each turn runs 200 ms of
		// the looper's clock and sleeps 10 ms, so 100 turns take about 1 s of real time and 20 s
		// of app clock.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Replies reach the app through the main looper; its clock runs ahead of real time so
			// the reader's 20 s restart wait passes quickly.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(10);
		}
	}

	/** The TID entered on the setup wizard's second screen, then Done. */
	void configure() throws InterruptedException {
		wizard(Accounts.TERMINAL_ID);
		// The wizard's run is done once the preference reads SUCCESS.
		idleUntil(() -> "SUCCESS".equals(new PrefsStore().getPreferenceString("REMOTE_CONFIGURATION_STATUS")));
	}

	/** The setup wizard's second screen with the terminal id typed, then Done. */
	private SetupWizardSecond wizard(String tid) {
		// The device_address extra carries the reader's name, not its address.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupWizardSecond.class)
				.putExtra("device_address", reader.getName());
		SetupWizardSecond wizard = Robolectric.buildActivity(SetupWizardSecond.class, intent).setup().get();
		((EditText) wizard.findViewById(R.id.enter_terminal_id)).setText(tid);
		wizard.findViewById(R.id.nextBtn).performClick();
		return wizard;
	}

	/** A card sale as the payment screen runs it: host authorisation on 126, end on 51 or 52. */
	private void sale(long amount) throws InterruptedException {
		configure();
		ResponseController.getInstance().loadCardTables();
		AppState.getInstance().setTransactionType(0);
		AppState.getInstance().setStartTime(amount);
		reader.presentCard(chip);
		final TransactionProcess process = TransactionProcess.getInstance();
		final Handler main = new Handler(Looper.getMainLooper());
		process.performStartTransaction(new TransactionListener() {
			public void onStatusChanged(TransactionData data, int code, int category) {
				statuses.add(code);
				// Authorisation calls the host, so it runs on its own thread to keep the main
				// thread free for the reader's replies; completion is posted back to main.
				if (code == 126) {
					new Thread(() -> {
						process.performAuthorisation();
						main.post(process::performCompleteTransaction);
					}).start();
				} else if (code == 51 || code == 52) {
					// On either end code the payment is prepared, ended and the connection closed,
					// all on the main thread.
					main.post(() -> {
						TransactionUtility.getInstance().preparePayment();
						process.performEndTransaction();
						process.closeConnection();
					});
				}
			}
		}, main, () -> { }, false);
		// The sale has run its course once status 128 has been reported.
		idleUntil(() -> statuses.contains(128));
	}

	@Test
	public void configurationRunLoadsFilesAndKeysIntoTheReader() throws Exception {
		configure();

		assertEquals(Accounts.TERMINAL_ID, new PrefsStore().getPreferenceString("APPLICATION_TID"));
		assertTrue(reader.getFileNames().containsAll(java.util.Arrays.asList(
				"contact.cfg", "contactless.cfg", "MPI-Dynamic.cfg", "ctls-prompts.txt", "kbpk-0001.rsa",
				"ctls-logo.bmp", "temp-contactless-UK.cfg")));
		// The keypad's sleep setting, with the stored timeout, under its section.
		assertEquals("\n[power]\n\tidle_sleep = 60", new String(reader.getFile("MPI-Dynamic.cfg")));
		List<String> commands = reader.getCommandLog();
		// The log keeps the commands in sending order, so the import must come after the
		// initialise.
		assertTrue(commands.toString(), commands.indexOf("P2PE IMPORT") > commands.indexOf("P2PE INITIALISE"));
		// The keypad's address is what the stored configuration keeps for later sales.
		TransactionUtility.getInstance().loadConfig();
		assertEquals(reader.getAddress(), AppState.getInstance().getDeviceAddress());
	}

	/** A terminal id longer than the field is cut to its 8 digits; the host refuses one it does not know. */
	@Test
	public void longTerminalIdIsCutToEightDigitsAndRefusedByTheHost() throws Exception {
		// The field takes 8 digits: "31000000001" becomes "31000000", which the host does not
		// know.
		SetupWizardSecond wizard = wizard("31000000001");
		idleUntil(() -> dialog() != null);

		assertEquals("31000000", ((EditText) wizard.findViewById(R.id.enter_terminal_id)).getText().toString());
		assertEquals(wizard.getString(R.string.title_invalid_tid), title(dialog()));
	}

	/** Without coverage the wizard offers a retry and stores no configuration. */
	@Test
	public void wizardWithoutCoverageOffersARetryAndStoresNothing() throws Exception {
		// A null active network is taken as no coverage.
		shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SetupWizardSecond wizard = wizard(Accounts.TERMINAL_ID);
		idleUntil(() -> dialog() != null);

		assertEquals(wizard.getString(R.string.title_connection_lost), title(dialog()));
		assertFalse(new PrefsStore().getBooleanPreference("APP_CONFIGURED_PREVIOUSLY", false));
		assertFalse("SUCCESS".equals(new PrefsStore().getPreferenceString("REMOTE_CONFIGURATION_STATUS")));
	}

	/**
	 * A session left idle past its life is renewed and the call repeated: the wizard's merchant
	 * details (through the store-manager handler), and a later reconfiguration's data-set status
	 * (through the configuration handler).
	 */
	@Test
	public void idleSessionIsRenewedAndTheCallRepeated() throws Exception {
		// Every session expires, so the wizard's merchant-details call fails once, is renewed and
		// is repeated, and configure still reaches SUCCESS.
		host.accounts().expireSessions();
		configure();
		assertEquals("SUCCESS", new PrefsStore().getPreferenceString("REMOTE_CONFIGURATION_STATUS"));

		host.accounts().expireSessions();
		// The key before renewal; a renewed session must bring a different one.
		String session = ServiceConfig.getInstance().getApiKey();
		ConfigurationProcessHandler2.getInstance().setProgressListener(new ProgressListener() {
			public void showProgress(int progress) { statuses.add(progress); }
			public void showError(int error) { statuses.add(-error); }
			public void onFinished() { statuses.add(0); }
			public void onStarted() { }
			public void onCancelled() { }
			public void setState(int state) { }
		});
		// The listener must be set before processing starts. The first status reported after
		// renewal must be 109.
		ConfigurationProcessHandler2.getInstance().startProcessing(503, 0);
		idleUntil(() -> !statuses.isEmpty());
		assertEquals("[109]", statuses.toString());
		assertFalse(session.equals(ServiceConfig.getInstance().getApiKey()));
	}

	/**
	 * A chip card shared by the sale flows, presented when the reader prompts.
	 */
	private final StandInCard chip = StandInCard.chip("4761730000000010", "2912", "1234");

	/** A chip card sale of 25.00 on the payment screen, up to the result screen it opens. */
	private CardPaymentComplete saleOnThePaymentScreen() throws Exception {
		configure();
		return paymentScreen(R.id.sale_btn, chip, "2", "5", "0", "0");
	}

	/**
	 * A payment on a configured terminal's payment screen, up to the result screen: the amount field tapped left of its
	 * amount, as a finger would, the amount's keys on its keypad, the sale or refund button, then
	 * the card given at the reader's prompt.
	 */
	private CardPaymentComplete paymentScreen(int button, StandInCard card, String... keys) throws Exception {
		TransactionScreen screen = Robolectric.buildActivity(TransactionScreen.class).setup().get();
		EditText amount = (EditText) screen.findViewById(R.id.amountEditText);
		// DOWN then UP at x = 2, halfway down the field, places a tap left of the amount; idle
		// then lets the tap's work run before the keys are pressed.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			amount.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, amount.getHeight() / 2f, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		ScreenJobsTest.press(screen, keys);
		screen.findViewById(button).performClick();
		// Added after the click, once the transaction data exists; from then on its status codes
		// go into statuses.
		TransactionUtility.getInstance().getTransactionData().addListener((data, code, category) -> statuses.add(code));
		// The card is presented only once the reader shows its INSERT prompt.
		idleUntil(() -> reader.getDisplay().contains("INSERT"));
		reader.presentCard(card);
		idleUntil(screen::isFinishing);
		// Robolectric only records the result screen's intent, so the screen is built from it
		// here.
		Intent result = shadowOf(screen).getNextStartedActivity();
		return Robolectric.buildActivity(CardPaymentComplete.class, result).setup().get();
	}

	@Test
	public void approvedCardSaleOnThePaymentScreenIsCapturedAndShownComplete() throws Exception {
		CardPaymentComplete complete = saleOnThePaymentScreen();

		// Host authorisation (126) is reported before the end (51).
		assertTrue(statuses.toString(), statuses.indexOf(126) < statuses.indexOf(51));
		TransactionService.Payment payment = host.transactions().payments().get(0);
		// Amounts are in minor units: keys 2, 5, 0, 0 give 2500, that is 25.00.
		assertEquals(2500, payment.amount);
		assertTrue(payment.approved);
		assertEquals(2500, payment.captured);
		assertTrue(reader.getCommandLog().contains("CONTINUE TRANSACTION"));
		// The receipt rendered at its end: the header page, then the card part.
		assertEquals(2, TransactionUtility.getInstance().getTransactionData().getBatches().get(0).size());
		assertEquals(complete.getString(R.string.title_card_payment_complete),
				((TextView) complete.findViewById(R.id.text)).getText().toString());
	}

	/** Contactless cards tapped at the prompt are read, authorised and captured. */
	@Test
	public void contactlessSalesOnThePaymentScreenAreCapturedAndShownComplete() throws Exception {
		configure();
		CardPaymentComplete complete = paymentScreen(R.id.sale_btn,
				StandInCard.contactless("4000000000000002", "2912", null), "1", "2", "0", "0");
		assertEquals(complete.getString(R.string.title_card_payment_complete),
				((TextView) complete.findViewById(R.id.text)).getText().toString());
		// Keys 3, 5, 0 give 350; the first sale's 1200 is the host's payment 0 and this one's is
		// payment 1.
		paymentScreen(R.id.sale_btn, StandInCard.contactless("4000000000000002", "2912", null), "3", "5", "0");

		assertTrue(reader.getCommandLog().contains("START CONTACTLESS TRANSACTION"));
		assertEquals(1200, host.transactions().payments().get(0).captured);
		assertEquals(350, host.transactions().payments().get(1).captured);
	}

	/** A chip card's refund: the reader reads the card (129), the host authorises and captures it. */
	@Test
	public void cardRefundOnThePaymentScreenIsAuthorisedCapturedAndShownComplete() throws Exception {
		configure();
		// Cleared so the assert below sees the thread that closed the reader during this refund.
		ShadowReaderSocket.closedBy = null;
		CardPaymentComplete complete = paymentScreen(R.id.refund_btn, chip, "2", "5", "0", "0");

		// The reader reads the card (129) before 135 is reported.
		assertTrue(statuses.toString(), statuses.contains(129) && statuses.indexOf(129) < statuses.indexOf(135));
		TransactionService.Payment refund = host.transactions().payments().get(0);
		// The host records the refund with transaction type 20.
		assertEquals(20, refund.transType);
		assertEquals(2500, refund.amount);
		assertTrue(refund.approved);
		assertEquals(2500, refund.captured);
		assertEquals(complete.getString(R.string.refund_complete_title),
				((TextView) complete.findViewById(R.id.text)).getText().toString());
		// The reader is closed on the main thread, which handles its replies.
		assertSame(Looper.getMainLooper().getThread(), ShadowReaderSocket.closedBy);
	}

	@Test
	public void receiptOfACardSaleIsSentBySmsAndShownIssued() throws Exception {
		CardPaymentComplete complete = saleOnThePaymentScreen();
		complete.findViewById(R.id.issue_receipt).performClick();
		ReceiptScreen receipt = Robolectric.buildActivity(ReceiptScreen.class,
				shadowOf(complete).getNextStartedActivity()).setup().get();
		receipt.findViewById(R.id.sms_btn).performClick();
		((EditText) receipt.findViewById(R.id.receipt_destination)).setText("07700 900123");
		// The number was typed with a space, and the host records it without: "07700 900123"
		// becomes 07700900123.
		receipt.findViewById(R.id.send_btn).performClick();
		idleUntil(receipt::isFinishing);

		// Sent for the sale's PGTR, which its capture brought back.
		assertEquals("[07700900123]", host.transactions().payments().get(0).receipts.toString());
		// The receipt screen starts the result screen again, which then reports how the receipt
		// went.
		complete = Robolectric.buildActivity(CardPaymentComplete.class, shadowOf(receipt).getNextStartedActivity()).setup().get();
		assertEquals(complete.getString(R.string.sms_btn_text),
				((TextView) complete.findViewById(R.id.select_option)).getText().toString());
	}

	/**
	 * A stored-account charge asked for by an integrating app: the request read into AppState as
	 * the integration entry does, then the payment screen.
	 *
	 * @return the charge's PGTR
	 */
	private String tokenRequest(String fields, int title) throws InterruptedException {
		AppState state = AppState.getInstance();
		// Fields as an integrating app sends them, with the same reference and trailing lines as
		// an integration request, ending with 99=0.
		state.setInputRequest("1=REF1\n" + fields + "\n71=com.pos\n74=SALT1\n75=HASH\n76=20240101\n99=0\n");
		ResponseController.getInstance().prepareTransaction();
		// Not ready: the app is no longer in the standalone use set in logInWithReaderPaired, so
		// the payment screen runs the prepared request without touch input.
		state.setReady(false);
		TransactionScreen screen = Robolectric.buildActivity(TransactionScreen.class).setup().get();
		idleUntil(screen::isFinishing);
		CardPaymentComplete complete = Robolectric.buildActivity(CardPaymentComplete.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals(complete.getString(title), ((TextView) complete.findViewById(R.id.text)).getText().toString());
		return state.getUpdateUrl();
	}

	@Test
	public void tokenSaleAndRefundAreChargedAndADeclineShownDeclined() throws Exception {
		configure();
		String pgtr = tokenRequest("2=12\n3=12.50\n19=SUB0001", R.string.title_token_transaction_complete);
		// The refund names the first charge's PGTR in field 13; the host records 5.00 as 500
		// refunded on that payment.
		tokenRequest("2=13\n3=5.00\n13=" + pgtr + "\n19=SUB0001", R.string.title_token_refund_complete);
		assertEquals(500, host.transactions().payments().get(0).refunded);
		// The card on file has expired: the host answers with decision 0.
		tokenRequest("2=12\n3=12.50\n19=SUB0002", R.string.title_token_transaction_declined);
	}

	@Test
	public void hostDeclineIsPassedToTheCardAndDeclines() throws Exception {
		// One unit above SALE_LIMIT is declined by the host with response code 61; the card then
		// ends on 52, never on 51.
		sale(TransactionService.SALE_LIMIT + 1);

		assertTrue(statuses.toString(), statuses.contains(52));
		assertFalse(statuses.contains(51));
		assertEquals("61", host.transactions().payments().get(0).responseCode);
	}

	/** The dialog showing (the app's own kind), or null. */
	private static Dialog dialog() {
		Dialog shown = ShadowDialog.getLatestDialog();
		// Only a showing CustomDialog counts; a dismissed or other dialog gives null.
		return shown instanceof CustomDialog && shown.isShowing() ? shown : null;
	}

	private static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.title_txt)).getText().toString();
	}

	/** The settings screen, with the button of the given id clicked. */
	private static SettingsScreen settingsWith(int button) {
		// Built fresh each time, with the click's dialog or started activity left for the caller
		// to read.
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		settings.findViewById(button).performClick();
		return settings;
	}

	@Test
	public void reconfigurationFromTheMenuStoresThePrinterAndTheReaderTimeout() throws Exception {
		EscPosPrinterStandIn printer = new EscPosPrinterStandIn();
		ShadowReaderDevice.install(printer);
		configure();
		TransactionScreen payment = Robolectric.buildActivity(TransactionScreen.class).setup().get();
		payment.findViewById(R.id.menu_img).performClick();
		// The menu opens a popup window, and its settings item opens the settings screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.settings_menu).performClick();
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class,
				shadowOf(payment).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.configBtn).performClick();
		ConfigurationSettings screen = Robolectric.buildActivity(ConfigurationSettings.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		((Spinner) screen.findViewById(R.id.spinner2)).setSelection(1);
		((EditText) screen.findViewById(R.id.ped_timeout_edit_text)).setText("90");
		// Spinner entry 1 and a timeout of 90 are set before the config button sends the settings.
		screen.findViewById(R.id.config_btn).performClick();
		idleUntil(() -> dialog() != null);

		assertEquals(screen.getString(R.string.title_configuration_updated), title(dialog()));
		MerchantSettings stored = (MerchantSettings) new PrefsStore().getConfiguration(MerchantSettings.class);
		assertEquals(printer.getName(), stored.getLanguage());
		assertEquals(reader.getName(), stored.getRegion());
		// The timeout is stored and also written into the reader's MPI-Dynamic.cfg.
		assertEquals("90", new PrefsStore().getPreferenceString("PED_SLEEP_TIMEOUT"));
		assertTrue(new String(reader.getFile("MPI-Dynamic.cfg")).contains("idle_sleep = 90"));
		dialog().findViewById(R.id.ok_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK on the updated dialog closes the configuration screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void firstTipsEnableConfiguresTheReaderAndLaterTogglesAreOnlyStored() throws Exception {
		configure();
		// A terminal with no tip choice stored yet.
		new PrefsStore().storePreferenceString("PREF_TIP_STATUS", "");
		// With no tip choice stored, the first enable streams a binary to the reader before
		// storing YES.
		SettingsScreen settings = settingsWith(R.id.tips_btn);
		ConfigureTips tips = Robolectric.buildActivity(ConfigureTips.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		Switch tipsSwitch = tips.findViewById(R.id.switch_btn);
		int sent = reader.getCommandLog().size();
		tipsSwitch.setChecked(true);
		idleUntil(() -> "YES".equals(new PrefsStore().getPreferenceString("PREF_TIP_STATUS")));

		assertTrue(reader.getCommandLog().subList(sent, reader.getCommandLog().size()).contains("STREAM BINARY"));
		sent = reader.getCommandLog().size();
		tipsSwitch.setChecked(false);
		// Later toggles only store the choice: the preference reads NO at once and the reader gets
		// no command.
		assertEquals("NO", new PrefsStore().getPreferenceString("PREF_TIP_STATUS"));
		assertEquals(sent, reader.getCommandLog().size());
	}

	/** Types the passwords on the change-password screen and sends them; returns what follows. */
	private String changePassword(Intent opened, String current) throws InterruptedException {
		return changePassword(opened, current, "Changed#2027");
	}

	/**
	 * Returns the class of the activity started when no dialog shows, or else the dialog's title,
	 * with ", closed" when OK finished the screen; a success gives "Password changed, closed".
	 */
	private String changePassword(Intent opened, String current, String confirmed) throws InterruptedException {
		ChangePassword screen = Robolectric.buildActivity(ChangePassword.class, opened).setup().get();
		((EditText) screen.findViewById(R.id.cp_edit_currpass)).setText(current);
		((EditText) screen.findViewById(R.id.cp_edit_newpass)).setText("Changed#2027");
		((EditText) screen.findViewById(R.id.cp_edit_confpass)).setText(confirmed);
		screen.findViewById(R.id.cp_button).performClick();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// peek leaves the started activity in place for getNextStartedActivity below.
		idleUntil(() -> dialog() != null || app.peekNextStartedActivity() != null);
		if (dialog() == null) {
			return app.getNextStartedActivity().getComponent().getClassName();
		}
		String shown = title(dialog());
		dialog().findViewById(R.id.ok_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shown + (screen.isFinishing() ? ", closed" : "");
	}

	@Test
	public void passwordChangeChecksTheCurrentPasswordAndLocksAfterRepeatedFailures() throws Exception {
		Intent opened = shadowOf(settingsWith(R.id.changePaswrdBtn)).getNextStartedActivity();

		// The confirmation must match in case too.
		assertEquals("Passwords do not match", changePassword(opened, Accounts.INITIAL_PASSWORD, "changed#2027"));
		// The mismatch is caught before the host is asked, so the password there is unchanged.
		assertEquals(Accounts.INITIAL_PASSWORD, host.accounts().password(Accounts.MERCHANT_USER));
		assertEquals("Invalid details", changePassword(opened, "Wrong#2026"));
		assertEquals("Password changed, closed", changePassword(opened, Accounts.INITIAL_PASSWORD));
		assertEquals("Changed#2027", host.accounts().password(Accounts.MERCHANT_USER));
		// INITIAL_PASSWORD is now wrong: LOCK_AFTER - 1 failures show Invalid details, and the
		// next one opens AccountLocked.
		for (int i = 1; i < Accounts.LOCK_AFTER; i++) {
			assertEquals("Invalid details", changePassword(opened, Accounts.INITIAL_PASSWORD));
		}
		assertEquals(AccountLocked.class.getName(), changePassword(opened, Accounts.INITIAL_PASSWORD));
	}

	@Test
	public void logOutFromTheSettingsShowsLoginWithTheLoggedOutMessage() throws Exception {
		// The payment screen's menu asks the same question.
		TransactionScreen payment = Robolectric.buildActivity(TransactionScreen.class).setup().get();
		payment.findViewById(R.id.menu_img).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.logout_menu).performClick();
		assertEquals(payment.getString(R.string.title_logout), title(dialog()));
		dialog().dismiss();

		// R.id.lougout is the settings screen's log-out button; its dialog's OK logs out and
		// finishes the screen.
		SettingsScreen settings = settingsWith(R.id.lougout);
		dialog().findViewById(R.id.ok_btn).performClick();
		idleUntil(settings::isFinishing);
		// The Login screen opened with the intent the settings screen started shows the logged-out
		// dialog.
		Robolectric.buildActivity(Login.class, shadowOf(settings).getNextStartedActivity()).setup();

		assertEquals(settings.getString(R.string.title_logout_success), title(dialog()));
	}

	@Test
	public void logsAreZippedAndSentToTheHelpDeskAtMostFiveTimesADay() throws Exception {
		configure();
		// The logging service the launcher started.
		ServiceController<ApplicationLoggerService> logging = Robolectric.buildService(ApplicationLoggerService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
		// The service writes its logs here; the wait below lasts until a file appears.
		File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "acme/wptotal/log");
		idleUntil(() -> logs.list() != null && logs.list().length > 0);
		SettingsScreen settings = settingsWith(R.id.log_btn);
		Dialog confirm = dialog();
		confirm.findViewById(R.id.ok_btn).performClick();
		// The result dialog is the first showing dialog other than the confirmation.
		idleUntil(() -> dialog() != null && dialog() != confirm);

		assertEquals(settings.getString(R.string.title_sent_Log), title(dialog()));
		StoreManagerService.ReceivedLog sent = host.storeManager().receivedLogs().get(0);
		assertTrue(sent.fileName, sent.fileName.startsWith("WPTotal-Android-Logs-"));
		File zip = File.createTempFile("logs", ".zip");
		Files.write(zip.toPath(), sent.content);
		// The zip's one entry is encrypted and named as the log file.
		FileHeader entry = (FileHeader) new ZipFile(zip).getFileHeaders().get(0);
		assertTrue(entry.isEncrypted());
		assertEquals(logs.list()[0], entry.getFileName());

		dialog().findViewById(R.id.ok_btn).performClick();
		assertNull(dialog());

		// Setting RetryCounter in the ROL preferences to 5 uses up the day's sends. The next
		// attempt shows the retrieval dialog and sends nothing, leaving one received log.
		RuntimeEnvironment.getApplication().getSharedPreferences("ROL", 0).edit().putInt("RetryCounter", 5).commit();
		settingsWith(R.id.log_btn);
		Dialog again = dialog();
		again.findViewById(R.id.ok_btn).performClick();
		idleUntil(() -> dialog() != null && dialog() != again);
		assertEquals(settings.getString(R.string.title_retrieval_Log), title(dialog()));
		assertEquals(1, host.storeManager().receivedLogs().size());
		// The service built above is destroyed so it stops at the test's end.
		logging.destroy();
	}
}

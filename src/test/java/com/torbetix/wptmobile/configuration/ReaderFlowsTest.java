package com.torbetix.wptmobile.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.standin.reader.CardReaderStandIn;
import com.torbetix.standin.reader.ShadowReaderDevice;
import com.torbetix.standin.reader.StandInCard;
import com.torbetix.standin.webservice.Accounts;
import com.torbetix.standin.webservice.TransactionService;
import com.torbetix.standin.webservice.WebServiceStandIn;
import com.torbetix.transaction.TransactionData;
import com.torbetix.transaction.TransactionListener;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.screens.CardPaymentComplete;
import com.torbetix.wptmobile.screens.SetupWizardSecond;
import com.torbetix.wptmobile.screens.SplashScreen;
import com.torbetix.wptmobile.screens.TransactionScreen;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.util.PrefsStore;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import yes.worldpaytotal.R;

/**
 * The setup wizard's configuration run and card sales (on the payment screen, and through
 * TransactionProcess), against the card-reader and web-service stand-ins, after a merchant log in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReaderFlowsTest {

	private final String hostSetting = System.getProperty("wptmobile.host");
	final WebServiceStandIn host = new WebServiceStandIn();
	final CardReaderStandIn reader = new CardReaderStandIn();
	private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();

	@Before
	public void logInWithReaderPaired() throws Exception {
		// Daemon threads for the app's background tasks, so the test JVM can end.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		int port = host.start("127.0.0.1", 0, System.getProperty("standin.keystore"), "changeit".toCharArray()).getPort();
		System.setProperty("wptmobile.host", "127.0.0.1:" + port);
		// The app's start (the launcher; the screen it leads to is not needed), then its context
		// for the background work below.
		Robolectric.buildActivity(SplashScreen.class).setup().destroy();
		ContextManager.setContext(RuntimeEnvironment.getApplication());
		ServiceConfig.getInstance().configureEvt(true, true, true, true, null);
		ServiceConfig.getInstance().configureStoreManager(true, true, null);
		ResponseHandler.parseValueListFlags().setListener(new StatusListener() {
			public void onSuccess(int code) {
				statuses.add(code);
			}

			public void onFailure(int code) {
				statuses.add(-code);
			}
		});
		StoreManagerWebServicesHandler.getInstance().login(Accounts.MERCHANT_USER, Accounts.INITIAL_PASSWORD);
		idleUntil(() -> !statuses.isEmpty());
		assertEquals("first log in", "[0]", statuses.toString());
		statuses.clear();
		ShadowReaderDevice.install(reader);
		AppState.getInstance().setMerchantName(reader.getAddress());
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
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Replies reach the app through the main looper; its clock runs ahead of real time so
			// the reader's 20 s restart wait passes quickly.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(10);
		}
	}

	/** The TID entered on the setup wizard's second screen, then Done. */
	void configure() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupWizardSecond.class)
				.putExtra("device_address", reader.getName());
		SetupWizardSecond wizard = Robolectric.buildActivity(SetupWizardSecond.class, intent).setup().get();
		((EditText) wizard.findViewById(R.id.enter_terminal_id)).setText(Accounts.TERMINAL_ID);
		wizard.findViewById(R.id.nextBtn).performClick();
		idleUntil(() -> "SUCCESS".equals(new PrefsStore().getPreferenceString("REMOTE_CONFIGURATION_STATUS")));
	}

	/** A card sale as the payment screen runs it: host authorisation on 126, end on 51 or 52. */
	private void sale(long amount) throws InterruptedException {
		configure();
		ResponseController.getInstance().loadCardTables();
		AppState.getInstance().setCopyCount(0);
		AppState.getInstance().setStartTime(amount);
		reader.presentCard(StandInCard.chip("4761730000000010", "2912", "1234"));
		final TransactionProcess process = TransactionProcess.getInstance();
		final Handler main = new Handler(Looper.getMainLooper());
		process.performStartTransaction(new TransactionListener() {
			public void onStatusChanged(TransactionData data, int code, int category) {
				statuses.add(code);
				if (code == 126) {
					new Thread(() -> {
						process.performAuthorisation();
						main.post(process::performCompleteTransaction);
					}).start();
				} else if (code == 51 || code == 52) {
					main.post(() -> {
						TransactionUtility.getInstance().preparePayment();
						process.performEndTransaction();
						process.closeConnection();
					});
				}
			}
		}, main, () -> { }, false);
		idleUntil(() -> statuses.contains(128));
	}

	@Test
	public void configurationRunLoadsFilesAndKeysIntoTheReader() throws Exception {
		configure();

		assertEquals(Accounts.TERMINAL_ID, new PrefsStore().getPreferenceString("APPLICATION_TID"));
		assertTrue(reader.getFileNames().containsAll(java.util.Arrays.asList(
				"contact.cfg", "contactless.cfg", "MPI-Dynamic.cfg", "ctls-prompts.txt", "kbpk-0001.rsa")));
		List<String> commands = reader.getCommandLog();
		assertTrue(commands.toString(), commands.indexOf("P2PE IMPORT") > commands.indexOf("P2PE INITIALISE"));
		// The keypad's address is what the stored configuration keeps for later sales.
		TransactionUtility.getInstance().loadConfig();
		assertEquals(reader.getAddress(), AppState.getInstance().getMerchantName());
	}

	@Test
	public void approvedCardSaleOnThePaymentScreenIsCapturedAndShownComplete() throws Exception {
		configure();
		reader.presentCard(StandInCard.chip("4761730000000010", "2912", "1234"));
		TransactionScreen screen = Robolectric.buildActivity(TransactionScreen.class).setup().get();
		((EditText) screen.findViewById(R.id.amountEditText)).setText("12.50");
		screen.findViewById(R.id.sale_btn).performClick();
		TransactionUtility.getInstance().getTransactionData().addListener((data, code, category) -> statuses.add(code));
		idleUntil(screen::isFinishing);

		assertTrue(statuses.toString(), statuses.indexOf(126) < statuses.indexOf(51));
		TransactionService.Payment payment = host.transactions().payments().get(0);
		assertEquals(1250, payment.amount);
		assertTrue(payment.approved);
		assertEquals(1250, payment.captured);
		assertTrue(reader.getCommandLog().contains("CONTINUE TRANSACTION"));
		Intent result = shadowOf(screen).getNextStartedActivity();
		CardPaymentComplete complete = Robolectric.buildActivity(CardPaymentComplete.class, result).setup().get();
		assertEquals(complete.getString(R.string.title_card_payment_complete),
				((TextView) complete.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void hostDeclineIsPassedToTheCardAndDeclines() throws Exception {
		sale(TransactionService.SALE_LIMIT + 1);

		assertTrue(statuses.toString(), statuses.contains(52));
		assertFalse(statuses.contains(51));
		assertEquals("61", host.transactions().payments().get(0).responseCode);
	}
}

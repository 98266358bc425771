/*
 * Before each test, setUp stores a single-range issuer data set and an acquirer data set through
 * PrefsStore, and each test builds a CardRangeUtility that reads them back. storeCeiling can
 * overwrite the acquirer set mid-test. The second test uses this to show that an existing
 * CardRangeUtility sees the new value.
 */
package com.torbetix.wptmobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torbetix.evt.webservice.payload.ExtendedOptions;
import com.torbetix.evt.webservice.payload.ExtendedOptionsList;
import com.torbetix.evt.webservice.payload.TransactionDetails;
import com.torbetix.evt.webservice.payload.TransactionDetailsList;
import com.torbetix.evt.webservice.response.CancelResult;
import com.torbetix.evt.webservice.response.StatusResult;
import com.torbetix.wptmobile.context.ContextManager;

/**
 * Card ranges and the ceiling limit come from the stored issuer and acquirer data sets.
 */
@RunWith(RobolectricTestRunner.class)
public class CardRangeUtilityTest {

	private PrefsStore store;

	@Before
	public void setUp() {
		ContextManager.setContext(RuntimeEnvironment.getApplication());
		store = new PrefsStore();
		ExtendedOptions visa = new ExtendedOptions();
		// With these issuer values the tests below accept 4111111111111111, reject
		// 5111111111111111 and reject the 15-digit 411111111111111.
		visa.setReference("001");
		visa.setMaxRetries(7);
		visa.setTimeout(6);
		visa.setChannel("400000");
		visa.setLocale("499999");
		visa.setNotify(true);
		visa.setPriority(16);
		ExtendedOptionsList ranges = new ExtendedOptionsList();
		ranges.setItems(new ExtendedOptions[] { visa });
		CancelResult issuer = new CancelResult();
		issuer.setPayload(ranges);
		store.storeDataSet("ISSUERDATASET", issuer);
		// 15000 cents, which getCeilingLimit reports as 150.0 and getCeilingLimitCents as 15000.
		storeCeiling(15000);
	}

	private void storeCeiling(int cents) {
		TransactionDetails acquirer = new TransactionDetails();
		acquirer.setTransactionId("7");
		acquirer.setCount(cents);
		TransactionDetailsList rows = new TransactionDetailsList();
		rows.setItems(new TransactionDetails[] { acquirer });
		StatusResult result = new StatusResult();
		result.setPayload(rows);
		// Replaces the acquirer data set stored under this name, so a later call overwrites the
		// ceiling stored earlier.
		store.storeDataSet("ACQUIRERDATASET", result);
	}

	@Test
	public void panIsMatchedAgainstTheStoredRangesAndTheirLength() {
		CardRangeUtility ranges = new CardRangeUtility();

		assertTrue(ranges.isBinRangeExist("4111111111111111"));
		assertFalse(ranges.isBinRangeExist("5111111111111111"));
		assertTrue(ranges.isPanLengthValid("4111111111111111"));
		assertFalse(ranges.isPanLengthValid("411111111111111"));
	}

	@Test
	public void ceilingIsTakenFromTheAcquirerRowOfTheIssuerAndCapped() {
		CardRangeUtility ranges = new CardRangeUtility();
		// A small delta is needed because the limit comes back as a float.
		assertEquals(150.0f, ranges.getCeilingLimit(), 0.001f);
		assertEquals(15000L, ranges.getCeilingLimitCents());

		// 12345678 cents would be 123456.78, above the cap, so getCeilingLimit gives 99999.99;
		// since the same instance is reused, the limit must be read from the store at each call.
		storeCeiling(12345678);
		assertEquals(99999.99f, ranges.getCeilingLimit(), 0.001f);
	}

}

package com.torbetix.response.parsers;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.AmountDetails;
import com.torbetix.dto.CardDetails;
import com.torbetix.dto.PaymentTransactionsResponse;
import com.torbetix.dto.SessionDetails;
import com.torbetix.dto.TransactionDetail;
import com.torbetix.dto.TransactionList;
import com.torbetix.dto.TransactionReceipt;

/**
 * Class ParserRegistry represents registry for parsers
 * 
 * @see AuthenticateUserParser
 * @see LoginExParser
 * @see LoginValidateParser
 * @see RenewSessionParser
 * @see LogoutParser
 * @see MerchantDetailsExParser
 * @see UserLogParser
 * @see TransactionDetail
 * @see PaymentTransactionsResponse
 * @see SessionHolder
 */
public class ParserRegistry {
	/**
	 * Created eagerly when the class initialises, unlike the parsers, which build their instance
	 * on the first getInstance() call. Package-private, so only this package can reach it.
	 */
	static ParserRegistry instance = new ParserRegistry();

	private PaymentTransactionsResponse authenticateUserData = null;
	private TransactionList loginData = null;
	private SessionDetails[] dataItems = null;
	private SessionDetails dataItem = null;
	private TransactionReceipt sessionTimeOutData = null;
	private TransactionDetail logoutData = null;
	private CardDetails configData = null;
	private AmountDetails dataHolder = null;

	private SessionHolder logger = null;

}

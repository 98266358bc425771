/*
 * Runs the TLV content of an E4 reply through MessageFormatter.populateFields and then
 * CardDataParser.parseCardData, and checks which TransactionData getters show each tag. The E4
 * node is encoded and parsed again before use, so both parsers read a tree produced by
 * TlvNode.parse rather than the hand-built one.
 */
package com.torbetix.messaging;

import static org.junit.Assert.assertEquals;

import com.torbetix.HexCodec;
import com.torbetix.mpos.core.CardDataParser;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.TransactionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card data from an online-request (E4) reply lands where the receipt and the authorisation read it. */
@RunWith(RobolectricTestRunner.class)
public class CardDataTest {

    @Test
    public void onlineRequestTagsFillTheTransaction() {
        TlvNode e4 = new TlvNode(0xE4);
        // Each pair is a tag in hex and its value in hex. The masked PAN (DFAE5A) is sent as the
        // hex of the ASCII text, so the asterisks are ordinary bytes.
        String[][] tags = {{"5F2A", "0826"}, {"5F24", "251231"}, {"9F34", "420300"}, {"95", "0000008000"},
                {"9F06", "A0000000031010"}, {"9F12", "56495341"}, {"DFAE5A", HexCodec.bytesToHex("476173******0010".getBytes())},
                {"DFAE57", "476173FFFFFF0010D2512201"}, {"DF30", "0001"}};
        for (String[] t : tags) e4.addChild(new TlvNode(Integer.parseInt(t[0], 16), HexCodec.hexToBytes(t[1])));
        // find(0xE4) steps from the parse root to the E4 node itself, which is the node both
        // parsers expect.
        TlvNode root = TlvNode.parse(e4.encode()).find(0xE4);

        TransactionData data = new TransactionData();
        // populateFields runs before parseCardData on the same TransactionData. The getters
        // asserted below reflect both passes together.
        new MessageFormatter().populateFields(data, root);
        new CardDataParser().parseCardData(data, root);

        // The getters keep their names as they stand. The currency tag 5F2A is read back through
        // getAid, and the expiry tag 5F24 through getReceiptHeader.
        assertEquals("currency", "0826", data.getAid());
        assertEquals("expiry", "251231", data.getReceiptHeader());
        assertEquals("CVM results", "420300", data.getCvmHex());
        assertEquals("TVR", "0000008000", data.getTvr());
        assertEquals("AID", "A0000000031010", data.getAidHex());
        // 9F12 arrives as hex, and the preferred name comes back as the text "VISA".
        assertEquals("preferred name", "VISA", data.getApplicationName());
        assertEquals("masked PAN", "476173******0010", data.getOfflineFlag());
        assertEquals("track 2", "476173FFFFFF0010D2512201", data.getCardSalt());
        assertEquals(true, data.isCardPresent());
    }
}

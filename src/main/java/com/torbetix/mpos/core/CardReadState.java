/*
 * Asks the reader for its card status with a CardStatusCommand and records the outcome on request.
 * start registers a filter, arms a timeout and sends the frame. onResponse removes the filter,
 * cancels the timeout, decodes the status through handleCardStatus when the reply is valid, and
 * finishes. Invalid or null replies fail the request with 144, a timeout fails it with 142 and a
 * dropped channel with 143.
 */
package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.CardStatusCommand;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.TransactionData;

public class CardReadState extends BaseProcess {

    protected ResponseFilter waitCommand;
    protected Frame response = null;

    public CardReadState(Connection channel, TransactionData request) {
        super(channel, request);
        createCommand();
    }

    /* Parser for CARD_STATUS. */
    private final byte codeOne = 0x01;
    private final byte codeThree = 0x03;

    /**
     * Reads the node at 225, 72, acts only when it holds exactly 2 bytes, and tests just the first
     * of them. The 0x03 mask must come first because any byte matching it also has bit 0x01 set.
     * So 0x03 or 0x07 gives fail 102 with PIN required, 0x01 gives fail 103 with printed set, and
     * 0x02 or 0x00 changes nothing.
     */
    private void handleCardStatus(Response test) {
        if (test != null && test.getParsedData() != null) {
            TlvNode tlv = test.getParsedData().find(225, 72);
            if (tlv != null) {
                byte[] data = tlv.getData();
                if (data != null && data.length == 2) {
                    if ((data[0] & codeThree) == codeThree) {
                        request.fail(102);
                        request.setPinRequired(true);

                    } else if ((data[0] & codeOne) == codeOne) {

                        request.fail(103);
                        request.setPrinted(true);
                    }
                }
            }

        }
    }

    private void createCommand() {
        waitCommand = new ResponseFilter(this);
    }

    @Override
    public void start() {
        // The listener is added and the timer armed before sending, so an immediate reply is not
        // lost.
        ResponseDispatcher.getInstance().addListener(waitCommand);
        startTimeout(60000L);
        response = new CardStatusCommand((byte) 0x0B);
        channel.sendFrame(response);
    }

    @Override
    public void onStateChanged(int state) {
        if (channel != null && channel.getState() == 0) {
            if (request != null) {
                request.fail(143);
            }
            ResponseDispatcher.getInstance().removeListener(waitCommand);
            cancelTimeout();
            cancelProcess();
        }
    }

    @Override
    public void onResponse(Response test, TagPath path) {
        ResponseDispatcher.getInstance().removeListener(waitCommand);
        cancelTimeout();
        // A null reply is treated the same as an invalid one.
        if (test != null) {
            if (test.getValid()) {
                handleCardStatus(test);
            } else {
                request.fail(144);
            }
        } else {
            request.fail(144);
        }
        // finish runs on every path, including after a failure.
        finish();
    }

    @Override
    public void onTimeout() {
        ResponseDispatcher.getInstance().removeListener(waitCommand);
        request.fail(142);
        super.onTimeout();
    }
}

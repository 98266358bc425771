/*
 * Base for one step of a terminal exchange: every constructor stores the Connection, registers
 * this object as its listener and prepares a Handler that calls onTimeout once startTimeout arms
 * it. A subclass implements start and reacts in onResponse or onStateChanged. A step ends through
 * finish, either directly or via onTimeout and cancelProcess; finish stops the timer, detaches
 * from the connection and calls onStepCompleted on each registered listener. Helpers split card
 * strings at '=' or 'D', pack integers and derive the request's transaction type from its status.
 */
package com.torbetix.mpos.core;

import android.os.Handler;
import android.util.Log;

import com.torbetix.core.Connection;
import com.torbetix.core.StateListener;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseHandler;
import com.torbetix.messaging.MessageFormatter;
import com.torbetix.tlv.TagPath;
import com.torbetix.transaction.Transaction;
import com.torbetix.transaction.TransactionData;

import java.util.ArrayList;

public abstract class BaseProcess implements ResponseHandler, StateListener
{
    protected Connection channel = null;
    protected TransactionData request = null;
    protected Transaction packet = null;
    protected ArrayList<ProcessListener> listeners;
    protected final int offset = 0;
    protected final int step = 1;
    protected Handler timeoutHandler;
    protected Runnable timeoutRunnable;

    public BaseProcess(Connection channel)
    {
        initialize(channel);
    }

    public BaseProcess(Connection channel, Transaction transaction)
    {
        initWithPacket(channel, transaction);
    }

    public BaseProcess(Connection channel, TransactionData request)
    {
        initWithRequest(channel, request);
    }

    protected void initialize(Connection channel)
    {
        this.channel = channel;
        this.channel.setListener(this);

        listeners = new ArrayList<>();
        // Handler() binds to the Looper of the constructing thread, so a process must be built on
        // a thread that has a Looper, and its timeout runs on that thread.
        timeoutHandler = new Handler();

        timeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                onTimeout();
            }
        };
    }

    protected void initWithPacket(Connection channel, Transaction packet)
    {
        initialize(channel);

        this.packet = packet;
        this.channel.setListener(this);
        // This replaces the list that initialize created with a new empty one, so listeners have
        // to be added after construction.
        listeners = new ArrayList<>();
    }

    protected void initWithRequest(Connection channel, TransactionData request)
    {
        initialize(channel);

        this.request = request;
        this.channel.setListener(this);
        listeners = new ArrayList<>();
    }

    @Override
    public void onStateChanged(int state)
    {
    }

    protected void onTimeout()
    {
        Log.i("mPOS Core", "Timout occured!");
        cancelProcess();
    }

    protected void startTimeout(long delay)
    {
        // Removing any pending runnable first keeps at most one timeout armed, so a second call
        // restarts the countdown instead of adding another.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        Log.i("mPOS Core", "Starting timeout");
        timeoutHandler.postDelayed(timeoutRunnable, delay);
    }

    public void addListener(ProcessListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void onResponse(Response response, TagPath path)
    {
    }

    // Returns the four characters after the '=' or 'D' separator
    protected String extractField(String str)
    {
        String fieldValue = null;

        if ((str != null) && (str.trim().length() > 0))
        {
            int fieldNameIndex = str.indexOf('=');

            // For "1234567890123456=2512" the '=' is at index 16 and 21 characters are present, so
            // characters 17 to 20 give "2512". A '=' at index 0, or fewer than four characters
            // after it, leaves the result null.
            if ((fieldNameIndex > 0) && (str.length() >= (fieldNameIndex + 5)))
            {
                fieldValue = str.substring((fieldNameIndex + 1), fieldNameIndex + 5);
            }
            else if (fieldNameIndex < 0)
            {
                fieldNameIndex = str.indexOf('D');
                fieldValue = str.substring((fieldNameIndex + 1), fieldNameIndex + 5);
            }
        }

        return fieldValue;
    }

    protected String extractPan(String str)
    {
        int indexVal;
        String panVal = null;

        try
        {
            if ((str != null) && (str.trim().length() > 0))
            {
                indexVal = str.indexOf('=');

                // 'D' is used only when no '=' exists, so "1234D2512" gives "1234". A separator at
                // index 0, or neither separator, leaves null.
                if (indexVal < 0)
                {
                    indexVal = str.indexOf('D');
                }

                if (indexVal > 0)
                {
                    panVal = str.substring(0, indexVal);
                }
            }
        }
        catch (Exception ex)
        {
            Log.i("mPOS Core", "Exception in getContactlessPAN() :: ");
        }

        return panVal;
    }

    protected byte[] intToThreeBytes(int value)
    {
        byte[] buffer = new byte[3];

        for (int idx = 2; idx >= 0; idx--)
        {
            buffer[idx] = (byte) (value & 0xFF);
            value >>= 8;
        }

        // After three shifts, value holds the input's top byte. For non-negative input its bit 7
        // is clear, so byte 0 is unchanged: 0x123456 gives 12 34 56. The arithmetic shift keeps a
        // negative input negative, so bit 7 of byte 0 is set: -1 gives FF FF FF.
        buffer[0] = (byte) ((value & -128) | buffer[0]);

        return buffer;
    }

    protected void cancelTimeout()
    {
        Log.i("mPOS Core", "Cancel timeout - data has probably been received");
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    public abstract void start();

    public void cancelProcess()
    {
        Log.i("mPOS Core", "Cancelling process");

        if (request != null)
        {
            if ((request.getNotifyStatus() == 142) 
                    || (request.getNotifyStatus() == 150) 
                    || (request.getNotifyStatus() == 104))
            {
                channel.removeListener(this);
            }
        }

        timeoutHandler.removeCallbacks(timeoutRunnable);

        // Disconnect is requested only when the connection state is not 0; finish runs in both
        // cases, so listeners are still told.
        if (channel.getState() != 0)
        {
            channel.disconnect();
        }

        finish();
    }

    protected void finish()
    {
        cancelTimeout();
        channel.removeListener(this);

        for (ProcessListener listener : listeners)
        {
            listener.onStepCompleted(this);
        }
    }

    protected void handleStatusCode()
    {
        MessageFormatter fmt = new MessageFormatter();

        // Only statuses 2, 5, 91, 92 and 98 change the transaction type; any other status leaves
        // it as it was. Request must be non-null here.
        switch (request.getTransactionStatus())
        {
            case 2:
                if (request.isReversed() && fmt.isValidServiceCode(request))
                {
                    request.setTransactionType(81);
                }
                else
                {
                    request.setTransactionType(11);
                }
                break;
            case 5:
                String statusStr = new String(fmt
                        .buildCardCode(request.getTransactionStatus(), request.getCvmHex()));

                if ((statusStr != null) && (statusStr.trim().length() > 0))
                {
                    // Integer.parseInt throws NumberFormatException when the built code is not a
                    // decimal integer, and nothing here catches it.
                    request.setTransactionType(Integer.parseInt(statusStr));
                }
                break;
            case 91:
                request.setTransactionType(91);
                break;
            case 92:
                request.setTransactionType(92);
                break;
            case 98:
                request.setTransactionType(98);
                break;
        }
    }

    protected boolean hasResponseData()
    {
        return (request.getResponseData() != null) && (request.getResponseData().length > 0);
    }

    protected void populateFields()
    {
        byte[] responseData = request.getResponseData();

        // Fields are filled only when the response has at least two bytes and bit 0 of the second
        // byte is clear. For example, a second byte of 0x02 populates them and 0x03 does not. Both
        // values are cut from the request's card salt string.
        if ((hasResponseData())
                && (responseData != null) && (responseData.length > 1)
                && ((responseData[1] & 0x1) == 0))
        {
            request.setExpiryDate(extractField(request.getCardSalt()));
            request.setPan(extractPan(request.getCardSalt()));
        }
    }
}

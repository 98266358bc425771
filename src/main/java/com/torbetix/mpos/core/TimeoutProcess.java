/*
 * Runs one step that registers a ResponseFilter with the ResponseDispatcher, arms a 60000 ms
 * timeout and sends an AbortCommand frame over the connection. The step ends on whichever comes
 * first: a response, the connection reaching state 0, or the timeout. Each path removes the filter
 * and ends the step so that listeners are notified. Where it applies, the request is failed with
 * 144, 143 or 142 respectively.
 */
package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.AbortCommand;
import com.torbetix.tlv.TagPath;
import com.torbetix.transaction.TransactionData;

public class TimeoutProcess extends BaseProcess
{
    protected ResponseFilter timeoutTask;
    Frame reader = null;

    public TimeoutProcess(Connection channel, TransactionData request)
    {
        super(channel, request);
        createTask();
    }

    private void createTask()
    {
        timeoutTask = new ResponseFilter(this);
    }

    @Override
    public void start()
    {
        ResponseDispatcher.getInstance().addListener(timeoutTask);

        startTimeout(60000L);
        reader = new AbortCommand();
        channel.sendFrame(reader);
    }

    @Override
    public void onStateChanged(int state)
    {
        if (channel != null)
        {
            if (channel.getState() == 0)
            {
                if (request != null)
                {
                    request.fail(143);
                }

                ResponseDispatcher.getInstance().removeListener(timeoutTask);

                // Cancel the data timeout
                cancelTimeout();
                cancelProcess();
            }
        }
    }

    @Override
    public void onResponse(Response response, TagPath tagPath)
    {
        ResponseDispatcher.getInstance().removeListener(timeoutTask);

        // A response arrived, so stop the timeout
        cancelTimeout();

        // An invalid response still finishes the step; only the request is marked failed.
        if (!response.getValid())
        {
            request.fail(144);
        }

        finish();
    }

    @Override
    public void onTimeout()
    {
        ResponseDispatcher.getInstance().removeListener(timeoutTask);
        request.fail(142);

        super.onTimeout();
    }
}

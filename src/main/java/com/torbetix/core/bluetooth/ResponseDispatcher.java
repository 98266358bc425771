/*
 * Hands each completed Response to every registered ResponseFilter whose rule fits it. The
 * listener list and the response history are static, so all instances share them, and the first
 * constructor call creates them. dispatch goes through getInstance first, so both exist before
 * use.
 */
package com.torbetix.core.bluetooth;

import com.torbetix.tlv.TagPath;

import java.util.ArrayList;

public class ResponseDispatcher {
    protected static ArrayList<ResponseFilter> listeners;
    protected static ResponseDispatcher instance = null;
    protected static ArrayList<Response> responses;

    public ResponseDispatcher() {
        if (responses == null) {
            responses = new ArrayList<Response>();
        }
        if (listeners == null)
            listeners = new ArrayList<ResponseFilter>();
    }

    public static ResponseDispatcher getInstance() {
        if (instance == null) {
            instance = new ResponseDispatcher();
        }
        return instance;
    }

    public static void dispatch(Response data) {
        getInstance().addResponse(data);
        // Iterates over a copy, so handlers can add or remove filters while a response is being
        // dispatched.
        ResponseFilter[] list = (ResponseFilter[])listeners.toArray(new ResponseFilter[0]);

        // A matchAll filter gets every response. Any other filter needs parsed data that matches
        // its expected tag path, and it is handed that path.
        for (ResponseFilter filter : list)
            if (((filter != null) && (filter.isMatchAll())) ||
                    ((data != null) && (data.getParsedData() != null) && (filter != null) && (filter.getExpected() != null) &&
                            (data.getParsedData().matchesAny(new TagPath[] { filter.getExpected() })))) {
                TagPath dispatchNode = null;
                if (filter.getExpected() != null) dispatchNode = filter.getExpected();
                filter.getHandler().onResponse(data, dispatchNode);
            }
    }

    protected void addResponse(Response data)
    {
        responses.add(data);
    }
    public void addListener(ResponseFilter responseFilter) {
        listeners.add(responseFilter);
    }

    public void clearListeners() {
        if (listeners != null)
            listeners.clear();
    }

    public void removeListener(ResponseFilter listener) {
        listeners.remove(listener);
    }
}

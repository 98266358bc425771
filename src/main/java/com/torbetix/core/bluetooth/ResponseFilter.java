/*
 * Pairs a ResponseHandler with the rule ResponseDispatcher uses to pick responses for it: match
 * everything, or match a TLV tag path.
 */
package com.torbetix.core.bluetooth;

import com.torbetix.tlv.TagPath;

public class ResponseFilter {
    protected ResponseHandler handler;
    protected TagPath expected;
    protected boolean matchStatus;
    protected boolean matchSolicited;
    protected boolean matchAll;

    /**
     * The only constructor that sets matchAll. The handler then receives every response, with a
     * null path.
     */
    public ResponseFilter(ResponseHandler responseListener) {
        init(responseListener, null, true, true, true);
    }

    /**
     * Matches responses whose parsed data contains expectedNode.
     */
    public ResponseFilter(ResponseHandler responseListener, TagPath expectedNode) {
        init(responseListener, expectedNode, true, true, false);
    }

    public ResponseFilter(ResponseHandler responseListener, TagPath expectedNode, boolean matchStatus, boolean matchSolicited) {
        init(responseListener, expectedNode, matchStatus, matchSolicited, false);
    }

    /**
     * With no expected path and matchAll false, dispatch never selects this filter.
     */
    public ResponseFilter(ResponseHandler responseListener, boolean matchStatus, boolean matchSolicited) {
        init(responseListener, null, matchStatus, matchSolicited, false);
    }

    protected void init(ResponseHandler handler, TagPath expectedNode, boolean matchStatus, boolean matchSolicited, boolean matchAll) {
        this.handler = handler;
        this.expected = expectedNode;
        this.matchStatus = matchStatus;
        this.matchSolicited = matchSolicited;
        this.matchAll = matchAll;
    }

    public boolean isMatchAll() {
        return this.matchAll;
    }

    public TagPath getExpected() {
        return this.expected;
    }

    public ResponseHandler getHandler() {
        return this.handler;
    }
}

package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

/**
 * A directive carried inside a template, such as a list item's click action.
 */
public class LPAVSDirective {
    private Payload payload;

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private DestinationBean destination;

        public DestinationBean getDestination() {
            return destination;
        }
    }
}

/*
 * Immutable event carrying one call action string, fixed at construction.
 */
package com.norrerex.callsdk.pip;

public class CallScreenEvent {
    private final String callAction;

    public CallScreenEvent(String callAction) {
	this.callAction = callAction;
    }

    public String getCallAction() {
	return callAction;
    }
}

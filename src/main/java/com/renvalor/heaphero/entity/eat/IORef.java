/*
 * Names six kinds of reference views, incoming and outgoing, each in a plain, children and chart
 * form, and maps text onto them while ignoring case.
 */
package com.renvalor.heaphero.entity.eat;

public enum IORef {

    INCOMING,OUTGOING,
    INCOMING_CHILDREN,OUTGOING_CHILDREN,
    INCOMING_CHART,OUTGOING_CHART;

    /**
     * Unlike valueOf, matching ignores case and an unknown name returns null instead of throwing;
     * a null type throws NullPointerException at the first equalsIgnoreCase call.
     */
    public static IORef getlineantValueOf(String type) {
        if (type.equalsIgnoreCase(INCOMING.name())) {
            return INCOMING;
        } else if (type.equalsIgnoreCase(OUTGOING.name())) {
            return OUTGOING;
        } else if (type.equalsIgnoreCase(INCOMING_CHILDREN.name())) {
            return INCOMING_CHILDREN;
        } else if (type.equalsIgnoreCase(OUTGOING_CHILDREN.name())) {
            return OUTGOING_CHILDREN;
        } else if (type.equalsIgnoreCase(INCOMING_CHART.name())) {
            return INCOMING_CHART;
        } else if (type.equalsIgnoreCase(OUTGOING_CHART.name())) {
            return OUTGOING_CHART;
        }
        return null;
    }
}

/*
 * Carries one call state and also records, in a static shared by every instance, the state of the
 * most recently created event.
 */
package com.nortedor.model.eventbus;

public class CallEvent {

    private static int sLastState = -1;

    private int state;

    public CallEvent(int state) {
        this.state = state;
        sLastState = state;
    }

    public int getState() {
        return state;
    }

    public static int getLastState() {
        return sLastState;
    }

    public static void resetLastState() {
        sLastState = 0;
    }
}

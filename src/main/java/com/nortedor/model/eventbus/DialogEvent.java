/*
 * Immutable message holding one open-or-closed flag, fixed at construction.
 */
package com.nortedor.model.eventbus;

public class DialogEvent {

    private boolean mOpen;

    public DialogEvent(boolean open) {
        mOpen = open;
    }

    public boolean isOpen() {
        return mOpen;
    }
}

/*
 * Facade over NavigationManager pinned to stack id 0. The constructor registers that stack and
 * marks it open, so the push and pop calls, which act on the open stack, and the id-based calls
 * all reach the same stack. getFullNavigationManager exposes the underlying manager. If the open
 * stack is changed there, push and pop act on that stack while the id-based methods here still use
 * stack 0.
 */
package com.nortedor.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Deque;

/**
 * Manager used to manage only the first navigation stack.
 */
public class SimpleNavigationManager {
    private static final int STACK_ID = 0;

    private NavigationManager mNavigationManager;

    public SimpleNavigationManager(FragmentManager fragmentManager, int containerId) {
        mNavigationManager = new NavigationManager(fragmentManager, containerId);
        // Registering and opening happen together here, so the instance is usable as soon as it is
        // built.
        mNavigationManager.registerStack(STACK_ID);
        mNavigationManager.setOpenStackId(STACK_ID);
    }

    public void unregister() {
        // The constructor is the only place stack 0 is registered, so nothing in this class
        // registers it again after this call.
        mNavigationManager.unregisterStack(STACK_ID);
    }

    public boolean isEmpty() {
        return mNavigationManager.isEmpty(STACK_ID);
    }

    public int getSize() {
        return mNavigationManager.getStackSize(STACK_ID);
    }

    public void clear() {
        mNavigationManager.clear(STACK_ID);
    }

    public void addFragment(Fragment fragment) {
        mNavigationManager.addFragment(STACK_ID, fragment);
    }

    public Fragment getLast() {
        return mNavigationManager.getLast(STACK_ID);
    }

    public Deque<Fragment> getFragments() {
        return mNavigationManager.getFragments(STACK_ID);
    }

    public void push(Fragment fragment, NavigationManager.Animation animation) {
        // Goes through the open stack rather than STACK_ID, which matches stack 0 only while
        // nothing else changes the open stack.
        mNavigationManager.pushToOpen(fragment, animation);
    }

    public Fragment pop(boolean replace, NavigationManager.Animation animation) {
        return mNavigationManager.popFromOpen(replace, animation);
    }

    public Fragment popUntilFirst(NavigationManager.Animation animation) {
        return mNavigationManager.popOpenUntilFirst(animation);
    }

    /**
     * Returning the shared manager lets callers reach stacks and settings that this facade keeps
     * to stack 0.
     */
    public NavigationManager getFullNavigationManager() {
        return mNavigationManager;
    }

    public void setResult(Bundle result) {
        mNavigationManager.setResult(result);
    }

    public Bundle getResult() {
        return mNavigationManager.getResult();
    }

    public void setListener(NavigationManager.OnChangeListener listener) {
        mNavigationManager.setListener(listener);
    }
}

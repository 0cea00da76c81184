/*
 * Keeps one back stack of fragments per integer stack id for bottom-bar navigation and shows the
 * top of the open stack in a single container. Stacks are deques with the top at the tail; push
 * and pop change the deque, then replace or remove the fragment through the FragmentManager. A
 * result set with setResult is handed once into the arguments of the next shown fragment, and a
 * listener hears of each replacement 150 ms later. A stack must be registered before fragments can
 * be added to it.
 */
package com.nortedor.util;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Manages "bottom bar" fragment navigation.
 */
public class NavigationManager {
    /**
     * The key under which a pending result is put into the arguments of the shown fragment.
     */
    public static final String EXTRA_RESULT = "NavigationManager.EXTRA_RESULT";

    /**
     * Maps each stack id to its deque; an id never registered reads as null, which size checks
     * treat as empty and adds and pushes ignore.
     */
    private SparseArray<Deque<Fragment>> mBackStacks;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    /**
     * Stays 0 until openStack or setOpenStackId changes it.
     */
    private int mOpenStackId;
    private OnChangeListener mListener;
    private Bundle mResult;
    private Handler mListenerHandler;

    public NavigationManager(FragmentManager fragmentManager, int containerId) {
        mBackStacks = new SparseArray<>();
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
        mListenerHandler = new Handler();
    }

    public void setListener(OnChangeListener listener) {
        mListener = listener;
    }

    public void setResult(Bundle args) {
        mResult = args;
    }

    public Bundle getResult() {
        return mResult;
    }

    public void registerStack(int stackId) {
        if (mBackStacks.get(stackId) == null) {
            Deque<Fragment> backStack = new ArrayDeque<>();
            mBackStacks.put(stackId, backStack);
        }
    }

    /**
     * The default fragment is only queued, not shown, until openStack displays it. If the stack
     * already exists, its content is kept and the default is not added.
     */
    public void registerStack(int stackId, Fragment defaultFragment) {
        if (mBackStacks.get(stackId) == null) {
            Deque<Fragment> backStack = new ArrayDeque<>();
            mBackStacks.put(stackId, backStack);
            addFragment(stackId, defaultFragment);
        }
    }

    public void unregisterStack(int stackId) {
        clear(stackId);

        if (mBackStacks.get(stackId) != null) {
            mBackStacks.get(stackId).clear();
            mBackStacks.remove(stackId);
        }
    }

    public void unregisterAllStack() {
        clearAll();
        mBackStacks.clear();
    }

    public int getStackSize(int stackId) {
        return mBackStacks.get(stackId) != null ? mBackStacks.get(stackId).size() : 0;
    }

    public boolean isEmpty(int stackId) {
        return getStackSize(stackId) == 0;
    }


    public void addFragment(int stackId, Fragment fragment) {
        if (mBackStacks.get(stackId) != null) {
            mBackStacks.get(stackId).add(fragment);
        }
    }

    public void clear(int stackId) {
        int count = getStackSize(stackId);
        // After the first pass the stack is empty, so the loop runs once for a registered
        // non-empty stack and not at all otherwise, with all removals in one committed
        // transaction.
        while (count > 0) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();

            Deque<Fragment> backStack = mBackStacks.get(stackId);
            for (Fragment frag : backStack) {
                ft.remove(frag);
            }
            backStack.clear();
            ft.commit();

            count = getStackSize(stackId);
        }
    }

    public void clearAll() {
        // A single transaction removes the fragments of every stack, but the stacks themselves
        // stay registered.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        for (int i = 0, size = mBackStacks.size(); i < size; i++) {
            Deque<Fragment> backStack = mBackStacks.valueAt(i);
            for (Fragment frag : backStack) {
                ft.remove(frag);
            }
            backStack.clear();
        }
        ft.commit();
    }

    /**
     * Changes only which stack push and pop act on; nothing is shown.
     */
    public void setOpenStackId(int openStackId) {
        mOpenStackId = openStackId;
    }

    public void openStack(int stackId, boolean fade) {
        Fragment fragment = getLast(stackId);
        if (fragment != null) {
            mOpenStackId = stackId;
            replaceFragment(fragment,
                    fade ?
                            Animation.FADE :
                            Animation.NONE);
        }
    }

    public Fragment getLast(int stackId) {
        return mBackStacks.get(stackId) != null ?
                mBackStacks.get(stackId).peekLast() :
                null;
    }

    public Deque<Fragment> getFragments(int stackId) {
        return mBackStacks.get(stackId);
    }

    public void pushToOpen(Fragment newFragment, Animation animation) {
        if (mBackStacks.get(mOpenStackId) != null) {
            mBackStacks.get(mOpenStackId).add(newFragment);
            replaceFragment(newFragment, animation);
        }
    }

    public Fragment popFromOpen(boolean replace, Animation animation) {
        // The top is dropped, then the new top is either shown in the container or, with replace
        // false, removed from the fragment manager. Returns the new top, or null when the open
        // stack was empty or had one entry.
        if (!isEmpty(mOpenStackId)) {
            mBackStacks.get(mOpenStackId).pollLast();
            Fragment fragment = getLast(mOpenStackId);
            if (fragment != null) {
                if (replace) {
                    replaceFragment(fragment, animation);
                } else {
                    removeFragment(fragment);
                }
            }

            return fragment;
        }
        return null;
    }

    /**
     * Pops down to the first fragment and shows only at the last step. With four entries, the pops
     * at sizes 4 and 3 remove entries three and two without showing, and the pop at size 2 shows
     * the first. Under two entries nothing changes and the current top is returned.
     */
    public Fragment popOpenUntilFirst(Animation animation) {
        int stackSize = getStackSize(mOpenStackId);
        if (stackSize < 2) {
            return getLast(mOpenStackId);
        }

        do {
            popFromOpen(stackSize == 2, animation);
            stackSize = getStackSize(mOpenStackId);
        } while (stackSize > 1);

        return getLast(mOpenStackId);
    }

    private void replaceFragment(Fragment fragment, Animation animation) {
        Animation finalAnimation = animation;
        // A null animation falls back to FADE.
        if (animation == null) {
            finalAnimation = Animation.FADE;
        }
        // The pending result is added under EXTRA_RESULT alongside any existing arguments, then
        // cleared so it is passed only once.
        if (mResult != null) {
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }

            args.putBundle(EXTRA_RESULT, mResult);
            mResult = null;
            fragment.setArguments(args);
        }

        // commitAllowingStateLoss lets the swap go ahead even after the activity state has been
        // saved, at the risk of it being lost on restore.
        mFragmentManager.beginTransaction()
                .replace(mContainerId, fragment)
                .commitAllowingStateLoss();

        if (mListener != null) {
            // Runs 150 ms later on the constructing thread. mListener is read when the task runs,
            // not when it is posted, and a listener cleared by then is not called.
            mListenerHandler.postDelayed(() -> {
                if (mListener != null) {
                    mListener.onFragmentReplaced(fragment);
                }
            }, 150);
        }
    }

    private void removeFragment(Fragment fragment) {
        mFragmentManager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
    }

    //region Interface

    public interface OnChangeListener {
        void onFragmentReplaced(Fragment f);
    }

    //endregion

    //region Nested

    public enum Animation {
        NONE, FADE
    }

    //endregion
}

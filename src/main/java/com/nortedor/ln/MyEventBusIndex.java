/*
 * Precomputed EventBus subscriber index that maps each subscriber class to its handler methods, so
 * handlers are found by name instead of by scanning annotations. The static block registers each
 * class once, and getSubscriberInfo returns null for any class not registered here.
 */
package com.nortedor.ln;

import com.nortedor.model.eventbus.CallEvent;
import com.nortedor.model.eventbus.DialogEvent;
import com.nortedor.view.FeaturedItemView;
import com.nortedor.view.FullscreenVideoDialog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true flag tells EventBus to also consult superclass subscriber info; onCallEvent
        // takes CallEvent and is delivered on the main thread.
        putIndex(new SimpleSubscriberInfo(FullscreenVideoDialog.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCallEvent", CallEvent.class, ThreadMode.MAIN),
        }));

        // FeaturedItemView gets CallEvent and DialogEvent, both on the main thread; the method
        // names must match its declared methods exactly because EventBus resolves them by name.
        putIndex(new SimpleSubscriberInfo(FeaturedItemView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCallEvent", CallEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDialogEvent", DialogEvent.class, ThreadMode.MAIN),
        }));

    }

    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}

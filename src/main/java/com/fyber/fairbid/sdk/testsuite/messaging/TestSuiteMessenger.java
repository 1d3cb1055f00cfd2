/*
 * Routes messages posted to one main-looper Handler to the callbacks registered for their what
 * code, so several listeners can share a code.
 */
package com.fyber.fairbid.sdk.testsuite.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class TestSuiteMessenger {
    public static final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public final boolean handleMessage(final Message message) {
            // Registration and dispatch share the class lock; dispatch goes over a copy, so a
            // callback that registers or unregisters during dispatch changes only later messages.
            synchronized (TestSuiteMessenger.class) {
                for (final Handler.Callback callback : new ArrayList<>(callbacksByWhat.get(message.what, Collections.<Handler.Callback>emptyList()))) {
                    callback.handleMessage(message);
                }
            }
            // Every message is marked handled, whether or not any callback was registered for its
            // code.
            return true;
        }
    });
    /**
     * Declared after handler but read only when a message is processed, after class initialization
     * has finished.
     */
    private static final SparseArray<List<Handler.Callback>> callbacksByWhat = new SparseArray<>();

    public static void register(final int what, final Handler.Callback callback) {
        synchronized (TestSuiteMessenger.class) {
            final List<Handler.Callback> callbackList = callbacksByWhat.get(what, new
                    LinkedList<Handler.Callback>());
            // Duplicates are kept, so a callback registered twice runs twice per message.
            callbackList.add(callback);
            callbacksByWhat.put(what, callbackList);
        }
    }

    public static void unregister(final int what, final Handler.Callback callback) {
        synchronized (TestSuiteMessenger.class) {
            final List<Handler.Callback> callbackList = callbacksByWhat.get(what, new
                    LinkedList<Handler.Callback>());
            // Removes one occurrence at a time; unregistering from an unknown code stores an empty
            // list for it.
            callbackList.remove(callback);
            callbacksByWhat.put(what, callbackList);
        }
    }
}

/*
 * Holds the one FIFO of commands shared by producers and the processor thread. addCommand offers a
 * command and notifies under the instance monitor, which is the same monitor XmppCommandProcessor
 * waits on.
 */
package com.obririo.voip.xmpp;

import com.google.inject.Singleton;

import java.util.LinkedList;
import java.util.Queue;

@Singleton
class XmppCommandQueue {

    private static final XmppCommandQueue instance = new XmppCommandQueue();

    private final Queue<IXmppCommand> queue = new LinkedList<IXmppCommand>();

    public static XmppCommandQueue getInstance() {
        return instance;
    }

    void addCommand(IXmppCommand task) {
        synchronized (this) {
            queue.offer(task);
            // Wakes one thread waiting on this instance, which is the processor loop's wait in
            // XmppCommandProcessor.run.
            notify();
        }
    }

    IXmppCommand poll() {
        synchronized (this) {
            return queue.poll();
        }
    }

    boolean isEmpty() {
        return queue.isEmpty();
    }
}

/*
 * Runs the single loop that executes queued XMPP commands. run drains XmppCommandQueue, running
 * each command against this processor, then waits on the queue's monitor until addCommand or stop
 * notifies it. The three nested command classes call the private do methods, which pass their
 * arguments to the one XmppAdapter created in the constructor. stop sets the exit flag and wakes
 * the loop.
 */
package com.obririo.voip.xmpp;

class XmppCommandProcessor implements Runnable {
    private final XmppCommandQueue queue = XmppCommandQueue.getInstance();
    private boolean shouldStop = false;
    private XmppAdapter messenger;

    XmppCommandProcessor() {
        messenger = new XmppAdapter();
    }

    @Override
    public void run() {
        while (!shouldStop) {
            while (!queue.isEmpty()) {
                // Commands run one at a time, in FIFO order, on this thread. No queue lock is held
                // while a command runs, so producers can keep adding commands during a slow
                // connect.
                final IXmppCommand command = queue.poll();
                command.executeCommand(this);
            }
            synchronized (queue) {
                try {
                    // Woken by addCommand's notify or by stop. An interrupt is only logged and the
                    // loop continues. A command added since the drain is run without waiting.
                    if (queue.isEmpty() && !shouldStop) queue.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isConnected() {
        return messenger.isConnected();
    }

    public void stop() {
        messenger.close();
        // Takes effect when the loop next reads the flag, after the current drain; a waiting
        // thread is woken for it.
        shouldStop = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    private void doConnect() {
        messenger.connect();
    }

    private void doDisconnect() {
        messenger.disconnect();
    }

    private void doSendMessage(long messageId, String recipientId, String text, String otherData) {
        messenger.sendMessage(messageId, recipientId, text, otherData);
    }

    /**
     * Captures the message fields when the command is enqueued; they reach the adapter unchanged
     * when the processor thread runs it.
     */
    static class XmppSendMessageCommand implements IXmppCommand {

        private final long messageId;
        private final String recipientId;
        private final String text;
        private final String otherData;

        XmppSendMessageCommand(long messageId, String recipientId, String text, String otherData) {
            this.messageId = messageId;
            this.recipientId = recipientId;
            this.text = text;
            this.otherData = otherData;
        }

        @Override
        public void executeCommand(XmppCommandProcessor messenger) {
            messenger.doSendMessage(messageId, recipientId, text, otherData);
        }
    }

    /**
     * Carries no data; running it calls the adapter's disconnect on the processor thread.
     */
    static class XmppDisconnectCommand implements IXmppCommand {
        @Override
        public void executeCommand(XmppCommandProcessor messenger) {
            messenger.doDisconnect();
        }
    }

    static class XmppConnectCommand implements IXmppCommand {
        @Override
        public void executeCommand(XmppCommandProcessor messenger) {
            messenger.doConnect();
        }
    }
}

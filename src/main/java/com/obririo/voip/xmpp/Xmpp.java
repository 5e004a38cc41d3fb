/*
 * Keeps one XMPP session's lifecycle in a stateless4j state machine (Disconnected,
 * VerifyingConfig, Connecting, Connected, Disconnecting) and routes messages between the app and
 * the service. Public start, stop and restart calls and network changes queue work on a two-thread
 * executor, while connection callbacks fire triggers directly; both lock mStateMachine, and the
 * entry actions run inside that lock, notify state listeners and call connect() or disconnect().
 * mReconnectDelaySec carries intent across these steps: -1 means stay down, MIN_VALUE means not
 * yet decided, and 0 or more is the delay the Disconnected entry action uses to schedule
 * RECONNECTOR. A once-a-minute checker restarts the session when server pings stop, and subclasses
 * supply storage, uploads, notifications and parsing.
 */
package com.obririo.voip.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.google.inject.Inject;
import com.obririo.voip.StateMachineException;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.utils.network.Connectivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Xmpp extends XmppServiceAccessor implements IAppAccessor, IXmpp, Connectivity.Listener {

  /**
   * Loaded by the VerifyingConfig entry action with getUsername(); getMessagingConfiguration
   * returns its data.
   */
  protected final XmppAccountDataProviderBase mXmppData;
  protected final SharedPreferences mPreferences;


  // *******************************************************************************************
  // Xmpp service management
  // *******************************************************************************************
  //region Xmpp service management
  @Inject
  protected Xmpp(Context aContext, SharedPreferences pref, XmppAccountDataProviderBase xmppData) {
     super(aContext);

    mPreferences = pref;
    mXmppData = xmppData;

    // Starts in Disconnected. The action fields used by the configuration are declared further
    // down, but Java runs instance initializers before this body, so they are already set here; a
    // subclass override of getStateMachineConfiguration runs before that subclass's own field
    // initializers.
    mStateMachine = new StateMachine<IXmpp.State, IXmpp.Trigger>(IXmpp.State.Disconnected, getStateMachineConfiguration());
    // Plain HashSets, guarded by synchronizing on the set itself in every add, remove and notify
    // loop.
    mStateListeners = new HashSet<IXmppStateListener>();
    mEventListeners = new HashSet<IXmppEventListener>();
  }

  @Override
  public void init() {
    startService();
    mConnectivity.addListener(this);
    // First check one minute after init, then every minute; the checker acts only in Connected.
    mThreadsExecutor.scheduleAtFixedRate(PERIODIC_PING_CHECKER, 1, 1, TimeUnit.MINUTES); // Every minute
  }

  @Override
  public void deinit() {
    stopService();
    // shutdownNow also drops any pending RECONNECTOR; afterwards the executor rejects new tasks,
    // so this instance cannot be started again with init().
    mThreadsExecutor.shutdownNow();
    mConnectivity.removeListener(this);
  }
  //endregion


  // *******************************************************************************************
  // Xmpp service access
  // *******************************************************************************************
  //region Xmpp service access
  private static final String TAG = Xmpp.class.getSimpleName();

  /**
   * Milliseconds of ping silence tolerated in Connected; since the checker runs once a minute, a
   * restart comes between one and two minutes after the last ping.
   */
  private static final int PING_GUARD_PERIOD = 60 * 1000; // 1 minute
  /**
   * Stop sentinel: DISCONNECTED_ACTION schedules nothing and RECONNECTOR does nothing while it is
   * set.
   */
  private static final int NO_RECONNECTION_DELAY = -1;
  /**
   * Set on start and on reaching Connected; onXmppDisconnected turns it into the 20-second
   * default.
   */
  private static final int DELAY_UNSPECIFIED = Integer.MIN_VALUE;
  private static final int DEFAULT_RECONNECTION_DELAY_SEC = 20;

  /**
   * Field-injected after the constructor returns, so init, deinit and startXmpp must not run
   * before injection finishes.
   */
  @Inject
  private Connectivity mConnectivity;

  /**
   * Always read and written while holding the mStateMachine lock.
   */
  private int mReconnectDelaySec;
  private long mLastPingTimestamp = Long.MAX_VALUE; // Far-future value, keeps the ping guard quiet until the first ping
  final ScheduledThreadPoolExecutor mThreadsExecutor = new ScheduledThreadPoolExecutor(Xmpp.THREADS_COUNT);


  @Override
  public void addXmppStateListener(IXmpp.IXmppStateListener aListener) {
    synchronized (mStateListeners) {
      mStateListeners.add(aListener);
    }
  }

  @Override
  public void removeXmppStateListener(IXmpp.IXmppStateListener aListener) {
    synchronized (mStateListeners) {
      mStateListeners.remove(aListener);
    }
  }

  /**
   * Runs from the entry actions while fireTrigger holds mStateMachine, so the lock order is
   * mStateMachine then mStateListeners. A listener that throws is logged and the rest still get
   * the transition.
   */
  private void notifyXmppStateChanged(Transition<IXmpp.State, IXmpp.Trigger> aTransition) {
    synchronized (mStateListeners) {
      for (IXmpp.IXmppStateListener listener : mStateListeners) {
        try {
          listener.onXmppStateChanged(aTransition);
        }
        catch (Exception ex) {
          PtLog.warn(TAG, ex);
        }
      }
    }

  }

  @Override
  public void addXmppEventListener(IXmpp.IXmppEventListener aListener) {
    synchronized (mEventListeners) {
      mEventListeners.add(aListener);
    }
  }

  @Override
  public void removeXmppEventListener(IXmpp.IXmppEventListener aListener) {
    synchronized (mEventListeners) {
      mEventListeners.remove(aListener);
    }
  }

  @Override
  public void startXmpp() {
    // Queued so the caller never waits on the state machine lock; state and network are checked
    // when the task runs, and the request is dropped if either fails.
    mThreadsExecutor.execute(new Runnable() {
      @Override
      public void run() {
        synchronized (mStateMachine) {
          if (mStateMachine.isInState(IXmpp.State.Disconnected) && mConnectivity.isNetworkAvailable()) {
            mReconnectDelaySec = DELAY_UNSPECIFIED;
            // The chain runs on this thread: VerifyingConfig's entry action fires the next
            // trigger, which may reach Connecting and call connect() before this returns.
            fireTrigger(IXmpp.Trigger.StartXmpp, null);
          }
        }
      }
    });
  }

  @Override
  public void stopXmpp() {
    mThreadsExecutor.execute(new Runnable() {
      @Override
      public void run() {
        synchronized (mStateMachine) {
          // Set before the check so a stop requested during VerifyingConfig or Connecting is
          // remembered: onXmppConnected then stops right after connecting, and a failed connect
          // skips the reconnect.
          mReconnectDelaySec = NO_RECONNECTION_DELAY;
          // StopXmpp is permitted only from Connected.
          if (mStateMachine.canFire(IXmpp.Trigger.StopXmpp)) {
            fireTrigger(IXmpp.Trigger.StopXmpp, null);
          }
        }
      }
    });
  }

  @Override
  public void forceRestartXmpp() {
    mThreadsExecutor.execute(new Runnable() {
      @Override
      public void run() {
        synchronized (mStateMachine) {
          // A delay of 0 makes DISCONNECTED_ACTION schedule RECONNECTOR at once when the
          // disconnect completes, unless a stop is requested meanwhile.
          mReconnectDelaySec = 0;
          if (!mStateMachine.isInState(IXmpp.State.Disconnecting) && !mStateMachine.isInState(IXmpp.State.Disconnected)) {
            fireTrigger(IXmpp.Trigger.StopXmpp, null);
          }
        }
      }
    });
  }

  @Override
  public void reset() {
    // Same as stopXmpp: the session goes down and no reconnect is scheduled.
    stopXmpp();
  }

  @Override
  public void onNetworkConnectivityChanged(Connectivity.NetworkType aNetworkType) {
    // Runs on the caller's thread; startXmpp checks state and network again when its task runs.
    synchronized (mStateMachine) {
      if (aNetworkType.isNetworkAvailable() && mStateMachine.isInState(IXmpp.State.Disconnected) && (canConnect())) {
        startXmpp();
      }
    }
  }

  @Override
  public void sendMessage(String aToId, IXmppMessage aMessage) {
    // Messages that report they cannot be sent are dropped without being stored.
    if (aMessage.canBeSent()) {
      PtLog.debug(TAG, String.format(Locale.US, "Sending message: to: '%s', type: '%d', text: '%s', otherData: '%s'", aToId, aMessage.getType(), aMessage.getText(), aMessage.composeOtherData()));
      pushOutgoingMessageNotification(aMessage);
      // Stored before any network work; the returned id goes with the send so later callbacks can
      // address this record.
      long id = createMessage(aToId, -1, 1, aMessage.getInitialSentStatus(),
          1, aMessage.getFlags(), aMessage);

      try {
        // An upload failure is only logged and the text is still sent; the upload can be retried
        // after a later connect if fetchUndeliveredMessages returns this message.
        if (aMessage.hasLoadableData()) {
          uploadMessageData(aMessage);
        }

      }
      catch (IOException ex) {
        PtLog.warn(TAG, "Failed to upload data", ex);
      }

      // Sent whatever the current state; isReady() is not consulted.
      sendMessage(id, aToId, aMessage.getText(), aMessage.composeOtherData());
    }
  }

  @Override
  public boolean isReady() {
    // Only Connected counts; VerifyingConfig and Connecting do not.
    return mStateMachine.isInState(IXmpp.State.Connected);
  }

  @Override
  public IXmpp.State getCurrentState() {
    return mStateMachine.getState();
  }

  @Override
  public String getPropertyValue(String aKey, String aDefaultValue) {
    return mPreferences.getString(aKey, aDefaultValue);
  }

  @Override
  public MessagingConfiguration getMessagingConfiguration() throws XmppConfigException {
    return mXmppData.getData();
  }

  @Override
  public void onXmppConnected() {
    synchronized (mStateMachine) {
      if (mStateMachine.isInState(IXmpp.State.Connecting)) {
        // Captured before firing because CONNECTED_ACTION resets mReconnectDelaySec to
        // DELAY_UNSPECIFIED, which would erase a stop requested during Connecting.
        boolean stopRequested = mReconnectDelaySec == NO_RECONNECTION_DELAY;
        fireTrigger(IXmpp.Trigger.ConnectingSuccess, null);
        if (stopRequested) {
          // Queues StopXmpp, which is now permitted because the machine is in Connected.
          stopXmpp();
        }
      }
      else if (!mStateMachine.isInState(IXmpp.State.Connected)) {
        // Outside Connecting and Connected the signal does not match the machine, so a zero-delay
        // restart is queued.
        PtLog.warn(TAG, "onXmppConnected signal received in non-connecting state. Reset");
        forceRestartXmpp();
      }
    }
  }

  @Override
  public void onXmppConnectFailed(Throwable aReason) {
    synchronized (mStateMachine) {
      if (mStateMachine.isInState(IXmpp.State.Connecting)) {
        // A failed attempt goes back to Disconnected and retries after 20 seconds unless a stop was requested.
        if (mReconnectDelaySec != NO_RECONNECTION_DELAY) {
          mReconnectDelaySec = DEFAULT_RECONNECTION_DELAY_SEC;
        }
        // Entering Disconnected through OnDisconnected runs DISCONNECTED_ACTION, which schedules
        // RECONNECTOR with the delay set above.
        fireTrigger(IXmpp.Trigger.OnDisconnected, null);
      }
      else {
        PtLog.warn(TAG, "onXmppConnected signal received in non-connecting state. Reset");
        forceRestartXmpp();
      }
    }
  }

  @Override
  public void onXmppDisconnected() {
    synchronized (mStateMachine) {
      if (!mStateMachine.isInState(IXmpp.State.Disconnected)) {
        // An unexpected drop with no delay chosen gets 20 seconds; a 0 from forceRestartXmpp or a
        // -1 from stopXmpp is kept, giving an immediate reconnect or none.
        if (mReconnectDelaySec == DELAY_UNSPECIFIED) {
          mReconnectDelaySec = DEFAULT_RECONNECTION_DELAY_SEC;
        }
        fireTrigger(IXmpp.Trigger.OnDisconnected, null);
      }
    }
  }

  @Override
  public void onXmppDisconnectFailed(Throwable aReason) {
    synchronized (mStateMachine) {
      PtLog.warn("Xmpp disconnection failed, trying to disconnect within 10 seconds", aReason);
      // A failed disconnect is treated as a completed one, with a reconnect after 20 seconds unless a stop was requested.
      if (!mStateMachine.isInState(IXmpp.State.Disconnected)) {
        if (mReconnectDelaySec != NO_RECONNECTION_DELAY) {
          mReconnectDelaySec = DEFAULT_RECONNECTION_DELAY_SEC;
        }
        fireTrigger(IXmpp.Trigger.OnDisconnected, null);
      }
    }
  }

  @Override
  public void onMessageSent(long aMessageId) {
    // The stored status is updated before listeners hear of delivery.
    markMessageAsSent(aMessageId);
    synchronized (mEventListeners) {
      for (IXmpp.IXmppEventListener listener : mEventListeners) {
        try {
          listener.onMessageDelivered(aMessageId);
        }
        catch (Exception ex) {
          PtLog.warn(TAG, ex);
        }
      }
    }
  }

  @Override
  public void onMessageSendFailed(long aMessageId, Throwable aReason) {
    // Only listeners are told; the stored sent status is left as it was.
    synchronized (mEventListeners) {
      for (IXmpp.IXmppEventListener listener : mEventListeners) {
        try {
          listener.onMessageDeliveryFailed(aMessageId);
        }
        catch (Exception ex) {
          PtLog.warn(TAG, ex);
        }
      }
    }
  }

  @Override
  public void onMessageReceived(String aFromId, String aText, String aOtherData) {
    PtLog.debug(TAG, String.format(Locale.US, "Received message: from: '%s', text: '%s', otherData: '%s'", aFromId, aText, aOtherData));
    // Messages with an empty sender or text are ignored: nothing is stored, notified or passed on.
    if ((!Strings.isEmpty(aFromId)) && (!Strings.isEmpty(aText))) {
      IXmppMessage message = parseMessage(aText, aOtherData);
      boolean addIncomingMessage = true;
      // Messages from this sender go to processServiceMessage first; when it returns true they are
      // consumed and never stored or passed to listeners.
      if ("firetalk".equalsIgnoreCase(aFromId)) {
        addIncomingMessage = !processServiceMessage(message.getText());
      }

      if (addIncomingMessage) {
        // The id createMessage returns is not used on this path.
        createMessage(aFromId, -1, 2, -1, 0, 0, message);
        pushIncomingMessageNotification(message);

        synchronized (mEventListeners) {
          for (IXmpp.IXmppEventListener listener : mEventListeners) {
            try {
              listener.onMessageReceived(aFromId, message);
            }
            catch (Exception ex) {
              PtLog.warn(TAG, ex);
            }
          }
        }
      }
    }
  }

  @Override
  public void onPingReceived(long aPingTimestamp) {
    // PERIODIC_PING_CHECKER compares this with System.currentTimeMillis(), so it must be in that
    // clock's milliseconds.
    mLastPingTimestamp = aPingTimestamp;
  }
  //endregion


  // *******************************************************************************************
  // Xmpp state machine
  // *******************************************************************************************
  //region Xmpp state machine
  private final Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>> VERIFY_CONFIG_ACTION = new Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>>() {
    @Override
    public void doIt(Bundle aBundle, Transition<IXmpp.State, IXmpp.Trigger> aTransition) {
      // Fires the result trigger from inside this entry action, so the move to Connecting or back
      // to Disconnected finishes within the caller's fireTrigger call.
      notifyXmppStateChanged(aTransition);
      if (mXmppData.load(getUsername())) {
        fireTrigger(IXmpp.Trigger.ConfigVerificationSuccess, null);
      }
      else {
        // ConfigVerificationFailed reaches Disconnected without the OnDisconnected entry action,
        // so no reconnect is scheduled and state listeners hear nothing; the next attempt needs
        // startXmpp or a network change.
        fireTrigger(IXmpp.Trigger.ConfigVerificationFailed, null);
      }
    }
  };

  private final Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>> CONNECTING_ACTION = new Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>>() {
    @Override
    public void doIt(Bundle aBundle, Transition<IXmpp.State, IXmpp.Trigger> aTransition) {
      notifyXmppStateChanged(aTransition);
      // fireTrigger already holds this lock, and Java monitors are reentrant, so this does not
      // block.
      synchronized (mStateMachine) {
        if (canConnect()) {
          connect();
        }
        else {
          // When canConnect() is false the machine drops back to Disconnected with a 20-second
          // retry.
          mReconnectDelaySec = DEFAULT_RECONNECTION_DELAY_SEC;
          fireTrigger(IXmpp.Trigger.OnDisconnected, null);
        }
      }
    }
  };

  private final Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>> CONNECTED_ACTION = new Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>>() {
    @Override
    public void doIt(Bundle aBundle, Transition<IXmpp.State, IXmpp.Trigger> aTransition) {
      notifyXmppStateChanged(aTransition);
      // Clears any delay left from the attempt, so a later unexpected drop gets the 20-second
      // default.
      mReconnectDelaySec = DELAY_UNSPECIFIED;
      // Keeps the ping checker quiet until this session's first ping instead of judging by a ping
      // from an earlier session.
      mLastPingTimestamp = Long.MAX_VALUE;

      // Five seconds after connecting, stored messages not fully sent are retried.
      mThreadsExecutor.schedule(UNDELIVERED_MESSAGES_SENDER, 5, TimeUnit.SECONDS);
    }
  };

  private final Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>> DISCONNECTING_ACTION = new Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>>() {
    @Override
    public void doIt(Bundle aBundle, Transition<IXmpp.State, IXmpp.Trigger> aTransition) {
      notifyXmppStateChanged(aTransition);
      // Entered only via StopXmpp; the machine stays here until onXmppDisconnected or
      // onXmppDisconnectFailed fires OnDisconnected.
      disconnect();
    }
  };

  private final Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>> DISCONNECTED_ACTION = new Action2<Bundle, Transition<IXmpp.State, IXmpp.Trigger>>() {
    @Override
    public void doIt(Bundle aBundle, Transition<IXmpp.State, IXmpp.Trigger> aTransition) {
      notifyXmppStateChanged(aTransition);
      mThreadsExecutor.remove(RECONNECTOR);
      // Only 0 or more schedules a reconnect; -1 and DELAY_UNSPECIFIED leave the session down.
      // Example: a failed connect sets 20, so startXmpp is queued 20 seconds later.
      if (mReconnectDelaySec >= 0) {
        //noinspection ConstantConditions
        mThreadsExecutor.schedule(RECONNECTOR, mReconnectDelaySec, TimeUnit.SECONDS);
      }
    }
  };

  private static final int THREADS_COUNT = 2;

  /**
   * Its monitor guards every state change and mReconnectDelaySec.
   */
  protected final StateMachine<IXmpp.State, IXmpp.Trigger> mStateMachine;
  private final Set<IXmpp.IXmppStateListener> mStateListeners;
  private final Set<IXmpp.IXmppEventListener> mEventListeners;

  private final Runnable RECONNECTOR = new Runnable() {
    @Override
    public void run() {
      // A stop since this was scheduled cancels it: remove(RECONNECTOR) cannot find a scheduled task.
      synchronized (mStateMachine) {
        if (mReconnectDelaySec != NO_RECONNECTION_DELAY) {
          // startXmpp rechecks Disconnected and network availability, so a late or duplicate
          // reconnect does nothing once the session is up.
          startXmpp();
        }
      }
    }
  };

  private final Runnable PERIODIC_PING_CHECKER = new Runnable() {
    @Override
    public void run() {
      // Example: last ping at 0 ms, check at 90,000 ms gives a gap of 90,000 > 60,000 and forces a
      // restart; before any ping the timestamp is Long.MAX_VALUE and the gap is negative.
      if (mStateMachine.isInState(IXmpp.State.Connected) && (System.currentTimeMillis() - mLastPingTimestamp > PING_GUARD_PERIOD)) {
        PtLog.warn(TAG, "We do not receive pings from the server for unknown reason, reconnecting...");
        forceRestartXmpp();
      }
    }
  };

  private final Runnable UNDELIVERED_MESSAGES_SENDER = new Runnable() {
    @Override
    public void run() {
      // Runs on an executor thread without the state machine lock; a null or empty list is
      // skipped.
      List<IXmppMessage> undeliveredMessages = fetchUndeliveredMessages();
      if ((undeliveredMessages != null) && (!undeliveredMessages.isEmpty())) {
        for (IXmppMessage message : undeliveredMessages) {
          int status = message.getSentStatus();
          // Text and data are retried independently. A message whose text was sent may still need
          // its upload, and here the upload comes before the send.
          try {
            if ((message.hasLoadableData()) && (!isDataUploaded(status))) {
              uploadMessageData(message);
            }
          }
          catch (IOException ex) {
            PtLog.wtf(TAG, ex);
          }
          if (!isSent(status)) {
            sendMessage(message.getMessageId(), message.getRecipientId(), message.getText(), message.composeOtherData());
          }
        }
      }
    }
  };

  protected StateMachineConfig<IXmpp.State, IXmpp.Trigger> getStateMachineConfiguration() {
    // Running is a superstate that lets VerifyingConfig, Connecting and Connected share the
    // OnDisconnected transition; Disconnecting lies outside it and declares its own.
    StateMachineConfig<IXmpp.State, IXmpp.Trigger> cfg = new StateMachineConfig<IXmpp.State, IXmpp.Trigger>();

    // Each entry action is bound to a Bundle-typed trigger, so it runs only when its state is
    // entered by that trigger; fireTrigger always fires that Bundle-typed form.
    cfg.configure(IXmpp.State.Disconnected)
       .permit(IXmpp.Trigger.StartXmpp, IXmpp.State.VerifyingConfig)
       .onEntryFrom(createTriggerWithBundleParam(IXmpp.Trigger.OnDisconnected), DISCONNECTED_ACTION, Bundle.class);

    cfg.configure(IXmpp.State.Running).permit(IXmpp.Trigger.OnDisconnected, IXmpp.State.Disconnected);
    cfg.configure(IXmpp.State.VerifyingConfig)
       .substateOf(IXmpp.State.Running)
       .onEntryFrom(createTriggerWithBundleParam(IXmpp.Trigger.StartXmpp), VERIFY_CONFIG_ACTION, Bundle.class)
       .permit(IXmpp.Trigger.ConfigVerificationSuccess, IXmpp.State.Connecting)
       .permit(IXmpp.Trigger.ConfigVerificationFailed, IXmpp.State.Disconnected);

    cfg.configure(IXmpp.State.Connecting)
       .substateOf(IXmpp.State.Running)
       .onEntryFrom(createTriggerWithBundleParam(IXmpp.Trigger.ConfigVerificationSuccess), CONNECTING_ACTION, Bundle.class)
       .permit(IXmpp.Trigger.ConnectingSuccess, IXmpp.State.Connected)
       .permit(IXmpp.Trigger.OnDisconnected, IXmpp.State.Disconnected);

    // Connected permits StopXmpp and, through Running, OnDisconnected.
    cfg.configure(IXmpp.State.Connected)
       .substateOf(IXmpp.State.Running)
       .onEntryFrom(createTriggerWithBundleParam(IXmpp.Trigger.ConnectingSuccess), CONNECTED_ACTION, Bundle.class)
       .permit(IXmpp.Trigger.StopXmpp, IXmpp.State.Disconnecting);

    cfg.configure(IXmpp.State.Disconnecting)
       .onEntryFrom(createTriggerWithBundleParam(IXmpp.Trigger.StopXmpp), DISCONNECTING_ACTION, Bundle.class)
       .permit(IXmpp.Trigger.OnDisconnected, IXmpp.State.Disconnected);

    return cfg;
  }

  /**
   * Construction failures are logged and rethrown as StateMachineException, which aborts building
   * the configuration.
   */
  private static TriggerWithParameters1<Bundle, IXmpp.State, IXmpp.Trigger> createTriggerWithBundleParam(IXmpp.Trigger aTrigger) {
    try {
      return new TriggerWithParameters1<Bundle, IXmpp.State, IXmpp.Trigger>(aTrigger, Bundle.class);
    }
    catch (Exception e) {
      PtLog.wtf(TAG, e);
      throw new StateMachineException(e);
    }
  }

  private void fireTrigger(@NotNull IXmpp.Trigger aTrigger, @Nullable Bundle aData) {
    synchronized (mStateMachine) {
      try {
        PtLog.infof(TAG, "Firing trigger '%s'", aTrigger);
        // An unpermitted trigger is only logged; the fire below still runs, and anything it throws
        // comes back as StateMachineException.
        if (!mStateMachine.canFire(aTrigger)) {
          PtLog.errorf(TAG, "%s trigger is not permitted in state %s", aTrigger, mStateMachine.getState());
        }

        // Entry actions take a Bundle, so null becomes an empty one.
        if (aData == null) {
          aData = new Bundle();
        }
        //noinspection unchecked
        mStateMachine.fire(new TriggerWithParameters1<Bundle, IXmpp.State, IXmpp.Trigger>(aTrigger, Bundle.class), aData);
      }
      catch (Exception e) {
        throw new StateMachineException(e);
      }
    }
  }
  //endregion


  // *******************************************************************************************
  // Xmpp client extra
  // *******************************************************************************************
  //region Xmpp client extra
  protected abstract boolean canConnect();
  protected abstract String getDefaultHeaderForSystemMessages();
  /**
   * Passed to mXmppData.load during config verification.
   */
  protected abstract String getUsername();
  protected abstract long createMessage(String aRecipientId, long aMessageId, int aCallerSender, int aSentStatus, int aSentSource, int aFlags, IXmppMessage aMessageText);
  /**
   * Called by UNDELIVERED_MESSAGES_SENDER after connecting; a null result is tolerated.
   */
  protected abstract List<IXmppMessage> fetchUndeliveredMessages();
  //endregion


  // *******************************************************************************************
  // Xmpp client messages management
  // *******************************************************************************************
  //region Xmpp client messages management
  protected abstract boolean isSent(int aSentStatus);
  /**
   * Called from onMessageSent before event listeners are notified.
   */
  protected abstract void markMessageAsSent(long aMessageId);

  /**
   * Checked with isSent against getSentStatus(), so upload and text send are retried separately.
   */
  protected abstract boolean isDataUploaded(int aSentStatus);
  /**
   * Both callers log an IOException and still send the text.
   */
  protected abstract void uploadMessageData(IXmppMessage aMessage) throws IOException;

  protected abstract void pushOutgoingMessageNotification(IXmppMessage aMessage);

  protected abstract void pushIncomingMessageNotification(IXmppMessage aMessage);

  /**
   * Applied to every incoming message before the service-sender check.
   */
  protected abstract IXmppMessage parseMessage(String aText, String aOtherData);

  /**
   * Returning true consumes a message from the service sender so it is neither stored nor shown.
   */
  protected abstract boolean processServiceMessage(String aMessage);
  //endregion
}

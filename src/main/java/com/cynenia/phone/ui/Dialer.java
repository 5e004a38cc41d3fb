/*
 * Connects a dialpad view to digit entry and DTMF tone playback. The constructor gives the number
 * field a custom key listener and wires touch and key listeners onto each keypad button. Button
 * presses and hardware keys all go through processDtmf, which appends the character, starts a tone
 * and notifies the delegate; releases stop the tone. The ToneGenerator exists only between
 * startDialerSession and stopDialerSession and is guarded by mToneGeneratorLock; without it, tone
 * calls do nothing but digits are still entered.
 */
package com.cynenia.phone.ui;

import android.media.ToneGenerator;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApp;

import java.util.HashMap;

public class Dialer implements View.OnTouchListener, View.OnKeyListener
{
	private static final String TAG = Dialer.class.getSimpleName();
	/**
	 * Holds only the twelve keypad characters, so processDtmf checks containsKey before asking for
	 * a tone.
	 */
	private static final HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();
	/**
	 * Its key set is both the list of buttons setupKeypad wires up and the filter that onTouch and
	 * onKey use to ignore other views.
	 */
	private static final HashMap<Integer, Character> mDisplayMap = new HashMap<Integer, Character>();
	/**
	 * The activity lifecycle creates and releases the generator while input callbacks use it, so
	 * every access holds this lock.
	 */
	private final Object mToneGeneratorLock = new Object();
	private DtmfDelegate dtmfDelegate;

	static
	{
		mToneMap.put('1', ToneGenerator.TONE_DTMF_1);
		mToneMap.put('2', ToneGenerator.TONE_DTMF_2);
		mToneMap.put('3', ToneGenerator.TONE_DTMF_3);
		mToneMap.put('4', ToneGenerator.TONE_DTMF_4);
		mToneMap.put('5', ToneGenerator.TONE_DTMF_5);
		mToneMap.put('6', ToneGenerator.TONE_DTMF_6);
		mToneMap.put('7', ToneGenerator.TONE_DTMF_7);
		mToneMap.put('8', ToneGenerator.TONE_DTMF_8);
		mToneMap.put('9', ToneGenerator.TONE_DTMF_9);
		mToneMap.put('0', ToneGenerator.TONE_DTMF_0);
		mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
		mToneMap.put('*', ToneGenerator.TONE_DTMF_S);

		mDisplayMap.put(R.id.one, '1');
		mDisplayMap.put(R.id.two, '2');
		mDisplayMap.put(R.id.three, '3');
		mDisplayMap.put(R.id.four, '4');
		mDisplayMap.put(R.id.five, '5');
		mDisplayMap.put(R.id.six, '6');
		mDisplayMap.put(R.id.seven, '7');
		mDisplayMap.put(R.id.eight, '8');
		mDisplayMap.put(R.id.nine, '9');
		mDisplayMap.put(R.id.zero, '0');
		mDisplayMap.put(R.id.pound, '#');
		mDisplayMap.put(R.id.star, '*');
	}
    /**
     * The delegate is told before the tone starts, even when no generator exists. The result of
     * mToneMap.get is unboxed, so c must be one of the twelve mapped characters.
     */
    void startDtmfTone(char c) {
        if (dtmfDelegate != null) {
            dtmfDelegate.onDtmfStart();
        }
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.startTone(mToneMap.get(c));
            }
        }
    }

    /**
     * Runs in the reverse order of startDtmfTone: the tone stops first, then the delegate is
     * notified.
     */
    void stopDtmfTone() {
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.stopTone();
            }
        }
        if (dtmfDelegate != null) {
            dtmfDelegate.onDtmfStop();
        }
    }

    /**
     * For a press, onDtmfStart fires first, then onDtmf with the character once the tone has
     * started; onDtmfStop fires on release.
     */
    public interface DtmfDelegate
    {
        public void onDtmfStart();

        public void onDtmfStop();

        public void onDtmf(char c);
    }

    /**
     * Null outside a dialer session, or after ToneGenerator construction failed.
     */
    private ToneGenerator mToneGenerator;

    private DTMFKeyListener mDialerKeyListener;
    private EditText mDialpadDigits;
    private DialerView mDialerView;
    /**
     * With a null view nothing is wired and isOpened stays false. Replacing the number field's key
     * listener routes typed keys through processDtmf. setupKeypad requires every button id in
     * mDisplayMap to exist in the view.
     */
    public Dialer(final DialerView dialerView)
    {
        mDialerView = dialerView;
        if(mDialerView != null)
        {
            mDialerView.setDialer(this);
            mDialpadDigits = (EditText) dialerView.findViewById(R.id.number_field);
            if(mDialpadDigits != null)
            {
                mDialerKeyListener = new DTMFKeyListener();
                mDialpadDigits.setKeyListener(mDialerKeyListener);

                if (dialerView.shouldBlockOnLongClick())
                {
                    mDialpadDigits.setLongClickable(false);
                }
            }

            setupKeypad(mDialerView);
        }
    }

    /**
     * After this call isKeyEventAcceptable returns false. onDialerKeyDown and onDialerKeyUp need
     * the listener, so they must not be called afterwards.
     */
    void clearInCallScreenReference()
    {
        // Release the dialer key listener
        mDialerKeyListener = null;
        closeDialer(false);
    }
    private void onDialerOpen()
    {

    }

    /**
     * Creates the generator only once per session, at volume 80 on ToneGenerator's 0–100 scale. A
     * construction failure is logged and leaves the field null, so tones are skipped for that
     * session.
     */
    public void startDialerSession(int streamType)
    {
        // Initialize the tone generator that will play the DTMF tones.
        synchronized (mToneGeneratorLock)
        {
            if (mToneGenerator == null)
            {
                try
                {
                    mToneGenerator = new ToneGenerator(streamType, 80);
                }
                catch (RuntimeException e)
                {
                    PtLog.warn("Exception caught while creating local tone generator", e);
                    mToneGenerator = null;
                }
            }
        }
    }
    private void onDialerClose()
    {

    }
    /**
     * Nulling the field after release makes the next startDialerSession create a new generator.
     */
    public void stopDialerSession()
    {
        synchronized (mToneGeneratorLock)
        {
            if(mToneGenerator != null)
            {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }
    /**
     * Uses the listener's event-only overloads, which resolve the character themselves instead of
     * editing a text buffer.
     */
    public boolean onDialerKeyDown(KeyEvent event)
    {
        return mDialerKeyListener.onKeyDown(event);
    }
    public boolean onDialerKeyUp(KeyEvent event)
    {
        return mDialerKeyListener.onKeyUp(event);
    }
    private void setupKeypad(DialerView dialerView)
    {
        for(Integer id:mDisplayMap.keySet())
        {
            View keypadButton = dialerView.findViewById(id);
            keypadButton.setOnTouchListener(this);
            keypadButton.setClickable(true);
            keypadButton.setOnKeyListener(this);

            // Only the zero button gets a long-click handler.
            if (id == R.id.zero)
            {
                setupZeroButton(keypadButton);
            }
        }
    }

    /**
     * The touch-down of the same press has already appended '0', so the handler replaces that
     * character. For example, "12" becomes "120" on touch-down and "12+" after the long press. It
     * returns false on an empty field, leaving the long click unconsumed.
     */
    private void setupZeroButton(View view)
    {
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Editable my = mDialpadDigits.getText();
                boolean result = false;
                if (my.length() > 0)
                {
                    my.replace(my.length() - 1, my.length(), "+");
                    result = true;
                }
                return result;
            }
        });
    }
    /**
     * The back and call keys hide the dialer and are reported as handled; every other key is left
     * to the caller.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        switch (keyCode)
        {

        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_CALL:
            PtLog.debug(TAG, "exit requested");
            handled = true;
            closeDialer(true);
            break;
        }
		return handled;
	}

        /**
         * ACTION_DOWN enters the digit and starts its tone; ACTION_UP or ACTION_CANCEL stops it.
         * Returning false lets the button's own click and long-click handling run, which is what
         * lets the zero button's long click fire.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            boolean handled = false;
            int viewId = v.getId();
            if(mDisplayMap.containsKey(viewId))
            {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Character car = mDisplayMap.get(viewId);
                        processDtmf(car);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        stopTone();
                        break;
                }
            }
            return handled;
        }
    /**
     * D-pad center on a focused keypad button acts like a touch. The repeat-count check stops a
     * held key from appending the digit again.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean handled = false;

        int viewId = v.getId();
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            if(mDisplayMap.containsKey(viewId))
            {
                switch (event.getAction())
                {
                    case KeyEvent.ACTION_DOWN:
                        if (event.getRepeatCount() == 0)
                        {
                            Character car = mDisplayMap.get(viewId);
                            processDtmf(car);
                        }
                        break;
                    case KeyEvent.ACTION_UP:
                        stopTone();
                        break;
                }
            }
        }
        return handled;
    }

    /**
     * Visibility is the only open state; a null view is never open.
     */
    public boolean isOpened()
    {
        return mDialerView != null && mDialerView.getVisibility() == View.VISIBLE;
    }
    /**
     * Acts only on a change of state, so onDialerOpen runs once per opening.
     */
    public void openDialer(boolean animate)
    {
        if(!isOpened())
        {
            mDialerView.setVisibility(View.VISIBLE);
            onDialerOpen();
        }
    }

    public void closeDialer(boolean animate)
    {
        if(isOpened())
        {
            mDialerView.setVisibility(View.GONE);
            onDialerClose();
        }
    }
    /**
     * Deletes a single trailing character, so "12+" becomes "12"; an empty field is left
     * unchanged.
     */
    public void removeLastSymbol()
    {
        Editable my = mDialpadDigits.getText();
        if(my.length() > 0)
        {
            my.delete(my.length() - 1, my.length());
        }
    }
    public void clearDigits()
    {
        if(mDialpadDigits != null)
        {
            mDialpadDigits.setText("");
        }
    }
    /**
     * is12Key accepts only 0–9, '*' and '#', so a '+' from the key listener is dropped here.
     * Appending first lets the debug check see the whole field, including the '*' just typed.
     * Since the whole text is compared, the code must be the field's entire content.
     */
    private void processDtmf(char car)
    {
        if (PhoneNumberUtils.is12Key(car))
        {
            if(mDialpadDigits != null)
            {
                mDialpadDigits.getText().append(car);
                if(car == '*' && isDebugSwitchCode(mDialpadDigits.getText().toString()))
                {
                    CyneniaApp.setShouldShowDebugFields(true);
                }
            }
            if (mToneMap.containsKey(car)) {
                startTone(car);
                if (dtmfDelegate != null) {
                    dtmfDelegate.onDtmf(car);
                }
            }
        }
    }

	/**
	 * Thin wrappers keep the press and release call sites independent of how tones are played.
	 */
	private void startTone(char car)
	{
		startDtmfTone(car);
	}
	private void stopTone()
	{
		stopDtmfTone();
	}

    /**
     * Compares the whole string exactly, with no trimming, against two fixed codes.
     */
    public static boolean isDebugSwitchCode(String number)
    {
        return "*27274*".equals(number) || "*24247*".equals(number);
    }

    /**
     * Returns false once clearInCallScreenReference has dropped the listener.
     */
    boolean isKeyEventAcceptable(KeyEvent event)
    {
        return mDialerKeyListener != null && mDialerKeyListener.isKeyEventAcceptable(event);
    }

	/**
	 * Key listener for the number field that accepts the twelve keypad characters plus '+'.
	 */
	private class DTMFKeyListener extends DialerKeyListener
	{
        /**
         * '+' is accepted so it can be typed into the field, but processDtmf plays no tone for it.
         */
        public final char[] DTMF_CHARACTERS = new char[]
        {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '*', '+'
        };

		@Override
		protected char[] getAcceptedChars()
		{
			return DTMF_CHARACTERS;
		}

		/**
		 * Reports backspace as unhandled without changing content, so the delete key does not
		 * remove characters through this listener; deletion goes through removeLastSymbol instead.
		 */
		@Override
		public boolean backspace(View view, Editable content, int keyCode, KeyEvent event)
		{
			boolean handled = false;
			return handled;
		}

		/**
		 * For accepted keypad characters, processDtmf appends the character itself and the event
		 * is reported handled, so the parent class does not insert a second copy. Other keys, such
		 * as '+', go to the parent, which inserts accepted characters. Repeat events return false
		 * without calling the parent.
		 */
		@Override
		public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event)
		{
			boolean handled = false;
			char car = (char) lookup(event, content);
			if (event.getRepeatCount() == 0)
			{
				boolean ok = ok(getAcceptedChars(), car);
				if (ok && PhoneNumberUtils.is12Key(car))
				{
					processDtmf(car);
					handled = true;
				}
				else
				{
					handled = super.onKeyDown(view, content, keyCode, event);
				}
			}
			return handled;
		}

		/**
		 * The parent's key-up runs first in every case; the tone is then stopped for any accepted
		 * character.
		 */
		@Override
		public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event)
		{
			boolean handled = false;
			super.onKeyUp(view, content, keyCode, event);
			char car = (char) lookup(event, content);
			boolean ok = ok(getAcceptedChars(), car);
			if (ok)
			{
				stopTone();
				handled = true;
			}
			return handled;
		}

		/**
		 * Serves events forwarded through onDialerKeyDown. A zero character means the key produced
		 * nothing, so it is ignored; processDtmf filters out '+'.
		 */
		public boolean onKeyDown(KeyEvent event)
		{
			boolean handled = false;
			char car = lookup(event);

			if (event.getRepeatCount() == 0 && car != 0)
			{
				boolean ok = ok(getAcceptedChars(), car);
				if (ok)
				{
					processDtmf(car);
					handled = true;
				}
			}
			return handled;
		}

		/**
		 * A null event is reported as handled without stopping any tone.
		 */
		public boolean onKeyUp(KeyEvent event)
		{
            boolean handled = true;
			if (event != null)
			{
				char car = lookup(event);
				boolean ok = ok(getAcceptedChars(), car);
				if (ok)
				{
					stopTone();
                } else {
                    handled = false;
                }
			}
			return handled;
		}

		/**
		 * For number keys, getNumber gives the character directly. When Shift or Alt is held, or
		 * the key has no number, getMatch chooses among the accepted characters under the current
		 * meta state. The result is 0 when neither produces a character.
		 */
		private char lookup(KeyEvent event)
		{
			int meta = event.getMetaState();
			int number = event.getNumber();
			// With shift or alt held, or without a number, match against the accepted characters
			if ((meta & (KeyEvent.META_SHIFT_ON | KeyEvent.META_ALT_ON)) != 0 || number == 0)
			{
				int match = event.getMatch(getAcceptedChars(), meta);
				if (match != 0)
				{
					number = match;
				}
			}
			return (char) number;
		}

        /**
         * Uses the same resolution as the event-only key handlers, so it predicts whether they
         * would act on the event.
         */
        boolean isKeyEventAcceptable(KeyEvent event)
        {
            char car = lookup(event);
            return ok(getAcceptedChars(), car);
        }
	}

    /**
     * Passing null stops all start, stop and character notifications.
     */
    public void setDtmfDelegate(DtmfDelegate dtmfDelegate) {
        this.dtmfDelegate = dtmfDelegate;
    }
}

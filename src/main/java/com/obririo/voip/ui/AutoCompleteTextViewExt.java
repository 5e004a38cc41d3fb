/*
 * A text field whose taps toggle a suggestion list. The first touch saves and clears the current
 * text and opens the full drop-down. The next touch puts the saved text back and hands focus on.
 * lastInsertedText holds the value to fall back to; it is updated by a picked item, by
 * setLastInsertedText, or by the opening tap. isFocused records which half of the toggle comes
 * next, and focus moves to the view given by setNextFocusable, if one was set.
 */
package com.obririo.voip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

public class AutoCompleteTextViewExt extends AutoCompleteTextView {

    /**
     * Text shown again when the list is closed without a choice.
     */
    private String lastInsertedText = "";
    private View nextFocusable;
    /**
     * True between the opening tap and either the closing tap or an item pick.
     */
    private boolean isFocused = false;

    public AutoCompleteTextViewExt(Context context) {
        super(context);
        init();
    }

    public AutoCompleteTextViewExt(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public AutoCompleteTextViewExt(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = true;
                // Only ACTION_DOWN is handled and consumed; moves and releases return false and
                // keep their default handling.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    if(!isFocused){
                        lastInsertedText = getText().toString();
                        setText("");
                        isFocused = true;
                        // Filtering the empty text lists every suggestion, which works only
                        // because enoughToFilter always returns true.
                        performFiltering(getText(), 0);
                        showDropDown();
                        requestFocus();
                    }
                    else{
                        isFocused = false;
                        setText(lastInsertedText);
                        dismissDropDown();
                        turnFocusToNext();
                    }
                }
                else{
                    result = false;
                }
                return result;
            }
        });

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item views from the adapter must be TextViews, or this cast throws.
                lastInsertedText = ((TextView)view).getText().toString();
                isFocused = false;
                turnFocusToNext();
            }
        });
    }

    /**
     * Always true, so the list opens even when nothing has been typed.
     */
    public boolean enoughToFilter() {
        return true;
    }

    public void setLastInsertedText(String value){
        lastInsertedText = value;
    }

    public void restoreLastInput(){
        setText(lastInsertedText);
        isFocused = false;
        turnFocusToNext();
    }

    public void setNextFocusable(View v){
        nextFocusable = v;
    }

    private void turnFocusToNext(){
        if(nextFocusable != null){
            nextFocusable.requestFocus();
        }
    }
}

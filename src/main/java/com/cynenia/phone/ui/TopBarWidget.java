/*
 * Horizontal top bar showing a caption, a back icon and a connection status icon. The constructor
 * inflates the layout, injects the notifier outside edit mode, applies the styled attributes, then
 * loads the three status drawables and the connecting animation once. While attached, the widget
 * is registered with the injected notifier and takes its current state.
 * notifyStatusIconStateChange forwards any later state to setStatusIcon, which swaps the icon on
 * the UI thread. Detaching unregisters the widget again.
 */
package com.cynenia.phone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.cynenia.phone.R;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

/**
 * This is customized widget contains only general information and provides back button
 */
public class TopBarWidget extends LinearLayout	{
	/**
	 * Stays null in edit mode because injection is skipped there, so every use is guarded by
	 * isInEditMode.
	 */
	@Inject
	private TopBarStateChangeNotifier mNotifier;
	
	private TextView mCaptionView;
	private ImageView mBackButtonView;
	private ImageView mStatusIconView;

	/**
	 * Loaded once in the constructor and reused on every state change, so switching states never
	 * reloads resources.
	 */
	private Drawable notConnectedIcon;
	private Drawable connectedIcon;
	private Drawable connectingIcon;
	private Animation connectingAnim;
	
	public TopBarWidget(Context context) {
		this(context, null);
	}

	public TopBarWidget(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public TopBarWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		View view = inflate(context, R.layout.top_bar_widget_stub, this);
		
		mCaptionView = (TextView) view.findViewById(R.id.caption_text);
		mBackButtonView = (ImageView) view.findViewById(R.id.back_icon);
		mStatusIconView = (ImageView) view.findViewById(R.id.status_icon);
		
		// The layout editor has no injector, so members are only injected when running on a
		// device.
		if(!isInEditMode())	{
			RoboInjector baseInjector = RoboGuice.getInjector(context);
			baseInjector.injectMembers(this);
		}
		
		TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.TopBarWidget);
		
		// Styled attributes: 0 - caption, 1 - hide back button, 2 - no caption
		String caption = typedAttrs.getString(0);
		if(caption != null)	mCaptionView.setText(caption);
		
		boolean hideBack = typedAttrs.getBoolean(1, false);
		if(hideBack){
			mBackButtonView.setVisibility(View.GONE);
		}
		else {
			// The default back action finishes the hosting activity, so getContext() must be an
			// Activity or the cast throws. Because setBackListener also binds the status icon,
			// tapping that icon does the same.
			setBackListener(new OnClickListener()   
	        {
	            public void onClick(View v) 
	            {
            		Activity activity = (Activity)getContext();
	            	activity.finish();
	            }
	        });
		}
		
		boolean noCaption = typedAttrs.getBoolean(2, false);
		// Recycled only after the last attribute read above, since a recycled array must not be
		// read again.
		typedAttrs.recycle();
		if(noCaption){
			LinearLayout topBarLayout = (LinearLayout) view.findViewById(R.id.top_bar_layout);
			mCaptionView.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams) topBarLayout.getLayoutParams();
			
			// Keeps width and height but sets weight 0, so with the caption gone this layout takes
			// no share of leftover space.
			LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(oldParams.width, oldParams.height, 0);
			topBarLayout.setLayoutParams(newParams);
		}

		notConnectedIcon = context.getResources().getDrawable(R.drawable.status_offline);
		connectedIcon = context.getResources().getDrawable(R.drawable.status_online);
		connectingIcon = context.getResources().getDrawable(R.drawable.status_connecting);
		connectingAnim = AnimationUtils.loadAnimation(context, R.anim.connecting);
		
	}
	
	@Override
	public void onAttachedToWindow()	{
		super.onAttachedToWindow();
		
		if(!isInEditMode())	{
			mNotifier.registerNotifiableWidget(this);
			
			// Matches the icon to the notifier's state at attach time, so it is correct even if no
			// change arrives afterwards.
			setStatusIcon(mNotifier.getCurrentState());
		}
	}
	
	@Override 
	public void onDetachedFromWindow()	{
		super.onDetachedFromWindow();
		
		if(!isInEditMode()){
			mNotifier.unregisterNotifiableWidget(this);
		}
	}
	
	public void setCaption(String caption)	{
		// A null caption is ignored and the previous text stays.
		if(caption != null) mCaptionView.setText(caption);
	}
	
	public void setBackListener(OnClickListener listener)   
    {
		mBackButtonView.setOnClickListener(listener);
		mStatusIconView.setOnClickListener(listener);
    }
	
	/**
	 * Posts the change to the UI thread, so callers on any thread may use it. Connecting both
	 * attaches and starts the animation, while the other two states clear it.
	 */
	public void setStatusIcon(final TopBarStateChangeNotifier.StatusIconState currentIconState) {
		
		Activity activity = (Activity)getContext();
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
				switch(currentIconState) {
				case NotConnected:
					mStatusIconView.setImageDrawable(notConnectedIcon);
					mStatusIconView.setAnimation(null);
					break;
				case Connecting:
					mStatusIconView.setImageDrawable(connectingIcon);
					mStatusIconView.setAnimation(connectingAnim);
					mStatusIconView.startAnimation(connectingAnim);
					break;
				case Connected:
					mStatusIconView.setImageDrawable(connectedIcon);
					mStatusIconView.setAnimation(null);
					break;
				}
    		}
    	});
	}
	
	public void notifyStatusIconStateChange(TopBarStateChangeNotifier.StatusIconState state) {
		setStatusIcon(state);
	}
}

/*
 * Wraps the injected AudioManager's speakerphone switch: audio setup turns the speakerphone off,
 * teardown turns it back on, and the mic-source hook does nothing but report success.
 */
package com.obririo.voip.audio;

import android.content.Context;
import android.media.AudioManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
@Deprecated
public class AudioController {

	@Inject
	private AudioManager audioManager;

	@Inject
	private Context context;

	public boolean onSetupAudio() {

		setSpeakerphoneOn(false);

		return true;
	}

	public void onTearDownAudio() {
		setSpeakerphoneOn(true);
	}

	public void setSpeakerphoneOn(boolean speakerInput) {
		audioManager.setSpeakerphoneOn(speakerInput);
	}

	public boolean isSpeakerphoneOn() {
		return audioManager.isSpeakerphoneOn();
	}

	public boolean onSetMicSource() {
		return true;
	}
}

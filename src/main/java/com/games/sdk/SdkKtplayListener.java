package com.games.sdk;

/**
 * Listeners the game registers for the KTPlay community (SdkPlatform.setOn*Listener).
 */
public class SdkKtplayListener {
    public interface OnSoundStartListener {
        void onSoundStart();
    }

    public interface OnSoundStopListener {
        void onSoundStop();
    }

    public interface OnStatusChangedListener {
        void onStatusChanged(boolean isEnabled);
    }
}

package com.fenvetix.cswiper;

import android.content.Context;

/**
 * The library's public class. An app creates it on its main thread with a listener, and each call
 * is handed on to the session that drives the reader.
 */
public final class CSwiperController {

    public enum CSwiperControllerState {
        STATE_IDLE,
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING,
        STATE_DECODING
    }

    public enum DecodeResult {
        DECODE_SUCCESS,
        DECODE_SWIPE_FAIL,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_UNKNOWN_ERROR
    }

    public enum PINKey {
        KEY_0,
        KEY_1,
        KEY_2,
        KEY_3,
        KEY_4,
        KEY_5,
        KEY_6,
        KEY_7,
        KEY_8,
        KEY_9,
        KEY_PIN,
        KEY_BACK,
        KEY_CANCEL,
        KEY_ENTER,
        KEY_CLEAR,
        KEY_UNKNOWN
    }

    /**
     * Callbacks are delivered on the main thread, and only while that thread's looper runs.
     */
    public interface CSwiperStateChangedListener {
        void onWaitingForDevice();

        void onNoDeviceDetected();

        /**
         * The tests see -2 when the recorder cannot start, -6 when the reader refuses the working
         * keys and -7 when it does not answer them.
         */
        void onError(int errorCode, String errorMessage);

        void onInterrupted();

        void onTimeout();

        void onWaitingForCardSwipe();

        void onCardSwipeDetected();

        void onDecodingStart();

        void onDecodeCompleted(String formatId, String ksn, String maskedPan, int maskedPanLength, int pinKsnLength, int ksnLength, String encTrack2, String expiry, String serviceCode, String discretionaryData);

        void onDecodeError(DecodeResult decodeResult);

        void onDeviceUnplugged();

        void onDevicePlugged();
    }

    /**
     * The session's handler holds it only weakly, so this field keeps it alive.
     */
    private CSwiperSession session;

    public CSwiperController(Context context, CSwiperStateChangedListener stateChangedListener) {
        this.session = new CSwiperSession(context, stateChangedListener);
    }

    /**
     * Returns at once with the state already STATE_RECORDING. This call adds no callback when no
     * reader is plugged past onWaitingForDevice and onNoDeviceDetected. It adds none at all while
     * another command runs.
     */
    public final void enableSwipe() {
        session.enableSwipe();
    }

    public final void enableSwipeWithPin() {
        session.enableSwipeWithPin();
    }

    public final void startSwipeWithKeys(int keyIndex, String[] workingPinKey, String[] workingKeyKey) {
        session.startSwipeWithKeys(keyIndex, workingPinKey, workingKeyKey);
    }

    /**
     * Blocks until the reply is decoded. Returns "" with no reader or while another command runs.
     */
    public final String getFirmwareVersion() {
        return session.getFirmwareVersion();
    }

    public final String getBatteryVoltage() {
        return session.getBatteryVoltage();
    }

    public final String getKsn() {
        return session.getKsn();
    }

    /**
     * A running swipe ends with onInterrupted and the state back at STATE_IDLE.
     */
    public final void stop() {
        session.stop();
    }

    /**
     * The music stream takes this volume only while a command plays. The previous volume is
     * restored afterwards.
     */
    public final void setVolume(int volume) {
        session.setVolume(volume);
    }

    public final int getVolume() {
        return session.getVolume();
    }

    public final void setSoundEnabled(boolean soundEnabled) {
        session.setSoundEnabled(soundEnabled);
    }

    public final void setVibrationEnabled(boolean vibrationEnabled) {
        session.setVibrationEnabled(vibrationEnabled);
    }

    public final CSwiperControllerState getState() {
        return session.getState();
    }

    public final boolean isHeadsetPluggedIn() {
        return session.isHeadsetPluggedIn();
    }

    /**
     * Only plug changes after this call are reported, and each one only once.
     */
    public final void setMonitoring(boolean monitoring) {
        session.setMonitoring(monitoring);
    }

    public final boolean isMonitoring() {
        return session.isMonitoring();
    }

    public final void release() {
        session.release();
    }
}

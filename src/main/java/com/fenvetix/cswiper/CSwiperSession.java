/*
 * Runs one command at a time against a card reader that is reached through the headset jack. Every
 * request checks that the session is idle, announces that it is waiting for the device and
 * confirms that a headset with a microphone is plugged in. It then builds a SwipeRecorder for one
 * command code and runs it either on the calling thread or on a new thread. The recorder reports
 * back through EventHandler messages, which turn each DecodeStatus into a state change and a
 * CSwiperStateChangedListener callback. A HeadsetReceiver stops the worker on unplug and, while
 * monitoring is on, reports plug transitions. release() unregisters that receiver and joins the
 * worker thread.
 */
package com.fenvetix.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class CSwiperSession {

    /**
     * Every SwipeRecorder posts its progress to this handler. It holds the session only through a
     * weak reference.
     */
    private EventHandler handler = new EventHandler(this);
    /**
     * Set only for commands that run on their own thread. stopWorker joins whatever thread is
     * stored here.
     */
    private Thread thread;
    /**
     * Replaced on every command and never cleared. After the first command, EventHandler therefore
     * always finds a worker, possibly one that has already stopped.
     */
    private SwipeRecorder worker;

    private boolean monitoring;
    /**
     * Last headset-with-microphone state seen by HeadsetReceiver. A plug callback fires only when
     * a new event differs from this value.
     */
    private boolean headsetMicPresent;
    private HeadsetReceiver headsetReceiver;
    private CSwiperController.CSwiperControllerState state = CSwiperController.CSwiperControllerState.STATE_IDLE;
    private CSwiperController.CSwiperStateChangedListener stateChangedListener;
    /**
     * Passed unchanged to every SwipeRecorder this session creates.
     */
    private double timeout;

    private int volume;
    private boolean soundEnabled;
    private boolean vibrationEnabled;

    private Context context;

    public CSwiperSession(Context context, CSwiperController.CSwiperStateChangedListener stateChangedListener) {
        this.context = context;
        this.stateChangedListener = stateChangedListener;

        this.monitoring = false;

        this.timeout = 30.0;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The starting volume is derived from the device's maximum music-stream volume. setVolume
        // replaces it, and the new value only affects recorders created afterwards.
        this.volume = CommandToneEncoder.adjustForDevice(max, false);

        this.soundEnabled = CommandToneEncoder.isModelSupported();
        this.vibrationEnabled = CommandToneEncoder.isLegacyModel();

        // Registered at construction, so an unplug stops the worker even when monitoring is off.
        registerHeadsetReceiver();
    }

    final void enableSwipe() {
        requestCommand(CommandToneEncoder.CommandCode.ENABLE_SWIPE);
    }

    final void enableSwipeWithPin() {
        requestCommand(CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_PIN);
    }

    /**
     * Works like requestCommand, but also hands the key index and key arrays to the recorder and
     * always runs it on a new thread. The state stays WAITING_FOR_DEVICE rather than RECORDING.
     * That is still not IDLE, so further requests are refused until the handler or stop() resets
     * it.
     */
    final void startSwipeWithKeys(int keyIndex, String[] workingPinKey, String[] workingKeyKey) {
        if (state != CSwiperController.CSwiperControllerState.STATE_IDLE) {
            return;
        }

        notifyWaitingForDevice();

        if (!isHeadsetPluggedIn()) {
            notifyNoDeviceDetected();
            return;
        }

        // The state differs here only if the onWaitingForDevice callback changed it, for example
        // by calling stop(). In that case nothing is started.
        if (state == CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            registerHeadsetReceiver();

            worker = new SwipeRecorder(handler, context, CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK, timeout, this.volume, this.soundEnabled, this.vibrationEnabled, keyIndex, workingPinKey, workingKeyKey);

            if (worker == null) {
                notifyError(-2, "Failed to initialized.");
                return;
            }

            thread = new Thread(worker);
            thread.start();
        }
    }

    /**
     * Returns "" when the request is refused. Otherwise it blocks the caller, because runCommand
     * decodes this command on the calling thread.
     */
    final String getFirmwareVersion() {
        return requestCommandResult(CommandToneEncoder.CommandCode.GET_FIRMWARE_VERSION);
    }

    final String getBatteryVoltage() {
        return requestCommandResult(CommandToneEncoder.CommandCode.GET_BATTERY_VOLTAGE);
    }

    final String getKsn() {
        return requestCommandResult(CommandToneEncoder.CommandCode.GET_KSN_BLOCKED);
    }

    /**
     * Blocks until any running worker thread has finished, then leaves the session IDLE.
     */
    final void stop() {
        stopWorker();
    }

    final void setVolume(int volume) {
        this.volume = volume;
    }

    final int getVolume() {
        return this.volume;
    }

    final void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    final void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
    }

    final CSwiperController.CSwiperControllerState getState() {
        return state;
    }

    /**
     * Registering a null receiver returns the last sticky plug intent without registering
     * anything. The result is true only when both the state and microphone extras are 1, so
     * headphones without a microphone count as absent.
     */
    final boolean isHeadsetPluggedIn() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        Intent plugIntent = context.registerReceiver(null, filter);
        if (plugIntent == null) {
            return false;
        }
        int state = plugIntent.getExtras().getInt("state");
        int micState = plugIntent.getExtras().getInt("microphone");
        return state == 1 && micState == 1;
    }

    static final class EventHandler extends Handler {

        private WeakReference<CSwiperSession> sessionRef;

        EventHandler(CSwiperSession session) {
            this.sessionRef = new WeakReference<>(session);
        }

        @Override
        public final void handleMessage(Message msg) {

            CSwiperSession session = sessionRef.get();

            // A message with what 1 is ignored. A message with what 2 carries a DecodeStatus
            // ordinal in arg1 and, for some statuses, a String payload in obj.
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    // Returning here also skips super.handleMessage.
                    if (session.worker == null) {
                        return;
                    }
                    // arg1 must be a valid ordinal of DecodeStatus, or the array lookup throws
                    // ArrayIndexOutOfBoundsException.
                    SwipeRecorder.DecodeStatus feedback = SwipeRecorder.DecodeStatus.values()[msg.arg1];
                    switch(feedback) {
                        // Error codes passed on are -1 general error, -2 start failure, -3 KSN, -4
                        // firmware version, -5 battery voltage, -6 invalid working keys and -7 key
                        // transfer. notifyError returns the session to IDLE before the callback
                        // runs.
                        case FAIL_TO_START:
                            session.notifyError(-2, (String)msg.obj);
                            break;
                        case ERROR:
                            session.notifyError(-1, (String)msg.obj);
                            break;
                        case INTERRUPTED:
                            session.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            session.stateChangedListener.onInterrupted();
                            break;
                        case TIMEOUT:
                            session.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            session.stateChangedListener.onTimeout();
                            break;
                        case NO_DEVICES_DETECTED:
                            session.notifyNoDeviceDetected();
                            break;
                        case NO_KSN_DETECTED:
                        case DECODE_KSN_FAIL:
                            session.notifyError(-3, "");
                            break;
                        case NO_FIRMWARE_VERSION_DETECTED:
                        case DECODE_FIRMWARE_VERSION_FAIL:
                            session.notifyError(-4, "");
                            break;
                        case NO_BATTERY_VOLTAGE_DETECTED:
                        case DECODE_BATTERY_VOLTAGE_FAIL:
                            session.notifyError(-5, "");
                            break;
                        case INVALID_WORKING_KEYS:
                            session.notifyError(-6, "Invalid working key pair(s).");
                            break;
                        case WORKING_KEYS_RECEIVE_FAILED:
                            session.notifyError(-7, "Unable to connect to device.");
                            break;
                        // Progress events only call the listener and leave the state as it is.
                        case RECORDING_CARD:
                            session.stateChangedListener.onWaitingForCardSwipe();
                            break;
                        case RECORDING_PIN:
                            String pinRec = (String) msg.obj;
                            if (pinRec.equalsIgnoreCase("1")) {
                                // no listener callback is made for this event
                            }
                            break;
                        case EPB_DETECTED:
                            // no listener callback is made for this event
                            break;
                        case CARD_SWIPE_DETECTED:
                            session.stateChangedListener.onCardSwipeDetected();
                            break;
                        case DECODING_CARD:
                            session.state = CSwiperController.CSwiperControllerState.STATE_DECODING;
                            session.stateChangedListener.onDecodingStart();
                            break;
                        case DECODE_CARD_SUCCESS:
                        case DECODE_EPB_SUCCESS:
                            // The format ids "06" and "08" are rewritten as "36" and "38". Every
                            // other value passes through unchanged.
                            String formatId = session.worker.getFormatId();
                            if (formatId.equalsIgnoreCase("06")) {
                                formatId = "36";
                            } else if (formatId.equalsIgnoreCase("08")) {
                                formatId = "38";
                            }

                            // Every card field is read from the worker after it has posted
                            // success, not taken from the message.
                            String ksn = session.worker.getKsn();
                            String maskedPan = session.worker.getCardholderName();
                            int maskedPanLength = session.worker.getEncryptedLength();
                            int pinKsnLength = session.worker.getPinKeyLength();
                            int ksnLength = session.worker.getKsnLength();
                            String encTrack2 = session.worker.getPan();
                            String expiry = session.worker.getExpiry();
                            String serviceCode = session.worker.getServiceCode();
                            String discretionaryData = session.worker.getDiscretionaryData();

                            // IDLE is set before the callback, so the listener can start a new
                            // request from inside onDecodeCompleted.
                            session.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            session.stateChangedListener.onDecodeCompleted(formatId, ksn, maskedPan, maskedPanLength, pinKsnLength, ksnLength, encTrack2, expiry, serviceCode, discretionaryData);
                            break;
                        case DECODE_PIN_SUCCESS:
                            // the key is resolved but not reported to the listener
                            String pinKey = (String) msg.obj;
                            CSwiperController.PINKey key = CSwiperController.PINKey.KEY_UNKNOWN;
                            if (pinKey.equalsIgnoreCase("A")) {
                                key = CSwiperController.PINKey.KEY_PIN;
                            } else if (pinKey.equalsIgnoreCase("B")) {
                                key = CSwiperController.PINKey.KEY_BACK;
                            } else if (pinKey.equalsIgnoreCase("C")) {
                                key = CSwiperController.PINKey.KEY_CANCEL;
                            } else if (pinKey.equalsIgnoreCase("D")) {
                                key = CSwiperController.PINKey.KEY_ENTER;
                            } else if (pinKey.equalsIgnoreCase("E")) {
                                // "E" leaves the case at once, so no key is resolved for it.
                                break;
                            } else if (pinKey.equalsIgnoreCase("F")) {
                                key = CSwiperController.PINKey.KEY_CLEAR;
                            } else {
                                // Any string other than A to F must be a decimal integer,
                                // otherwise parseInt throws NumberFormatException. For example "7"
                                // gives KEY_7, while "12" falls through the switch and leaves
                                // KEY_UNKNOWN.
                                int keyNumber = Integer.parseInt(pinKey);
                                switch (keyNumber) {
                                    case 0:
                                        key = CSwiperController.PINKey.KEY_0;
                                        break;
                                    case 1:
                                        key = CSwiperController.PINKey.KEY_1;
                                        break;
                                    case 2:
                                        key = CSwiperController.PINKey.KEY_2;
                                        break;
                                    case 3:
                                        key = CSwiperController.PINKey.KEY_3;
                                        break;
                                    case 4:
                                        key = CSwiperController.PINKey.KEY_4;
                                        break;
                                    case 5:
                                        key = CSwiperController.PINKey.KEY_5;
                                        break;
                                    case 6:
                                        key = CSwiperController.PINKey.KEY_6;
                                        break;
                                    case 7:
                                        key = CSwiperController.PINKey.KEY_7;
                                        break;
                                    case 8:
                                        key = CSwiperController.PINKey.KEY_8;
                                        break;
                                    case 9:
                                        key = CSwiperController.PINKey.KEY_9;
                                        break;
                                }
                            }
                            break;
                        case DECODE_CARD_FAIL:
                        case DECODE_EPB_FAIL:
                        case DECODE_PIN_FAIL:
                            // The failure detail comes from the worker rather than from the
                            // message.
                            CSwiperController.DecodeResult result = session.worker.getDecodeResult();
                            session.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            session.stateChangedListener.onDecodeError(result);
                            break;
                        case DECODE_KSN_SUCCESS:
                        case DECODE_FIRMWARE_VERSION_SUCCESS:
                        case DECODE_BATTERY_VOLTAGE_SUCCESS:
                            // These results reach the caller of runCommand through the worker's
                            // getters, so only the state is reset here.
                            session.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            break;
                    }

                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Only a real change of the flag registers or unregisters anything. Repeating the current
     * value does nothing.
     */
    final void setMonitoring(boolean monitoring) {
        if (this.monitoring != monitoring) {
            if (monitoring) {
                // Takes the current plug state as the baseline, so the sticky plug broadcast
                // delivered on registration is not reported as a new plug.
                headsetMicPresent = isHeadsetPluggedIn();

                registerHeadsetReceiver();
            } else if (this.monitoring && headsetReceiver != null) {
                // This also removes the receiver registered by the constructor. Unplug handling
                // stays off until the next command registers it again.
                context.unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
        this.monitoring = monitoring;
    }

    final boolean isMonitoring() {
        return monitoring;
    }

    final void release() {
        if (headsetReceiver != null) {
            try {
                context.unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException ignored) {}
            headsetReceiver = null;
        }

        // Joins the worker thread, so release() blocks until that thread has finished.
        stopWorker();

        System.gc();
    }

    private void registerHeadsetReceiver() {
        // The null check keeps at most one registered HeadsetReceiver per session.
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    private void requestCommand(CommandToneEncoder.CommandCode command) {
        if (state != CSwiperController.CSwiperControllerState.STATE_IDLE) {
            return;
        }

        // The listener is always told the session is waiting before the headset check, so a
        // missing device shows up as onWaitingForDevice followed by onNoDeviceDetected.
        notifyWaitingForDevice();

        if (!isHeadsetPluggedIn()) {
            notifyNoDeviceDetected();
            return;
        }

        runCommand(command);
    }

    private String requestCommandResult(CommandToneEncoder.CommandCode command) {
        if (state != CSwiperController.CSwiperControllerState.STATE_IDLE) {
            return "";
        }

        notifyWaitingForDevice();

        if (!isHeadsetPluggedIn()) {
            notifyNoDeviceDetected();
            return "";
        }

        return runCommand(command);
    }

    /**
     * Runs only from WAITING_FOR_DEVICE, the state that requestCommand, requestCommandResult and
     * startSwipeWithKeys set just before calling it.
     */
    private String runCommand(CommandToneEncoder.CommandCode command) {
        if (state != CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            return "";
        }

        registerHeadsetReceiver();

        worker = new SwipeRecorder(handler, context, command, timeout, this.volume, this.soundEnabled, this.vibrationEnabled);

        if (worker == null) {
            notifyError(-2, "Failed to initialized.");
            return "";
        }

        // RECORDING is set before decoding starts, so any request made during a blocking decode is
        // refused.
        state = CSwiperController.CSwiperControllerState.STATE_RECORDING;

        if (command == CommandToneEncoder.CommandCode.GET_KSN_BLOCKED) {
            // recordAndDecode runs on the calling thread, and the matching getter is read only
            // after it returns.
            worker.recordAndDecode();

            return worker.getKsn();
        } else if (command == CommandToneEncoder.CommandCode.GET_FIRMWARE_VERSION) {
            worker.recordAndDecode();

            return worker.getFirmwareVersion();
        } else if (command == CommandToneEncoder.CommandCode.GET_BATTERY_VOLTAGE) {
            worker.recordAndDecode();

            return worker.getBatteryVoltage();
        } else {
            // Swipe commands run on their own thread and report only through EventHandler, so the
            // caller gets "".
            thread = new Thread(worker);
            thread.start();
        }

        return "";
    }

    /**
     * Asks the worker to stop, then waits for its thread. The state becomes IDLE even when no
     * worker ever existed.
     */
    private void stopWorker() {
        if (worker != null) {
            worker.stop();
        }

        try {
            if (thread != null && thread.isAlive()) {
                // An interrupt while waiting is swallowed, and the session is still set to IDLE
                // below.
                thread.join();
            }
        } catch (InterruptedException ignored) {
        }

        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
    }

    private void notifyWaitingForDevice() {
        // The state is changed before each callback, so a listener that reads getState() sees the
        // new value.
        state = CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
        stateChangedListener.onWaitingForDevice();
    }

    private void notifyNoDeviceDetected() {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        stateChangedListener.onNoDeviceDetected();
    }

    private void notifyError(int errorCode, String errorMessage) {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        stateChangedListener.onError(errorCode, errorMessage);
    }

    private final class HeadsetReceiver extends BroadcastReceiver {

        /**
         * Sticky delivery means this runs once with the current plug state as soon as the receiver
         * is registered.
         */
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

                int state = intent.getExtras().getInt("state");
                int micState = intent.getExtras().getInt("microphone");

                // A state of 0 means unplugged. The worker is stopped whether or not monitoring is
                // on, and the thread join happens on the thread delivering the broadcast.
                if (state == 0) {
                    if (monitoring) {
                        stateChangedListener.onDeviceUnplugged();
                    }
                    stopWorker();
                }

                // For example, with a baseline of false, a plug event with state 1 and microphone
                // 1 gives true, which differs from the baseline, so onDevicePlugged fires while
                // monitoring. A repeat of the same event returns early.
                boolean headsetMicPresent = state == 1 && micState == 1;

                if (headsetMicPresent == CSwiperSession.this.headsetMicPresent) {
                    return;
                }

                if (headsetMicPresent) {
                    if (monitoring) {
                        stateChangedListener.onDevicePlugged();
                    }
                }

                // Updated even when monitoring is off, so turning monitoring on later compares
                // against a current baseline.
                CSwiperSession.this.headsetMicPresent = headsetMicPresent;
            }
        }
    }
}

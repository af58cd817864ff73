package com.fenvetix.cswiper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSwiperControllerTest {

    /**
     * Records the name of each callback, in order.
     */
    static class RecordingListener implements CSwiperController.CSwiperStateChangedListener {
        final List<String> calls = new ArrayList<>();

        public void onWaitingForDevice() { calls.add("onWaitingForDevice"); }
        public void onNoDeviceDetected() { calls.add("onNoDeviceDetected"); }
        public void onError(int errorCode, String errorMessage) { calls.add("onError " + errorCode); }
        public void onInterrupted() { calls.add("onInterrupted"); }
        public void onTimeout() { calls.add("onTimeout"); }
        public void onWaitingForCardSwipe() { calls.add("onWaitingForCardSwipe"); }
        public void onCardSwipeDetected() { calls.add("onCardSwipeDetected"); }
        public void onDecodingStart() { calls.add("onDecodingStart"); }
        public void onDecodeCompleted(String track2, String ksn, String maskedPan, int maskedPanLength, int pinKsnLength, int ksnLength, String encTrack2, String expiry, String serviceCode, String discretionaryData) {
            calls.add("onDecodeCompleted " + track2 + " " + ksn + " " + maskedPan + " " + expiry + " " + serviceCode + " " + discretionaryData);
        }
        public void onDecodeError(CSwiperController.DecodeResult decodeResult) { calls.add("onDecodeError " + decodeResult); }
        public void onDeviceUnplugged() { calls.add("onDeviceUnplugged"); }
        public void onDevicePlugged() { calls.add("onDevicePlugged"); }
    }

    @Test
    public void firmwareVersionWithNoReaderPluggedIsEmpty() {
        RecordingListener listener = new RecordingListener();
        CSwiperController controller = new CSwiperController(RuntimeEnvironment.getApplication(), listener);

        assertEquals("", controller.getFirmwareVersion());
        assertEquals(List.of("onWaitingForDevice", "onNoDeviceDetected"), listener.calls);
    }
}

/*
 * Stand-in for the USB-serial driver library com.felhr.usbserial, which no registry here serves:
 * the line settings and the read callback that urt uses, written from urt's calls. The values are
 * those of the CDC-ACM line coding that UsbSerialDevice sends.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    /**
     * 0 is the CDC-ACM code for one stop bit; the library's constant is 1, which its drivers
     * translate.
     */
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}

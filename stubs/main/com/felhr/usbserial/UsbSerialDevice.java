/*
 * Stand-in for the USB-serial driver library com.felhr.usbserial, which no registry here serves:
 * a CDC-ACM serial port on the Android USB host API, with only the members that urt calls, written
 * from those calls. The port is the first interface of the device that has a bulk IN and a bulk
 * OUT endpoint.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class UsbSerialDevice {
    // CDC-ACM class requests, host to device, addressed to the interface
    private static final int REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int DTR_RTS = 0x03;
    private static final int TIMEOUT = 500;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint, outEndpoint;
    // Line coding: rate (4 bytes, low first), stop bits, parity, data bits; 9600 8N1 until set
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};
    private Thread reader;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface,
                            UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /**
     * In this stub the result is always a CDC-ACM port on the first interface with bulk endpoints
     * in both directions, whatever the vendor and product IDs. The library instead picks its
     * driver from those IDs and returns null for a device it does not support.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) return new UsbSerialDevice(connection, usbInterface, in, out);
        }
        return null;
    }

    /**
     * In this stub open only claims the interface; the library's open also applies default line
     * settings and starts its own read and write threads.
     */
    public boolean open() {
        return connection.claimInterface(usbInterface, true);
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) lineCoding[i] = (byte) (baudRate >> (8 * i));
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    /** CDC-ACM has no flow control of its own: with it off the line is only held ready. */
    public void setFlowControl(int flowControl) {
        if (flowControl == UsbSerialInterface.FLOW_CONTROL_OFF) {
            connection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, DTR_RTS,
                    usbInterface.getId(), null, 0, TIMEOUT);
        }
    }

    private void setLineCoding() {
        connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, usbInterface.getId(),
                lineCoding, lineCoding.length, TIMEOUT);
    }

    /** Hands what arrives on the IN endpoint to the callback, a byte at a time, until close. */
    public void read(final UsbSerialInterface.UsbReadCallback callback) {
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                UsbRequest request = new UsbRequest();
                request.initialize(connection, inEndpoint);
                ByteBuffer buffer = ByteBuffer.allocate(1);
                while (!Thread.currentThread().isInterrupted()) {
                    buffer.clear();
                    if (!request.queue(buffer) || connection.requestWait() != request) break;
                    byte[] data = new byte[buffer.position()];
                    buffer.flip();
                    buffer.get(data);
                    callback.onReceivedData(data);
                }
                request.close();
            }
        });
        reader.start();
    }

    public void write(byte[] data) {
        // This blocks until the bulk transfer ends or times out; the library instead queues the
        // bytes for its write thread to send.
        connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    public void close() {
        if (reader != null) reader.interrupt();
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}

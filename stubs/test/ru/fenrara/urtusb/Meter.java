/*
 * Stand-in for the USB-serial converter with a Modbus RTU meter on its line, for runs under
 * Robolectric: not the device. It gives the UsbDevice that Robolectric's UsbManager lists (one
 * interface with a bulk IN and a bulk OUT endpoint), and once urt has opened it, answers read
 * requests (functions 03 and 04) from its registers, at the pace of a meter at 19200 baud. Any
 * other frame, or one with a bad CRC, gets no answer; a meter given no values is off.
 */
package ru.fenrara.urtusb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class Meter {
    /** The block that urt reads: the ID in its first register, the values in 6-7 and 8-9. */
    public static final int BLOCK = 0x62;
    private static final int BAUD = 19200;

    public final UsbDevice device;
    /** The last frame that urt sent. */
    volatile byte[] request;
    private final int[] registers;

    /** A meter that is off. */
    public Meter() {
        this(null);
    }

    /** A meter with the given ID and values; each float is low word first, high word second. */
    public Meter(int id, float value1, float value2) {
        this(new int[BLOCK + 10]);
        registers[BLOCK] = id;
        int[] bits = {Float.floatToIntBits(value1), Float.floatToIntBits(value2)};
        for (int i = 0; i < 2; i++) {
            registers[BLOCK + 6 + 2 * i] = bits[i] & 0xFFFF;
            registers[BLOCK + 7 + 2 * i] = bits[i] >>> 16;
        }
    }

    private Meter(int[] registers) {
        this.registers = registers;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface port = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        port.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[]{port});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "Meter",
                "USB-RS485", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * Answers on the connection that urt has opened, from one thread that lives as long as it:
     * Robolectric's USB streams are pipes, which break once the thread that used them has ended.
     */
    public void serve(final urt app) {
        final UsbDeviceConnection connection = app.ActiveUSBConnection();
        final ShadowUsbDeviceConnection line = shadowOf(connection);
        Thread thread = new Thread(() -> {
            InputStream in = line.getOutgoingDataStream();
            byte[] frame = new byte[256];
            try {
                while (app.ActiveUSBConnection() == connection) {
                    if (in.available() == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    request = Arrays.copyOf(frame, in.read(frame));
                    byte[] reply = answer(request);
                    if (reply == null) continue;
                    Thread.sleep(reply.length * 10_000L / BAUD + 1); // 10 bits a byte on the line
                    line.writeIncomingData(reply);
                    wake(line);
                }
            } catch (Exception e) {
                // the connection is closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Robolectric's pipe tells a waiting reader of new bytes only on flush, else up to a second
     * later, which urt's 0.5 s time-out would not wait for.
     */
    static void wake(ShadowUsbDeviceConnection line) throws Exception {
        Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(line, "dataListener"), "this$0");
        ((OutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
    }

    /** The reply to a read of registers it has, or null where the meter keeps silent. */
    byte[] answer(byte[] frame) {
        if (registers == null || frame.length != 8 || crc(frame, 8) != 0) return null;
        int function = frame[1];
        int start = (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
        int count = (frame[4] & 0xFF) << 8 | frame[5] & 0xFF;
        // An unsupported function or a read past the registers gets no reply here, whereas a
        // Modbus slave answers with an exception response, its function code with the high bit
        // set.
        if (function != 3 && function != 4 || start + count > registers.length) return null;
        byte[] reply = new byte[5 + 2 * count];
        // The frame's address is echoed whatever it is, so this meter answers every address,
        // whereas a Modbus slave answers only its own.
        reply[0] = frame[0];
        reply[1] = (byte) function;
        reply[2] = (byte) (2 * count);
        for (int i = 0; i < count; i++) {
            reply[3 + 2 * i] = (byte) (registers[start + i] >> 8);
            reply[4 + 2 * i] = (byte) registers[start + i];
        }
        return withCrc(reply);
    }

    /** Fills in the last two bytes with the Modbus CRC of the others, low byte first. */
    static byte[] withCrc(byte[] frame) {
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** Modbus CRC-16 of the first n bytes; over a whole frame with its CRC it is 0. */
    static int crc(byte[] data, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }
}

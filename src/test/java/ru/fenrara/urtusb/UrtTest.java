/*
 * Checks urt's jobs one at a time: the opening state of its buttons and connecting by button and
 * by plugging. It also checks polling the meter and showing the reading, archiving each reading to
 * a CSV file, loading and browsing archive rows by date, and closing on exit. Before each test a
 * new temporary folder is mounted as external storage and a new urt is launched, so no test sees
 * another test's archive or connection. Taps go through Start.tap, which grants the USB and
 * storage prompts. Where a test needs an unanswered prompt or a reply of its own, it clicks the
 * button and settles the looper itself.
 */
package ru.fenrara.urtusb;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of urt through its start, its layout, timer and receiver, with the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UrtTest {
    /**
     * One archived reading of the meter below: date, time, ID and both values with four decimals
     * and a decimal comma, separated by semicolons.
     */
    private static final String ROW = "\\d\\d\\.\\d\\d\\.\\d{4};\\d\\d:\\d\\d:\\d\\d;1234;1,2345;21,5000";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Meter meter = new Meter(1234, 1.2345f, 21.5f);
    private urt app;
    private File archiveFile;

    @Before
    public void open() throws Exception {
        // Storage is mounted before launch, as in Start.run.
        Start.mount(storage.getRoot());
        archiveFile = new File(storage.getRoot(), "Archive/urt.csv");
        app = Start.launch();
    }

    private String text(int id) {
        return Start.text(app, id);
    }

    /** Lists the converter as plugged in before the app started, and taps Start. */
    private void connect(Meter meter) {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The device is listed without permission and without an attach broadcast, so the start
        // tap, together with the grant that Start.tap gives, connects it and starts the meter
        // answering.
        shadowOf(usb).addOrUpdateUsbDevice(meter.device, false);
        Start.tap(app, meter, "start");
    }

    private List<String> archive() throws Exception {
        return Files.readAllLines(archiveFile.toPath());
    }

    private void writeArchive(List<String> rows) throws Exception {
        // The Archive folder may not exist yet in a new storage folder.
        archiveFile.getParentFile().mkdirs();
        // The header goes in front of the caller's own list, which is changed in place.
        rows.add(0, app.getString(R.string.HEADER_CSV).trim());
        Files.write(archiveFile.toPath(), rows);
    }

    @Test
    public void opensMainScreen() {
        assertEquals("Старт", app.startButton.getText().toString());
        assertFalse(app.sendButton.isEnabled());
        assertFalse(app.listButton.isEnabled());
        assertTrue(app.dateButton.isEnabled());
    }

    @Test
    public void startConnectsAndDisconnectsOnlyWithADevice() {
        // No device is listed yet, so start connects nothing and leaves the message empty.
        Start.tap(app, meter, "start");
        assertFalse(app.Connected());
        assertEquals("", text(R.id.textView));

        connect(meter);
        assertEquals("Связь с конвертером установлена", text(R.id.textView));
        assertEquals("Стоп", app.startButton.getText().toString());
        assertTrue(app.sendButton.isEnabled());

        Start.tap(app, meter, "start");
        assertEquals(" Конвертер отключен", text(R.id.textView));
        assertEquals("Старт", app.startButton.getText().toString());
        assertFalse(app.sendButton.isEnabled());
    }

    @Test
    public void plugConnectsAndUnplugDisconnects() {
        // Unplugging a device that was never listed still leaves urt disconnected.
        Start.tap(app, meter, "unplug");
        assertFalse(app.Connected());
        Start.tap(app, meter, "plug");
        assertEquals("Связь с конвертером установлена", text(R.id.textView));
        Start.tap(app, meter, "unplug");
        assertEquals(" Конвертер отключен", text(R.id.textView));
        assertFalse(app.Connected());
    }

    @Test
    public void sendPollsTheMeterAndShowsItsReading() {
        connect(meter);
        Start.tap(app, meter, "send");
        // The poll frame is address 0xFF, function 03, start register 0x0062 (Meter.BLOCK), ten
        // registers, then two CRC bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x03, 0x00, 0x62, 0x00, 0x0A, 0x71, (byte) 0xCD}, meter.request);
        assertTrue(text(R.id.textView).contains("Получены метеоданные: 5"));
        assertEquals("УрТ №1234 ", text(R.id.headText));
        // The first value is shown with four decimals and leading padding, the second without
        // trailing zeros; both use a decimal comma.
        assertEquals("  1,2345", text(R.id.col12));
        assertEquals(" 21,5", text(R.id.col22));
        assertTrue(text(R.id.datetimeText).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        // 1234 is 0x04D2, so the write frame is function 0x10, one register at 0x62, two data
        // bytes 0x04 0xD2, then the CRC. The meter never answers function 0x10, but it records the
        // frame before answering, and 50 ms lets its thread read the frame.
        app.WriteHoldingRegisters(0xFF, 0x62, new int[]{1234});
        Start.settle(50);
        assertArrayEquals(Meter.withCrc(new byte[]{(byte) 0xFF, 0x10, 0, 0x62, 0, 1, 2, 0x04, (byte) 0xD2, 0, 0}), meter.request);
    }

    @Test
    public void repliesWithoutDataShowBlanks() throws Exception {
        // The meter here is off and answers nothing, so the test writes each reply onto the line
        // and wakes the reader.
        connect(new Meter());
        ShadowUsbDeviceConnection line = shadowOf(app.ActiveUSBConnection());
        // This is a full answer to the ten-register poll, built from the meter that has values: 5
        // + 2 × 10 = 25 bytes. Index 24 is therefore the last CRC byte, and flipping one bit there
        // breaks the CRC.
        byte[] good = meter.answer(Meter.withCrc(new byte[]{(byte) 0xFF, 3, 0, 0x62, 0, 10, 0, 0}));
        byte[] badCrc = good.clone();
        badCrc[24] ^= 1;
        // In order: a good reply, one with a bad CRC, a short reply with no register data, a good
        // one again, and none at all.
        byte[][] replies = {good, badCrc, {(byte) 0xFF, 3, 0, 0}, good, null};
        String[] messages = {"Получены метеоданные: 5", "Нет метеоданных: 0", "Нет метеоданных: 0",
                "Получены метеоданные: 5", "Нет ответа на запрос"};
        for (int i = 0; i < replies.length; i++) {
            app.sendButton.performClick();
            if (replies[i] != null) {
                line.writeIncomingData(replies[i]);
                Meter.wake(line);
            }
            // With no reply, 700 ms lets urt's wait run out; 200 ms is enough for a written reply.
            Start.settle(replies[i] == null ? 700 : 200);
            assertTrue(messages[i], text(R.id.textView).contains(messages[i]));
            // Only replies 0 and 3 are good, so each failed reply blanks the value the good one
            // before it left.
            assertEquals(i % 3 == 0 ? " 21,5" : "", text(R.id.col22));
        }
    }

    @Test
    public void everyReadingIsArchivedUnderOneHeader() throws Exception {
        connect(meter);
        Start.tap(app, meter, "send");
        Start.tap(app, meter, "send");
        List<String> lines = archive();
        // Two readings give three lines: the header is written once, with the file, and each
        // reading adds one row.
        assertEquals(3, lines.size());
        assertEquals(app.getString(R.string.HEADER_CSV).trim(), lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches(ROW));
        assertTrue(lines.get(2), lines.get(2).matches(ROW));
    }

    @Test
    public void pendingRowIsWrittenOnceGrantedAndNotWhenUnmounted() throws Exception {
        connect(meter);
        // The button is clicked rather than tapped, so the storage request stays unanswered and
        // can be denied below.
        app.sendButton.performClick();
        Start.settle(200);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial the reading is not written, and the file is not even created.
        assertFalse(archiveFile.exists());

        // Granting twice writes the held row only once, giving a header plus one row.
        for (int i = 0; i < 2; i++) {
            app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        assertEquals(2, archive().size());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Permission is granted beforehand, so Start.tap finds nothing to answer and the send
        // meets only the unmounted storage, which adds no row.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        Start.tap(app, meter, "send");
        assertTrue(text(R.id.textView).endsWith("Внешняя память недоступна: unmounted"));
        assertEquals(2, archive().size());
    }

    @Test
    public void dateLoadsRowsFromTheFirstOfThatDate() throws Exception {
        List<String> rows = new ArrayList<>();
        rows.add("15.12.2026;23:00:00;7;9,0000;9,0000");
        // Thirty rows on 16.12.2026, from 08:00 to 08:29, follow one row on the day before, which
        // the load must skip.
        for (int i = 0; i < 30; i++) rows.add(String.format("16.12.2026;08:%02d:00;1234;1,2345;21,5000", i));
        writeArchive(rows);
        Start.tap(app, meter, "date=16.12.2026");
        assertEquals("Данные из архива", text(R.id.textView));
        assertEquals("16.12.2026 08:00:00", text(R.id.datetimeText));
        assertEquals("УрТ №1234 ", text(R.id.headText));
        assertEquals("  1,2345", text(R.id.col12));
        assertEquals(" 21,5", text(R.id.col22));
        assertTrue(app.listButton.isEnabled());
        // Loading starts at that day's first row and keeps 24 rows, although 30 are on that day.
        assertEquals(24, app.meteoData.size());
    }

    @Test
    public void archiveWithoutTheDateOrFileOrValue() throws Exception {
        // No archive file exists yet in the new storage folder.
        Start.tap(app, meter, "date=16.12.2026");
        assertTrue(text(R.id.textView).endsWith("Файл не найден"));

        List<String> rows = new ArrayList<>();
        // This row's second value is empty, so it must show as a blank column.
        rows.add("16.12.2026;08:00:00;1234;1,2345;");
        writeArchive(rows);
        Start.tap(app, meter, "date=15.12.2026");
        assertTrue(text(R.id.textView).endsWith("Дата в архиве не найдена"));
        assertFalse(app.listButton.isEnabled());

        Start.tap(app, meter, "date=16.12.2026");
        assertEquals("  1,2345", text(R.id.col12));
        assertEquals("", text(R.id.col22));
    }

    @Test
    public void listBrowsesAndTurnsAtEitherEnd() throws Exception {
        List<String> rows = new ArrayList<>();
        rows.add("16.12.2026;08:00:00;1234;1,0000;1,0");
        rows.add("16.12.2026;09:00:00;1234;2,0000;2,0");
        writeArchive(rows);
        Start.tap(app, meter, "date=16.12.2026");
        // Each step gives the hour shown and the list button's label after one list tap. From
        // 08:00 the first tap reaches 09:00. At the last row the next tap only turns the label to
        // Назад, and the one after goes back to 08:00. At the first row a tap only turns the label
        // to Вперед, and the next goes forward again.
        String[][] steps = {{"09", "Вперед"}, {"09", "Назад"}, {"08", "Назад"}, {"08", "Вперед"}, {"09", "Вперед"}};
        for (String[] step : steps) {
            Start.tap(app, meter, "list");
            assertEquals("16.12.2026 " + step[0] + ":00:00", text(R.id.datetimeText));
            assertEquals(step[1], app.listButton.getText().toString());
        }
    }

    @Test
    public void exitDisconnectsAndCloses() throws Exception {
        // An off meter leaves the send's request unanswered, so urt is still waiting on a reply
        // when exit comes.
        connect(new Meter());
        app.sendButton.performClick();
        Start.tap(app, meter, "exit");
        assertEquals(" Конвертер отключен", text(R.id.textView));
        assertEquals("Старт", app.startButton.getText().toString());
        assertTrue(app.isDestroyed());
        // Once urt's wait would have run out, the message is unchanged and no receiver is left
        // registered, so nothing of the closed activity runs later.
        Start.settle(700);
        assertEquals(" Конвертер отключен", text(R.id.textView));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

        // Exit also closes an activity that never connected.
        urt unconnected = Start.launch();
        Start.tap(unconnected, meter, "exit");
        assertTrue(unconnected.isDestroyed());
    }
}

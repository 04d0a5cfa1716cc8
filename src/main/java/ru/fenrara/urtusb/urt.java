/*
 * Polls one device over a USB serial converter with Modbus RTU, shows two values from the reply,
 * and appends each reading to a semicolon-separated file on external storage that can later be
 * searched by date and paged through. Connecting runs through a USB permission broadcast, which
 * opens the port and registers mCallback; onClickSend frames a read request with slave address and
 * CRC. The callback only collects bytes into readBuffer and stamps rxTicks, while a 10 ms timer on
 * its own thread treats 30 ms of silence as the end of a reply, or 500 ms without any reply as a
 * timeout, then checks the CRC and decodes floats. Decoded values go to the UI thread through
 * uiHandler, where the display and the CSV line are built and the file write starts once storage
 * permission is held. A slot in floatBits holding the canonical NaN bit pattern means no value and
 * is shown or written as an empty field.
 */
package ru.fenrara.urtusb;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class urt extends Activity {

    Button startButton, sendButton, listButton, dateButton;

    private int[] regs;
    /**
     * Last array returned by ReadFloatPDU in the timer task; it is empty when the reply was
     * missing or failed the CRC.
     */
    private float[] vals;
    /**
     * Created while the activity is built on the main thread, so runnables posted from the timer
     * thread run on the UI thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Its single background thread runs TimerSchedulePeriod; onDestroy cancels it.
     */
    private final Timer timer = new Timer();
    private TextView outputText;
    UsbManager usbManager;
    /**
     * Set by onClickStart before the permission request and opened by broadcastReceiver once the
     * user agrees.
     */
    UsbDevice device;
    UsbSerialDevice serialPort;
    UsbDeviceConnection connection;
    TextView header,textView,myDate;
    private String mValue;

    /**
     * Pending-work flags: when a storage prompt has to be shown, onRequestPermissionsResult checks
     * them to finish the read or write after a grant.
     */
    public boolean needWrite = false;
    public boolean needRead = false;
    /**
     * Date in dd.MM.yyyy form from the picker; readCSV compares it with the first column of each
     * row.
     */
    public String startDate = "";

    public String DIR_SD = "Archive";
    public String FILENAME_SD = "urt.csv";
    /**
     * These defaults are replaced from string resources in onCreate.
     */
    public String HEADER_CSV;

    private int mYear, mMonth, mDay;
    private static final int REQUEST_ID_READ_PERMISSION = 100;
    private static final int REQUEST_ID_WRITE_PERMISSION = 200;
    /**
     * One CSV line ending in CRLF, rebuilt by setValueText before each write and appended
     * unchanged by saveCSV.
     */
    public String csvBuffer = "Test\r\n";

    /**
     * Index into meteoData of the row shown while paging.
     */
    public int viewCount = 0;
    /**
     * Maximum number of archive rows readCSV keeps.
     */
    public int _SIZE = 24;
    /**
     * ID from the first register of the last reply, or from the third column of a CSV row.
     */
    public int _ID = 0;

    /**
     * Must match both the PendingIntent built in onClickStart and the action filtered in onCreate,
     * or the permission answer is not received.
     */
    public final String ACTION_USB_PERMISSION = "ru.fenrara.modbusrtu.USB_PERMISSION";

    /**
     * The Russian locale makes %f print a decimal comma, so stored values look like 745,2000;
     * words2data turns the comma back into a dot before parsing.
     */
    Locale myLocale = new Locale("ru", "RU");

    /**
     * Trimmed CSV lines starting at the first row with the chosen date.
     */
    List<String> meteoData = new ArrayList<>();

    public boolean Connected() {
        return isConnected;
    }

    public synchronized UsbDeviceConnection ActiveUSBConnection() {
        return this.connection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urt);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        startButton = findViewById(R.id.buttonStart);
        sendButton = findViewById(R.id.buttonSend);
        listButton = findViewById(R.id.buttonList);
        dateButton = findViewById(R.id.buttonDate);
        header = findViewById(R.id.headText);
        textView = findViewById(R.id.textView);
        myDate = findViewById(R.id.datetimeText);

        // Integer.valueOf throws if the resource string is not a decimal integer.
        _SIZE = Integer.valueOf(getString(R.string.size));
        DIR_SD = getString(R.string.DIR_SD);
        FILENAME_SD = getString(R.string.FILENAME_SD);
        HEADER_CSV = getString(R.string.HEADER_CSV);

        // The send button stays disabled until the port is opened, and the list button until a
        // date is picked.
        setUiEnabled(false);
        listButton.setEnabled(false);
        // Permission answers and attach and detach events all reach broadcastReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(this.broadcastReceiver, filter);

        // The task starts at once, but does nothing while rxTicks and txTicks are both -1.
        TimerTask tasknew = new TimerSchedulePeriod();
        // RUN EVERY 10 ms
        timer.schedule(tasknew, 0, 10);

    }

    @Override
    protected void onDestroy() {
        // The receiver and the timer from onCreate end with the activity.
        unregisterReceiver(this.broadcastReceiver);
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Writes at once when permission is already held; otherwise the answer to the prompt reaches
     * onRequestPermissionsResult, which writes only if needWrite is still set.
     */
    private void askPermissionAndWriteFile() {
        boolean canWrite = askPermission(REQUEST_ID_WRITE_PERMISSION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (canWrite && needWrite){
            this.saveCSV();
        }
    }

    private void askPermissionAndReadFile() {
        boolean canRead = askPermission(REQUEST_ID_READ_PERMISSION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if(canRead && needRead) {
            this.readCSV();
        }
    }

    // With Android Level >= 23, you have to ask the user
    // for permission to read/write data on the Device storage (SD Card).
    private boolean askPermission(int REQUEST_ID, String permissionName) {
        // Below API 23 storage permissions are granted at install, so no check is made and true is
        // returned.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            // Check if we have permission
            int permission = ActivityCompat.checkSelfPermission(this, permissionName);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // If don't have permission so prompt the user.
                this.requestPermissions(
                        new String[]{permissionName},
                        REQUEST_ID );
                // The prompt's outcome arrives later with REQUEST_ID, so the caller must not touch
                // the file now.
                return false;
            }
        }
        return true;
    }

    // When you have the request results
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the prompt was cancelled before the user answered.
        if (grantResults.length == 0){
            tvAppend(textView,"\nРазрешение отменено");
            return;
        }
        // Each request asks for one permission, so only the first result is checked.
        switch (requestCode) {
            case REQUEST_ID_READ_PERMISSION: {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return; //ничего не делаем
                } else if (needRead) {
                    this.readCSV();
                }
                break;
            }
            case REQUEST_ID_WRITE_PERMISSION: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && needWrite) {
                    this.saveCSV();
                }
            }
        }
    }

    /**
     * Appends csvBuffer to DIR_SD/FILENAME_SD under the external storage root, creating the folder
     * if needed and writing HEADER_CSV first only when the file did not exist before this call.
     */
    public void saveCSV()
    {
        File sdFile;
        FileOutputStream fOut;
        boolean isFile;

        String state = Environment.getExternalStorageState();
        // Cleared before any check so a later permission result cannot append the same line again,
        // even when this attempt fails.
        needWrite = false;
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            tvAppend(textView, "\nВнешняя память недоступна: " + state);
            return;
        } else {
            File sdPath = Environment.getExternalStorageDirectory();
            // Add a folder
            String path = sdPath.getAbsolutePath() + "/" + DIR_SD + "/" + FILENAME_SD;
            sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
            try {
                sdFile = new File(path);
                if(!sdFile.getParentFile().exists()) {
                    sdFile.getParentFile().mkdirs();
                }
                // Tested before the stream opens, because opening in append mode creates the file.
                isFile = sdFile.exists();
                fOut = new FileOutputStream(path, true);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                if(!isFile) {
                    myOutWriter.append(HEADER_CSV);
                }
                if (csvBuffer != null) {
                    myOutWriter.append(csvBuffer);
                }
                myOutWriter.close();
                fOut.close();
                tvAppend(textView, "\nФайл записан в память: " + sdFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                tvAppend(textView, "\nОшибка записи в файл");
            }
        }

    }

    private void readCSV()
    {
        File sdPath,myFile;
        String path;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            tvAppend(textView, "\nВнешняя память недоступна: " + state);
            return;
        } else {
            sdPath = Environment.getExternalStorageDirectory();
            // Add a folder
            path = sdPath.getAbsolutePath() + "/" + DIR_SD + "/" + FILENAME_SD;
            boolean isFile, found=false;
            try {
                myFile = new File(path);
                isFile = myFile.exists();
                if (!isFile) {
                    tvAppend(textView, "\nФайл не найден");
                } else {
                    FileInputStream fIn = new FileInputStream(myFile);
                    BufferedReader myReader = new BufferedReader(
                            new InputStreamReader(fIn));
                    String s;
                    String[] words;
                    if (myReader == null) {
                        tvAppend(textView, "\nФайл не открывается");
                        return;
                    }
                    while ((s = myReader.readLine()) != null) {
                        s = s.trim();
                        // A limit of 0 drops trailing empty fields, so a row ending in a separator
                        // yields fewer words.
                        words = s.split(";",0);
                        // Only the first matching row resets the view; later rows are just
                        // collected.
                        if (!found && this.startDate.contentEquals(words[0])) {
                            found = true;
                            textView.setText("Данные из архива");
                            this.words2data(words);
                            viewCount = 0;
                        }
                        if(found) {
                            meteoData.add(s);
                            if(meteoData.size() >= _SIZE) break;
                        }
                    }
                    myReader.close();
                    if(!found) {
                        listButton.setEnabled(false);
                        tvAppend(textView, "\nДата в архиве не найдена");
                    }
                }
            } catch (IOException e) {
                tvAppend(textView, "\nОшибка чтения файла");
            }
        }
    }

    /**
     * Shows one split CSV row: columns 0 and 1 are date and time, 2 the ID, 3 and 4 the values.
     * Each slot starts as NaN bits, so a column that is absent or fails to parse stays blank; a
     * row ending in 745,2000; splits into four words, leaving slot 4 empty.
     */
    public void words2data(String[] w)
    {
        float[] val = new float[_FSIZE];
        String s = w[0]+" "+w[1];
        myDate.setText(s);
        for (int j=0; j<_FSIZE; j++){
            floatBits[j] = Float.floatToIntBits(Float.NaN);
            val[j]=0;
        }
        _ID = Integer.parseInt(w[2]);
        for (int j=_HL; j<w.length; j++){
            w[j]=w[j].trim();
            // Rows hold the locale's decimal comma, while Float.parseFloat accepts only a dot.
            w[j]=w[j].replace(',','.');
            // Columns past _FSIZE are ignored.
            if( (w[j].isEmpty()==false)&&(j < _FSIZE) ) {
                try {
                    val[j] = Float.parseFloat(w[j]);
                    floatBits[j] = Float.floatToIntBits(val[j]);
                } catch (NumberFormatException e) {
                    tvAppend(textView, "Ошибка плавающей арифметики\n");
                }
            }
        }
        setDisplay(val, floatBits);
    }

    /**
     * Puts the ID in the heading and slots _TL-1 and _TL in two fields, the first with four
     * decimals and the second with one; a null array or a slot with the NaN pattern leaves the
     * field blank. ival needs at least _TL+1 entries when val is not null.
     */
    public void setDisplay(float[] val, int[] ival)
    {
        TextView myID = findViewById(R.id.headText);
        mValue = String.format(myLocale, "УрТ №%-5d", _ID);
        myID.setText(mValue);

        TextView myPress = findViewById(R.id.col12);
        if (val == null) {
            mValue = "";
        } else {
            // Float.floatToIntBits folds every NaN to one pattern, so a NaN decoded from the
            // device also matches here and shows blank.
            if (ival[_TL-1] != Float.floatToIntBits(Float.NaN)) {
                mValue = String.format(myLocale, "%8.4f", val[_TL-1]);
            } else {
                mValue = "";
            }
        }
        myPress.setText(mValue);

        TextView myTemp = findViewById(R.id.col22);
        if (val == null) {
            mValue = "";
        } else {
            if (ival[_TL] != Float.floatToIntBits(Float.NaN)) {
                mValue = String.format(myLocale, "%5.1f", val[_TL]);
            } else {
                mValue = "";
            }
        }
        myTemp.setText(mValue);
    }

    /**
     * Called from the timer thread, so all work is posted to the UI thread. For non-null values it
     * builds csvBuffer as date;time;ID;slot3;slot4 plus CRLF and starts the write; ID 17 with
     * 745.2 and NaN gives ...;17;745,2000; with the last field empty.
     */
    public void setValueText(final float[] val, final int[] ival)
    {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                int j;
                // One Calendar read gives the shown time and the stored time the same value.
                Calendar cal = Calendar.getInstance();

                // set the date
                mValue = String.format(myLocale,"%02d.%02d.%04d %02d:%02d:%02d",
                        cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.MONTH)+1,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        cal.get(Calendar.SECOND));
                myDate.setText(mValue);
                setDisplay(val,ival);
                // Without values only the clock and blank fields are shown and nothing is written.
                if (val == null) {
                    return;
                }

                // for save to csv-file
                // date
                csvBuffer = String.format(myLocale,"%02d.%02d.%04d;%02d:%02d:%02d;",
                        cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.MONTH)+1,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        cal.get(Calendar.SECOND));
                // ID
                mValue = String.format(myLocale,"%d",_ID);
                csvBuffer += mValue.trim();

                // others
                for (j = _HL; j < _FSIZE; j++) {
                    csvBuffer += ";";
                    if (ival[j] != Float.floatToIntBits(Float.NaN)) {
                        // %8.4f pads to eight characters; the trim below removes the leading
                        // spaces.
                        mValue = String.format(myLocale, "%8.4f", val[j]);
                    } else {
                        mValue = "";
                    }
                    csvBuffer += mValue.trim();
                }
                csvBuffer += "\r\n";
                needWrite = true;
                askPermissionAndWriteFile();
            }
        });
    }

    public void setOutputText(String text) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                outputText.setText(text);
            }
        });
    }

    /**
     * ByteBuffer reads big-endian by default, so b[0] is the most significant byte; b needs at
     * least four bytes.
     */
    public static float bytearray2float(byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        return buf.getFloat();
    }

    /**
     * The start button label flips between its connect and disconnect texts.
     */
    public void setUiEnabled(boolean bool) {

        if(bool) { startButton.setText(getString(R.string.stop));
         } else startButton.setText(getString(R.string.begin));

        sendButton.setEnabled(bool);
        textView.setEnabled(bool);
    }

    /**
     * Works as a toggle: when connected it closes the port and clears state; otherwise it requests
     * permission for one USB device and leaves opening the port to broadcastReceiver.
     */
    public void onClickStart(View view) {

        if(isConnected){
            textView.setText(" ");
            tvAppend(textView, "Конвертер отключен");
            setUiEnabled(false);
            if (serialPort != null) serialPort.close();
            connection = null;
            device = null;
            isConnected = false;
        } else {
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            if (!usbDevices.isEmpty()) {
                boolean keep = true;
                // HashMap order is unspecified, so with several devices attached the one asked for
                // is arbitrary; the loop ends after the first.
                for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                    device = entry.getValue();

                    {
                        // The user's answer returns as a broadcast with ACTION_USB_PERMISSION.
                        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        usbManager.requestPermission(device, pi);
                        keep = false;
                    }

                    if (!keep) break;
                }

            }
        }
    }

    /**
     * Asks slave 0xFF for 10 holding registers from address 98, sent as FF 03 00 62 00 0A plus
     * CRC; a full reply carries 20 data bytes, which ProcessResponsePDU turns into five float
     * slots.
     */
    public void onClickSend(View view)
    {
        textView.setText("Отправлен запрос");
        this.ReadHoldingRegisters(0xFF, 98, 10);
        // timeout test variables
        txTicks = System.nanoTime();
        // -1 keeps the timer's reply branch idle until the first byte arrives, and lenBuffer 0
        // makes the reply fill readBuffer from the start.
        rxTicks = -1;
        lenBuffer=0;
    }

    /**
     * The button label sets the direction: text equal to Вперед steps forward, anything else steps
     * back.
     */
    public void onClickList(View view)
    {
        if (listButton.getText().toString().contentEquals("Вперед")) {
            viewCount++;
        } else {
            viewCount--;
        }
        // Stepping past either end flips the label and undoes the step; with three rows, forward
        // from index 2 gives 3, so the label turns to back and the index returns to 2.
        if (viewCount >= meteoData.size()) {
            listButton.setText(getString(R.string.back));
            viewCount--;
        } else if (viewCount < 0) {
            listButton.setText(getString(R.string.list));
            viewCount++;
        }

        // With an empty list the index stays 0 and nothing is shown.
        if(viewCount >=0 && viewCount < meteoData.size()) {
            String[] words = meteoData.get(viewCount).split(";",0);
            textView.setText("Листать данные из архива");
            this.words2data(words);
        }
    }

    public void onClickDate(View view) {
        textView.setText("Ввести дату");
        this.callDatePicker();
    }

    /**
     * Opens a date picker preset to today; choosing a date resets paging and starts the archive
     * search.
     */
    private void callDatePicker() {

        final Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, as the dialog expects; onDateSet adds 1 before
        // formatting.
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Display Selected date in textbox
                        startDate = String.format(myLocale,"%02d.%02d.%04d", dayOfMonth, monthOfYear + 1, year);
                        listButton.setEnabled(true);
                        myDate.setText(startDate);
                        // Rows from an earlier search are dropped before the new read fills the
                        // list.
                        meteoData.clear();
                        listButton.setText(getString(R.string.list));
                        viewCount = 0;
                        needRead = true;
                        askPermissionAndReadFile();
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Closes the port like the disconnect branch of onClickStart, then ends the activity.
     */
    public void onClickStop(View view) {
        textView.setText(" ");
        tvAppend(textView, "Конвертер отключен");
        setUiEnabled(false);
        if (serialPort != null) serialPort.close();
        connection = null;
        device = null;
        finish();

    }

    /**
     * Safe to call from the timer thread; runOnUiThread runs the append at once on the UI thread
     * and posts it otherwise.
     */
    private void tvAppend(TextView tv, CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv.append(text);
            }
        });
    }

    public synchronized void ReadHoldingRegisters(int slaveID, int regStart, int regCount) {
        ReadRegisters((byte) 0x03, slaveID, regStart, regCount);
    }

    public synchronized void ReadInputRegisters(int slaveID, int regStart, int regCount) {
        ReadRegisters((byte) 0x04, slaveID, regStart, regCount);
    }

    /**
     * Builds a five-byte PDU: function code, then start address and register count, each as high
     * byte then low byte, keeping only their low 16 bits.
     */
    private void ReadRegisters(byte funcCode, int slaveID, int regStart, int regCount) {

        byte[] reqPDU = {
                funcCode,
                (byte) (regStart >> 8),
                (byte) (regStart),
                (byte) (regCount >> 8),
                (byte) (regCount)
        };
        sendPDU(slaveID, reqPDU);
    }

    /**
     * Function 16 PDU: address, count, a byte count of two per register, then each value high byte
     * first; two registers give a 10-byte PDU.
     */
    public synchronized void WriteHoldingRegisters(int slaveID, int regStart, int[] regValues) {
        byte FuncCode = 0x10;
        int regCount = regValues.length;

        byte[] reqPDU = new byte[6 + (regCount * 2)];
        reqPDU[0] = FuncCode;
        reqPDU[1] = (byte) (regStart >> 8);
        reqPDU[2] = (byte) (regStart);
        reqPDU[3] = (byte) (regCount >> 8);
        reqPDU[4] = (byte) (regCount);
        reqPDU[5] = (byte) (regCount * 2);

        for (int i = 0; i < regCount; i++) {
            reqPDU[6 + i * 2] = (byte) (regValues[i] >> 8);
            reqPDU[7 + i * 2] = (byte) (regValues[i]);
        }

        sendPDU(slaveID, reqPDU);
    }

    /**
     * Prepends the slave address and appends the CRC to form an RTU frame; nothing is sent unless
     * a port is open and isConnected is set.
     */
    protected void sendPDU(int slaveID, byte[] PDU) {
        byte[] query = new byte[PDU.length + 1];
        query[0] = (byte) slaveID;
        System.arraycopy(PDU, 0, query, 1, PDU.length);
        if(serialPort != null & isConnected){
            serialPort.write(AddCRC(query));
        }
    }

    /**
     * Checks the bytes collected since the request: none counts as a timeout, fewer than five as
     * an error, and otherwise the CRC over all but the last two bytes must equal them, low byte
     * first. Failures return a bare MBResponse, which the typed readers turn into empty arrays.
     */
    public MBResponse readPDU() {
        MBResponse aResponse =  new MBResponse();
        if(serialPort != null & isConnected){
            int byteCount = lenBuffer;
            if (byteCount == 0) {
                ResponsesTimeout++;
            } else {
                if (byteCount < 5) {
                    ResponsesError++;
                } else {
                    byte[] checkPacket = new byte[byteCount - 2];
                    System.arraycopy(readBuffer, 0, checkPacket, 0, byteCount-2);
                    int rCRC = getCRC(checkPacket);
                    boolean isLoCRC = (byte) (rCRC) == readBuffer[byteCount - 2];
                    boolean isHiCRC = (byte) (rCRC >> 8) == readBuffer[byteCount - 1];
                    if (isLoCRC & isHiCRC) {
                        this.ResponsesValid++;
                        aResponse = ProcessResponsePDU(byteCount);
                    } else {
                        this.ResponsesError++;
                    }
                }
            }
        }
        return aResponse;
    }

    /**
     * Returns registers only when readPDU produced an MBRegResponse; otherwise an empty array.
     */
    public  int[] ReadRegPDU() {
        int[] result = new int[0];
        MBResponse aResponse = readPDU();
        if ((aResponse instanceof MBRegResponse)) {
            MBRegResponse aRegResponse = (MBRegResponse) aResponse;
            result = aRegResponse.Data16;
        }
        return result;
    }

    /**
     * Returns floats only when readPDU produced an MBFloatResponse; otherwise an empty array.
     */
    public  float[] ReadFloatPDU() {
        float[] result = new float[0];
        MBResponse aResponse = readPDU();
        if ((aResponse instanceof MBFloatResponse)) {
            MBFloatResponse aFloatResponse = (MBFloatResponse) aResponse;
            result = aFloatResponse.float32;
        }
        return result;
    }

    /**
     * Decodes a frame already validated by readPDU and returns an exception, float or base
     * response.
     */
    private MBResponse ProcessResponsePDU(int byteCount) {
        MBResponse nResponse;
        // A function byte above 0x80 marks an exception reply: its low seven bits give the
        // requested function and the next byte holds the exception code.
        if ((readBuffer[1] & 0xFF) > 0x80) {
            MBExceptionResponse response = new MBExceptionResponse();
            nResponse = response;
            response.FuncCode = readBuffer[1] & 0x7F;
            response.Exception = readBuffer[2] & 0xFF;
        } else {

            switch (readBuffer[1]) {

                case 0x03:
                case 0x04: {
                    MBRegResponse rResponse = new MBRegResponse();
                    // The declared byte count is capped by what arrived minus address, function,
                    // count and two CRC bytes, so the loops stay inside received data; 25 bytes
                    // with a count of 20 give 20 bytes, ten registers and five floats.
                    int dataLen = Math.min(readBuffer[2] & 0xFF, byteCount - 5);
                    int dc = dataLen / 2;
                    // assign number of register
                    rResponse.Data16 = new int[dc];
                    for (int i = 0; i < rResponse.Data16.length; i++) {
                        // Registers are big-endian, data starting at index 3.
                        rResponse.Data16[i] = ((readBuffer[(i * 2) + 3] & 0xFF) << 8 | readBuffer[(i * 2) + 4] & 0xFF);
                    }

                    MBFloatResponse fResponse = new MBFloatResponse();
                    dc = dataLen / 4;
                    // assign number of floats
                    fResponse.float32 = new float[dc];
                    byte[] bytes = new byte[4];
                    bytes[1] = readBuffer[3];
                    bytes[0] = readBuffer[4];
                    bytes[3] = readBuffer[5];
                    bytes[2] = readBuffer[6];
                    ByteBuffer buf = ByteBuffer.wrap(bytes);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    _ID = buf.getInt();
                    // The ID is the first register, read big-endian.
                    _ID = ((readBuffer[3] & 0xFF) << 8 | readBuffer[4] & 0xFF);

                    // Floats fill slots from _HL; each spans two registers with the first as the
                    // low half, so for slot 3 the bytes at 15, 16, 17, 18 are reordered to 17, 18,
                    // 15, 16 before the big-endian read.
                    for (int i = _HL; i < fResponse.float32.length; i++) {
                        bytes[2] = readBuffer[(i * 4) + 3];
                        bytes[3] = readBuffer[(i * 4) + 1 + 3];
                        bytes[0] = readBuffer[(i * 4) + 2 + 3];
                        bytes[1] = readBuffer[(i * 4) + 3 + 3];
                        fResponse.float32[i] = bytearray2float(bytes);
                    }
                    // Header slots 0 to 2 carry the ID and two zeros instead of decoded floats.
                    if (fResponse.float32.length >= _HL) {
                        fResponse.float32[0] = _ID;
                        fResponse.float32[1] = 0;
                        fResponse.float32[2] = 0;
                    }
                    // read is done
                    nResponse = fResponse;
                }
                break;

                default:
                    nResponse = new MBResponse();
                    break;
            }
            nResponse.FuncCode = readBuffer[1];
        }
        nResponse.SlaveID = readBuffer[0];
        // Raw keeps the whole frame, CRC included.
        nResponse.Raw = new byte[lenBuffer];
        System.arraycopy(readBuffer, 0, nResponse.Raw, 0, lenBuffer);
        return nResponse;
    }

    /**
     * Appends the CRC low byte first, as Modbus RTU requires; for 01 03 00 00 00 01 the appended
     * bytes are 84 0A.
     */
    private byte[] AddCRC(byte[] input)//Расчет контрольной суммы пакета
    {
        byte[] result = new byte[input.length + 2];
        int wCRCWord = getCRC(input);
        System.arraycopy(input, 0, result, 0, input.length);
        result[input.length] = (byte) (wCRCWord);
        result[input.length + 1] = (byte) (wCRCWord >> 8);
        return result;
    }
    /**
     * CRC-16 as used by Modbus: start at 0xFFFF, XOR each byte into the low bits, then shift right
     * eight times, XOR-ing 0xA001 whenever a 1 bit is shifted out.
     */
    private int getCRC(byte[] input)
    {

        int wCRCWord = 0xFFFF;

        for (int iN = 0; iN < input.length; iN++)
        {
            wCRCWord ^= input[iN] & 0xFF;
            for (int iX = 0; iX < 8; iX++)
            {
                boolean carryFlag = (wCRCWord & 0x01) == 0x01;
                // The unsigned shift keeps the value within 16 bits.
                wCRCWord >>>= 1;
                if (carryFlag) wCRCWord ^= 0xA001;
            }
        }
        return wCRCWord;
    }

    /**
     * Runs on the serial library's reading thread and only buffers bytes; decoding is left to the
     * timer task.
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            // The free space in readBuffer bounds the copy, and bytes beyond it are dropped.
            int n = Math.min(data.length, readBuffer.length - lenBuffer);
            if (n > 0) {
                System.arraycopy(data, 0, readBuffer, lenBuffer, n);
                lenBuffer += n;
            }
            // Stamped on every chunk, so the timer waits 30 ms after the last chunk, not the
            // first.
            rxTicks = System.nanoTime();
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // The answer concerns the device stored by onClickStart.
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) { // User accepted our USB connection. Try to open the device as a serial port
                    connection = usbManager.openDevice(device);
                    // The library returns null when it has no driver for the device.
                    serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                    if (serialPort != null) {
                        if (serialPort.open()) { //Set Serial Connection Parameters.
                            setUiEnabled(true);
                            // 19200 baud, 8 data bits, no parity, one stop bit, no flow control;
                            // the device must use the same settings.
                            serialPort.setBaudRate(19200);
                            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                            serialPort.read(mCallback);
                            textView.setText("Связь с конвертером установлена");
                            isConnected = true;

                        } else {
                            Log.d("SERIAL", "PORT NOT OPEN");
                            isConnected = false;
                        }
                    } else {
                        Log.d("SERIAL", "PORT IS NULL");
                    }
                } else {
                    Log.d("SERIAL", "PERM NOT GRANTED");
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // Attach goes through the connect branch of onClickStart and asks for permission
                // again; a converter already connected stays so.
                if (!isConnected) onClickStart(startButton);
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Setting the flag sends onClickStart down its disconnect branch, which closes the
                // port and resets the state whatever the flag was before.
                isConnected = true;
                onClickStart(startButton);
            }
        }
    };

    /**
     * Runs every 10 ms on the Timer thread and ends a pending transaction either by decoding a
     * reply or by reporting a timeout.
     */
    public class TimerSchedulePeriod extends TimerTask {

        @Override
        public void run() {
            int i;
            // Reply branch: at least one byte arrived and 30 ms passed without more; bytes last
            // seen at t are decoded by the check at about t+40 ms.
            if( (rxTicks >= 0) && ((System.nanoTime() - rxTicks) > _RX_TIMEOUT) ) {
                vals = ReadFloatPDU();
                rxTicks = -1; txTicks = -1;
                // Slots are reset first so a short or failed reply leaves only NaN patterns.
                for (i=0; i<_FSIZE; i++)  floatBits[i] = Float.floatToIntBits(Float.NaN);
                // Fewer than five floats, including the empty array from a failed CRC, count as no
                // data.
                if(vals != null && vals.length >= _FSIZE) {
                    tvAppend(textView, "\nПолучены метеоданные: " + String.format("%d", vals.length));
                    for (i=0; i<_FSIZE ; i++)  floatBits[i] = Float.floatToIntBits(vals[i]);
                    setValueText(vals, floatBits);
                } else {
                    tvAppend(textView, "\nНет метеоданных: " + String.format("%d", vals.length));
                    setValueText(null, floatBits);
                }
                // Emptying the buffer makes the next reply start at index 0.
                lenBuffer = 0;
            } else if ( (txTicks >= 0) && ((System.nanoTime() - txTicks) > _TX_TIMEOUT) ) {
                // Timeout branch, reached when the reply branch did not fire and 500 ms passed
                // since onClickSend.
                rxTicks = -1; txTicks = -1;
                tvAppend(textView, "\nНет ответа на запрос");
                for (i=0; i<_FSIZE; i++) floatBits[i] = Float.floatToIntBits(Float.NaN);
                setValueText(null, floatBits);
                lenBuffer = 0;
            }
        }
    }

    /**
     * Leading slots that are not measurements: ID and two zeros in a decoded reply, or date, time
     * and ID in a CSV row.
     */
    public static final int _HL=3;
    /**
     * setDisplay shows slots _TL-1 and _TL.
     */
    public static final int _TL=4;
    /**
     * Slot count: the three header slots plus two values.
     */
    public static final int _FSIZE=5;
    /**
     * Bit patterns of the current slots; the canonical NaN pattern marks an empty slot.
     */
    private int[] floatBits = new int[_FSIZE];

    /**
     * Filled by mCallback from index 0 up to lenBuffer; resetting lenBuffer empties it without
     * clearing the bytes.
     */
    private byte[] readBuffer = new byte[255];
    private int lenBuffer=0;
    private boolean isConnected=false;
    private long msc=-1;
    /**
     * System.nanoTime of the last received chunk, -1 when no reply is pending.
     */
    private long rxTicks=-1;
    /**
     * System.nanoTime of the last request, -1 once the transaction ends.
     */
    private long txTicks=-1;
    /**
     * Incremented by readPDU: a valid CRC, a short or bad frame, or no bytes at all.
     */
    public int ResponsesValid=0, ResponsesError=0, ResponsesTimeout=0;

    /**
     * 30 ms in nanoseconds.
     */
    public static final long _RX_TIMEOUT = 30000000L;
    /**
     * 500 ms in nanoseconds.
     */
    public static final long _TX_TIMEOUT = 500000000L;

    /*---- Definitions PDU ---------------------------------------------------------------------*/

    public class MBResponse {
        public int SlaveID;
        public int FuncCode;
        public byte[] Raw;
    }

    /**
     * Exception holds the Modbus exception code from the byte after the function.
     */
    public class MBExceptionResponse extends MBResponse {
        public int Exception;
    }

    public class MBRegResponse extends MBResponse {
        public int[] Data16;
    }

    public class MBBoolResponse extends MBResponse {
        public boolean[] DataBoolean;
    }

    /**
     * Slots 0 to 2 hold the ID and two zeros; decoded floats start at _HL.
     */
    public class MBFloatResponse extends MBResponse {
        public float[] float32;
    }
}

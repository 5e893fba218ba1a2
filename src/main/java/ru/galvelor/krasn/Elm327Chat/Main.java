/*
 * A terminal screen for an ELM327 adapter. The user picks Bluetooth, Wi-Fi or USB, and setupChat
 * attaches the matching cached ChatService. Typed commands are upper-cased, ended with a carriage
 * return and written on a worker thread. MyHandler shows each write and reply in the conversation
 * list, appends it to a timestamped log file and stores the reply for the home-screen widget.
 * Settings live in static fields that are loaded from SharedPreferences on a fresh create and
 * written back in onPause, so they outlive activity recreation within a process. A command file is
 * sent one line per call of sendList, and each reply arriving in MyHandler calls it again while
 * isSendList is set, ending in a repeating cycle of the lines marked for it.
 */
package ru.galvelor.krasn.Elm327Chat;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Most state is static so that a recreated activity keeps the chosen transport, the open log and a
 * running list; instance fields are rebuilt in onCreate and setupChat.
 */
public class Main extends AppCompatActivity  {

    /**
     * Shown in the About text and written as the first header line of every log.
     */
    public static final String app_version_name = "1.17.13";

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Whether Bluetooth was already on when the process first created the activity; setupChat and
     * onDestroy switch the adapter off only when this is false, so an adapter the user had turned
     * on is left on.
     */
    private static boolean isEnabledBT = false;
    // Member object for the chat services
    private ChatService mChatService = null;

    private EditText mOutEditText;

    // Message types sent from the ChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    // Key names received from the ChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Resent when Send is pressed with an empty field; it starts as ATZ so even the first empty
     * send has a command.
     */
    private String lastMessage = "ATZ";
    /**
     * Upper-cased text of the last command sent; MyHandler stores each reply in WidgetProvider
     * under this key, so a reply is paired with whatever was sent last.
     */
    private String key = "";

    /**
     * Line rate for the USB transport, shown in the transport dialog, saved under
     * APP_PREFERENCES_BAUDRATEUSB and put into connectType by setupChat.
     */
    public static int baudRate = 38400; // Default USB Serial Connect
    /**
     * An index into baudRateList, not a rate: baudRateList[2] is 38400, which the restore button
     * of selectBaudRateElm and the first preference read fall back to.
     */
    public static int defBaudRate = 2; // Default USB Serial Connect
    /**
     * Choices of selectBaudRateElm in dialog order; a saved rate that is not in this list leaves
     * no item checked, because findIntInArray then returns -1.
     */
    private int[] baudRateList = {9600, 19200, 38400, 57600, 115200, 230400, 250000, 460800, 500000, 1000000, 2000000};
    private static boolean autoConnect = false;
    /**
     * Folder of command files; enableLogAnaliz sets it to the app path plus cmdDir, and picking a
     * file in the list dialog replaces it with that file's folder.
     */
    private String cmdsPath = "";

    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_LANGUAGE = "mLang";
    public static final String APP_PREFERENCES_SELECTEDCOMM = "selectedCOMM";
    public static final String APP_PREFERENCES_AUTOCONNECT = "autoConnect";
    public static final String APP_PREFERENCES_BAUDRATEUSB = "baudRate";
    public static final String APP_PREFERENCES_SELECTEDPORT = "elmPort";
    public static final String APP_PREFERENCES_SELECTEDIP = "elmIP";
    public static final String APP_PREFERENCES_SELECTEDBTD = "btDevice";
    /**
     * Set in attachBaseContext, before onCreate runs, so the saved language can be read while the
     * base context is being wrapped.
     */
    private static SharedPreferences mSettings;

    final static public String cmdDir = "/CMDs";
    final private static String TAG = "Elm327Chat";
    private static final boolean D = true;
    /**
     * Set in onCreate for the static getAppPath, which needs a context for the app's external
     * files folder and an activity to show its notice dialog.
     */
    private static AppCompatActivity mActivity;
    private static Context mContext;
    final String logFile = "elmLog-";
    /**
     * File name inside cmdsPath that sendList reads; after a file is picked it carries a leading
     * separator, for example "/obd.txt".
     */
    private String cmdFile = "commands.txt";

    /**
     * Wi-Fi target used by autoConnect and prefilled in the address dialog; the Default pair is
     * what that dialog's restore button puts back.
     */
    private static String elmIP = "192.168.0.10";
    private static int elmPort = 35000;
    private static String elmIPDefault = "192.168.0.10";
    private static int elmPortDefault = 35000;

    /**
     * Address of the last Bluetooth device chosen in DeviceListActivity; autoConnect connects to
     * it, and an empty value makes autoConnect show the bad-address toast instead.
     */
    private static String btDevice = "";

    /**
     * The COMM codes equal positions in mChooseConnect, and arrayCOMM maps a dialog position to
     * its code; nChooseConnectBT and nChooseConnectUsbElm are those positions for the branches in
     * selectConnect.
     */
    private static final int COMM_BT = 0;
    private static final int nChooseConnectBT = 0;
    private static final int COMM_WIFI = 1;
    private static final int COMM_SERIAL = 2;
    private static final int nChooseConnectUsbElm = 2;
    private static final int COMM_NONE = -1;
    private static final int[] arrayCOMM = new int[]{0, 1, 2};
    private static final String[] mChooseConnect = new String[]{"Bluetooth", "Wi-Fi", "USB"};
    /**
     * COMM_NONE until a transport is chosen or read from preferences; onStart opens the transport
     * dialog while it holds, and setupChat sets it back when Bluetooth can't be used.
     */
    private static int selectedCOMM = COMM_NONE;

    /**
     * Text such as "USB (38400)" or "Wi-Fi" that setupChat rebuilds for the log; it stays empty
     * when no transport is set up.
     */
    public static String connectType = "";

    static final int MY_PERMISSIONS_REQUEST = 11;
    static final int MY_PERMISSIONS_BT_REQUEST = 12;
    /**
     * Asked for by checkPermissions when write access is not granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Asked for all together by checkPermissionsBT, which tests only fine location before asking.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    private static boolean isOnPermissions;
    /**
     * Set once the system dialog that turns on Bluetooth returns OK, so the run of setupChat from
     * onActivityResult does not ask again.
     */
    private static boolean isAllowedEnableBT;
    public static int targetSdkVersion;
    /**
     * Language code; read in onCreate, changed in selectLanguage, and applied to resources only
     * after a restart, through attachBaseContext.
     */
    private static String mLang = "ru";
    public static File sdCmdFile = null;
    public static File sdAppPath = null;
    public static File sdLogFile = null;
    /**
     * One log writer for the process; null means no log is open, and writeAnLogs then drops its
     * lines.
     */
    public static BufferedWriter bwAnLog = null;
    /**
     * Commands of the current file, loaded on demand by sendList; set back to null when another
     * file is picked, so the next list send reloads.
     */
    static CommandList listCmd = null;
    /**
     * True while a list or cycle run is in progress; MyHandler sends the next command after each
     * reply only while it holds, and the Send button clears it to stop the run.
     */
    static boolean isSendList = false;
    /**
     * The options menu, kept so setSelectedConnect and setStatusConnect can change the connect
     * item's icon and title; null until onCreateOptionsMenu runs.
     */
    public static Menu myMenu;
    private static long back_pressed;

    /**
     * One cached service per transport, built on first use in setupChat and reused when the user
     * switches back; onDestroy stops and clears all three.
     */
    private static ChatService myBTChatService = null;
    private static ChatService myWiFiChatService = null;
    private static ChatService mySerialChatService = null;

    /**
     * Time of day with milliseconds for each log line, for example "14:03:07,250", so the gap
     * between a write and its reply can be read from the log.
     */
    public static SimpleDateFormat timingFormat =
            new SimpleDateFormat("HH:mm:ss,SSS", Locale.getDefault());

    /**
     * Shows the About text followed by the version and the Android release and API level from
     * getAndroidDevice in the about layout; the dialog closes with OK or by cancelling.
     */
    public void showDialogAbout() {
        AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
        aboutDialog.setCancelable(true);
        aboutDialog.setTitle(getString(R.string.about) + " " + getString(R.string.app_name));

        String about_text = getResources().getString(R.string.about_text) + " " +
                app_version_name + "\n" + getAndroidDevice();

        View view = getLayoutInflater().inflate(R.layout.about, findViewById(R.id.id_about));
        TextView aboutContent = view.findViewById(R.id.about_content);
        aboutContent.setText(about_text);
        aboutDialog.setView(view);

        aboutDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        aboutDialog.create();
        aboutDialog.show();
    }

    /**
     * Folder for logs and command files. When VersionUtils.isAfter29 holds, this is the app's own
     * external files folder. If that folder exists but is empty while the shared ELM327Chat folder
     * has entries, those entries are first copied in and the notice dialog is shown. Otherwise the
     * result is the ELM327Chat folder on shared storage. Needs mContext from onCreate.
     */
    public static String getAppPath() {
        if (VersionUtils.isAfter29()) {
            String fn = mContext.getExternalFilesDir(null).getAbsolutePath();
            File ff = new File(fn);
            // The copy is made only into an empty folder. enableLogAnaliz calls this twice in a
            // row and then writes a log here, so once the folder has content, later calls skip the
            // copy.
            if (ff.exists() && ((ff.list()).length == 0)) {
                fn = Environment.getExternalStorageDirectory().getAbsolutePath();
                fn = fn + "/ELM327Chat";
                File fd = new File(fn);
                // The null check covers a folder that can't be listed; nothing is copied from an
                // empty one.
                if (fd.exists() && (((fd.list() != null)) && ((fd.list()).length > 0))) {
                    try {
                        new CopyDirectory(fn, mContext.getExternalFilesDir(null).getAbsolutePath());
                        showDialogAfter28(mActivity);
                    } catch (IOException e) {
                        // A failed copy only shows a toast; the app folder is still returned.
                        Toast.makeText(mContext, "Ошибка копирования", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
            fn = mContext.getExternalFilesDir(null).getAbsolutePath();
            return fn;
        } else {
            String fn = Environment.getExternalStorageDirectory().getAbsolutePath();
            fn = fn + "/ELM327Chat";
            return fn;
        }
    }

    /**
     * Non-cancelable notice with the after28 layout, shown after files were copied from the shared
     * folder; only OK closes it.
     */
    static void showDialogAfter28(AppCompatActivity activity) {
        AlertDialog.Builder afterDialog = new AlertDialog.Builder(activity);
        afterDialog.setCancelable(false);
        afterDialog.setTitle(R.string.attention);
        View view = activity.getLayoutInflater().inflate(R.layout.after28, null);

        afterDialog.setView(view);
        afterDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        afterDialog.create();
        afterDialog.show();
    }

    /**
     * Runs before onCreate, so the preferences are read here to wrap the base context in the saved
     * locale, "ru" by default. Every resource string of the activity then comes in that language,
     * which is why a language change needs restartApplication.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        mSettings = newBase.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        super.attachBaseContext(MyContextWrapper.wrap(newBase,
                new Locale(mSettings.getString(APP_PREFERENCES_LANGUAGE, "ru"))));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Log.e(TAG, "+++ ON CREATE +++");
        mActivity = this;
        // Cleared because setupChat appends to it.
        connectType = "";

        setContentView(R.layout.main);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reset on every create, so a recreated activity asks again to turn Bluetooth on if it is
        // off.
        isAllowedEnableBT = false;
        mContext = getApplicationContext();

        // If the package can't be found, targetSdkVersion keeps its previous value, which is 0 in
        // a fresh process.
        try {
            targetSdkVersion =
                    getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        // Settings are loaded only on a fresh start; on recreation, for example after rotation,
        // the static fields still hold the current values.
        if (savedInstanceState == null) {
            // checkPermissions only starts the system request and returns true in every case, so
            // this flag does not reflect the user's answer.
            isOnPermissions = checkPermissions();
            mChatService = null;
            // Records whether Bluetooth was on before the app touched it; see isEnabledBT.
            isEnabledBT = (mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled());

            mSettings = getApplicationContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            mLang = mSettings.getString(APP_PREFERENCES_LANGUAGE, "ru");
            selectedCOMM = mSettings.getInt(APP_PREFERENCES_SELECTEDCOMM, COMM_NONE);
            elmPort = mSettings.getInt(APP_PREFERENCES_SELECTEDPORT, elmPortDefault);
            elmIP = mSettings.getString(APP_PREFERENCES_SELECTEDIP, elmIPDefault);
            btDevice = mSettings.getString(APP_PREFERENCES_SELECTEDBTD, "");
            autoConnect = mSettings.getBoolean(APP_PREFERENCES_AUTOCONNECT, false);
            // With no saved rate this is baudRateList[defBaudRate], 38400.
            baudRate = mSettings.getInt(APP_PREFERENCES_BAUDRATEUSB, baudRateList[defBaudRate]);
        }
        // A new handler for each instance. Created here on the UI thread, its messages are handled
        // there, and it holds the activity only weakly.
        mHandler = new MyHandler(this);
        WidgetProvider.clear();
        WidgetProvider.forceUpdate(getBaseContext());
    }

    /**
     * Opens the log if none is open, asks for a transport if none is saved, and builds the chat
     * when no service is attached. When the dialog is shown, setupChat first runs here with
     * COMM_NONE, attaches nothing, and runs again when the dialog's OK is pressed.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (D) Log.e(TAG, "++ ON START ++");
        if (bwAnLog == null) {
            enableLogAnaliz();
        }
        if (selectedCOMM == COMM_NONE) {
            selectConnect();
        }
        if (mChatService == null) {
            setStatus(R.string.title_not_connected);
            setupChat();
        }
    }

    /**
     * A service in state 0 gets start() on each resume; a service in any other state is left
     * alone.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Log.e(TAG, "+ ON RESUME +");
        if (mChatService != null) {
            // state 0: service idle
            if (mChatService.getState() == 0) {
                mChatService.start();
            }
        }
    }

    /**
     * Wires the conversation list, the input field and the three buttons, then stops any current
     * service and attaches the one for selectedCOMM, creating it with mHandler on first use.
     * Called from onStart, from the OK of the transport dialog and after Bluetooth is allowed on.
     * A Bluetooth failure resets selectedCOMM to COMM_NONE and returns before the rate is saved,
     * the log line written or the output buffer made.
     */
    private void setupChat() {
        Log.e(TAG, "setupChat()");
        mConversationArrayAdapter = new ArrayAdapter<>(this, R.layout.message);
        ListView mConversationView = findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);

        mOutEditText = findViewById(R.id.edit_text_out);
        mOutEditText.setOnEditorActionListener(mWriteListener);

        Button sendButton = findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any press ends a typed cycle. A plain command then stops a running list without
                // being sent, and it is sent only when no list runs; while a list runs, pressing
                // Send with "ATRV" just stops the list.
                cmdCycle.clear();
                TextView view1 = findViewById(R.id.edit_text_out);
                String message = view1.getText().toString();
                // A line containing ";" is taken as one cycle entry "command;delayMs". For
                // example, "ATRV;500" resends ATRV with a 500 ms pause before each send until
                // stopped. count is zeroed so that sendList goes straight to sendCycle.
                if (message.contains(";")) {
                    isSendList = false;
                    count = 0;
                    current = 0;
                    cmdCycle.add(message);
                    sendList();
                } else if (isSendList) {
                    isSendList = false;
                } else {
                    // Sent at once, and the widget is asked to refresh.
                    sendMessage(message, 0);
                    refreshWidget();
                }
            }
        });

        Button sendListButtom = findViewById(R.id.button_send_list);
        sendListButtom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Send list starts from the first line; count takes the loaded list size, or 0
                // when none is loaded, in which case sendList loads the file and sets count
                // itself.
                cmdCycle.clear();
                count = 0;
                if (listCmd != null) {
                    count = listCmd.size();
                }
                current = 0;
                sendList();
            }
        });

        Button selectListButtom = findViewById(R.id.button_select_list);
        selectListButtom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The file dialog opens in cmdsPath and offers names matching the .txt pattern.
                OpenFileDialog fileDialog = new OpenFileDialog(Main.this, cmdsPath);
                fileDialog.setFilter(".*\\.txt");
                fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
                    @Override
                    public void OnSelectedFile(String fileName) {
                        fileName = new File(fileName).getAbsolutePath();
                        // For "/a/CMDs/obd.txt" this gives cmdsPath "/a/CMDs" and cmdFile
                        // "/obd.txt"; the button then shows the send label followed by "obd".
                        cmdsPath = fileName.substring(0, fileName.lastIndexOf(File.separator));
                        cmdFile = fileName.substring(fileName.lastIndexOf(File.separator));

                        // The old list is dropped so the next list send reads the new file.
                        listCmd = null;
                        String stringbutton = getString(R.string.send) + " " + cmdFile.substring(1, cmdFile.indexOf("."));
                        ((Button) findViewById(R.id.button_send_list)).setText(stringbutton);
                    }
                });
                fileDialog.show();
            }
        });

        // The previous transport's service is stopped before another one is attached.
        if (mChatService != null) mChatService.stop();
        connectType = "";
        switch (selectedCOMM) {
            case COMM_SERIAL:
                // USB and Wi-Fi don't use Bluetooth, so the adapter is switched off here if it was
                // off when the app first started.
                if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()) && (!isEnabledBT)) {
                    mBluetoothAdapter.disable();
                }
                if (mySerialChatService == null) mySerialChatService = new SerialChatService(this, mHandler);
                mChatService = mySerialChatService;
                connectType += "USB (" + baudRate + ")";
                if (autoConnect) autoConnect();
                break;
            case COMM_WIFI:
                if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()) && (!isEnabledBT)) {
                    mBluetoothAdapter.disable();
                }
                if (myWiFiChatService == null) myWiFiChatService = new WiFiChatService(this, mHandler);
                mChatService = myWiFiChatService;
                // Without an active Wi-Fi network the service is still attached, but only a hint
                // is shown and no automatic connect is tried.
                if (!enabledWiFi()) {
                    showToast(R.string.wifi_can_enabled);
                }
                connectType += "Wi-Fi";
                if (autoConnect && enabledWiFi()) {
                    autoConnect();
                }
                break;
            case COMM_BT:
                // The adapter is fetched again, because none may have been found at create time.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    showToast(R.string.not_bluetooth);
                    selectedCOMM = COMM_NONE;
                    return;
                }
                if (!checkPermissionsBT()) {
                    showToast("Блютуз не доступен");
                    selectedCOMM = COMM_NONE;
                    return;
                }
                // When Bluetooth is off and VersionUtils.isAfter33 holds, the system dialog is
                // shown once and setupChat returns, to run again from onActivityResult. Otherwise
                // the adapter is switched on directly and setup continues while it comes up, which
                // autoConnect waits for.
                if (!mBluetoothAdapter.isEnabled()) {
                    if (VersionUtils.isAfter33()) { // 13
                        if (!isAllowedEnableBT) {
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                            return;
                        }
                    } else { // 12
                        mBluetoothAdapter.enable();
                    }
                }
                if (myBTChatService == null) myBTChatService = new BTChatService(this, mHandler);
                mChatService = myBTChatService;
                connectType += "Bluetooth";
                if (autoConnect) autoConnect();
        }
        // Persists the rate even when the restore button set it, since that button does not save
        // it itself.
        mSettings.edit().putInt(APP_PREFERENCES_BAUDRATEUSB, baudRate).apply();
        // Each setup adds a line naming the transport to the log.
        writeAnLogs("Type ELM327: " + connectType + "\n");
        // A new empty buffer, which sendMessage uses to clear the input field.
        mOutStringBuffer = new StringBuffer();
    }

    /**
     * Broadcasts an app-widget update carrying WidgetProvider.FORCE_WIDGET_UPDATE as an extra,
     * after each reply and each typed send.
     */
    private void refreshWidget() {
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        i.putExtra("FORCE_WIDGET_UPDATE", WidgetProvider.FORCE_WIDGET_UPDATE);
        sendBroadcast(i);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D) Log.e(TAG, "- ON PAUSE -");
        savePreferences();
    }

    /**
     * Writes all seven settings together with apply(), which saves in the background; the language
     * dialog also calls it, so a picked language is stored before the restart.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_LANGUAGE, mLang);
        editor.putInt(APP_PREFERENCES_SELECTEDCOMM, selectedCOMM); // BT, WIFI, USB
        editor.putInt(APP_PREFERENCES_SELECTEDPORT, elmPort);
        editor.putString(APP_PREFERENCES_SELECTEDIP, elmIP);
        editor.putString(APP_PREFERENCES_SELECTEDBTD, btDevice);
        editor.putBoolean(APP_PREFERENCES_AUTOCONNECT, autoConnect);
        editor.putInt(APP_PREFERENCES_BAUDRATEUSB, baudRate);
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D) Log.e(TAG, "-- ON STOP --");
    }

    /**
     * Drops queued handler messages first so none reach the activity during teardown. Then it
     * stops and forgets all three cached services, ends any cycle, closes the log, and turns
     * Bluetooth off if it was off at first start.
     */
    @Override
    public void onDestroy() {
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        if (myBTChatService != null) {
            myBTChatService.stop();
            myBTChatService = null;
        }
        if (myWiFiChatService != null) {
            myWiFiChatService.stop();
            myWiFiChatService = null;
        }
        if (mySerialChatService != null) {
            mySerialChatService.stop();
            mySerialChatService = null;
        }
        mChatService = null;
        cmdCycle.clear();
        super.onDestroy();
        disableLogAnaliz();
        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()) && (!isEnabledBT)) {
            mBluetoothAdapter.disable();
        }
        if (D) Log.e(TAG, "--- ON DESTROY ---");
    }

    /**
     * Progress of a list run: count is the list size while a pass runs and 0 once its last line
     * has been sent, and current is the next line to send. current also indexes cmdCycle while the
     * cycle runs, and cmdCycle holds the "command;delay" lines that repeat after the list.
     */
    int count = 0;
    int current = 0;
    List<String> cmdCycle = new ArrayList<>();

    /**
     * Exits only on a second press within 2000 ms. Presses 1500 ms apart close the activity, and
     * presses 2500 ms apart show the exit hint again, because the time is updated on every press.
     */
    @Override
    public void onBackPressed() {
        if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed();
        else showToast(R.string.to_exit);
        back_pressed = System.currentTimeMillis();
    }

    /**
     * Needs a service in state 2, otherwise only a toast is shown. An empty text resends the last
     * command. The text is upper-cased, kept in key for the widget, ended with a carriage return
     * and written on a new thread after timeDelay ms; "atrv" with delay 60 writes "ATRV\r" 60 ms
     * later. The input field is cleared at once, before the write happens.
     */
    private void sendMessage(String message, final int timeDelay) {
        // state 2: connected; there is no service while no transport could be set up
        if (mChatService == null || mChatService.getState() != 2) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        if (message.length() == 0) {
            message = lastMessage;
        }
        if (message.length() > 0) {
            lastMessage = message;
            key = lastMessage.toUpperCase();
            final String finalMessage = key + "\r";
            // The service is captured now, so a transport switch during the pause does not
            // redirect this write.
            final ChatService service = mChatService;
            // The write, and the pause of a list command before it, run on a worker thread so that
            // neither stalls the UI.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (timeDelay > 0) {
                        try {
                            Thread.sleep(timeDelay);
                        } catch (InterruptedException e) {
                            // An interrupted pause still sends the command.
                            e.printStackTrace();
                        }
                    }
                    service.write(finalMessage);
                }
            }).start();
            mOutStringBuffer.setLength(0);
            mOutEditText.setText(mOutStringBuffer);
        }
    }

    /**
     * Sends the field's text when the Enter key is released in it, which arrives as IME_NULL with
     * a key-up event; every action is reported as handled.
     */
    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message, 0);
            }
            Log.i(TAG, "END onEditorAction");
            return true;
        }
    };

    private void setStatus(int resId) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(resId);
    }

    private void setStatus(CharSequence subTitle) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(subTitle);
    }

    /**
     * Two results come back here. The device picked in DeviceListActivity is connected to. For the
     * system dialog that turns on Bluetooth, refusing closes the activity, and allowing runs
     * setupChat again with isAllowedEnableBT set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Log.d(TAG, "onActivityResult " + resultCode);

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    isAllowedEnableBT = true;
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    /**
     * Takes the address from the DeviceListActivity result, keeps it in btDevice for autoConnect
     * and the saved settings, and asks the current service to connect. A missing bundle, a missing
     * key or an empty address each end in the bad-address toast.
     */
    private void connectDevice(Intent data) {
        Bundle extras = data.getExtras();
        if (extras == null) btDevice = "";
        else btDevice = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        if (btDevice == null) btDevice = "";
        if (btDevice.isEmpty()) {
            showToast(R.string.bt_address_bad);
            return;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(btDevice);
        mChatService.connect(device);
    }

    /**
     * Keeps the menu for later icon changes, sets the connect icon from the service state (state 2
     * counts as connected), and makes the auto-connect item a checkbox showing the saved setting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        myMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        if (mChatService != null) {
            setStatusConnect(mChatService.getState() == 2);
        }
        if (myMenu != null) {
            myMenu.findItem(R.id.auto_connect).setCheckable(true).setChecked(autoConnect);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The same item disconnects and connects. A service in state 2, or in any other state
            // but 0, is stopped. Only an idle service, or none, goes on to the connect below,
            // whose form depends on the transport.
            case R.id.connect_disconnect:
                if (mChatService != null) {
                    if (mChatService.getState() == 2) {
                        showToast(R.string.disconnect);
                        mChatService.stop();
                        return true;
                    } else {
                        if (mChatService.getState() != 0) {
                            mChatService.stop();
                            return true;
                        }
                    }
                }
                switch (selectedCOMM) {
                    case COMM_BT:
                        Intent serverIntent = new Intent(this, DeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                        break;
                    case COMM_WIFI:
                        showDialogIpPortEdit(elmIP, elmPort);
                        break;
                    case COMM_SERIAL:
                        // USB has no target to choose, so the service connects at once.
                        if (mChatService != null) mChatService.connect();
                }
                return true;
            case R.id.type_connect:
                selectConnect();
                return true;
            case R.id.about:
                showDialogAbout();
                return true;
            case R.id.lang:
                selectLanguage();
                return true;
            case R.id.auto_connect:
                // A checkable menu item doesn't toggle itself, so the check is flipped here;
                // turning it on connects at once if the service is idle, and the value is saved in
                // onPause.
                item.setChecked(!item.isChecked());
                autoConnect = item.isChecked();
                if (autoConnect) autoConnect();
                return true;
        }
        return false;
    }

    /**
     * Opens a new log in the app folder named elmLog- plus the yyyy-MM-dd-HH-mm-ss start time and
     * .log, and points cmdsPath at the folder's CMDs subfolder; the header holds the app version,
     * the Android version and the device. If storage is not mounted, only a toast is shown and
     * neither is set. If the file can't be opened, bwAnLog stays null and no lines are logged.
     */
    public synchronized void enableLogAnaliz() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(System.currentTimeMillis());
            // получаем путь к SD
            sdAppPath = new File(getAppPath());
            // mkdir makes only the last folder level; if it fails, the writer below can't be
            // opened and no log is kept.
            if (!sdAppPath.exists()) sdAppPath.mkdir();
            cmdsPath = getAppPath() + cmdDir;
            // формируем объект File, который содержит путь к файлу
            sdLogFile = new File(sdAppPath, logFile + timeStamp + ".log");
            try {
                // отрываем поток для записи
                bwAnLog = new BufferedWriter(new FileWriter(sdLogFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
            writeAnLogs("AppVersion: " + app_version_name + "\n" + getAndroidVersion() + getPhone());
        } else {
            showToast(getString(R.string.not_external_storage) + ": " + Environment.getExternalStorageState());
        }
    }

    /**
     * Flushes and closes the log and clears bwAnLog, so onStart opens a new file the next time it
     * runs.
     */
    public synchronized void disableLogAnaliz() {
        if (bwAnLog != null) {
            try {
                bwAnLog.flush();
                bwAnLog.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bwAnLog = null;
        }
    }

    /**
     * Static so the handler can log. Each line is flushed at once, so the file holds everything
     * written so far even if the process ends. It does nothing while no log is open, and a failed
     * write is only printed.
     */
    public static void writeAnLogs(String line) {
        if (bwAnLog != null) {
            try {
                bwAnLog.write(line);
                bwAnLog.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so worker threads such as those started in autoConnect can
     * call it.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Main.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The resource string is looked up on the UI thread when the toast is shown.
     */
    public void showToast(int toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Main.this, getResources().getString(toast),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Non-cancelable transport choice whose OK runs setupChat with whatever selection was last
     * tapped.
     */
    public void selectConnect() {
        // A copy, so the rate suffix doesn't build up in the static list each time the dialog
        // opens; USB shows as "USB (38400 bps)".
        String[] mChooseConnectBaudRate = Arrays.copyOf(mChooseConnect, mChooseConnect.length);
        mChooseConnectBaudRate[nChooseConnectUsbElm] += " (" + baudRate + " bps)";
        AlertDialog.Builder writeDialog = new AlertDialog.Builder(this);
        writeDialog.setCancelable(false);
        writeDialog.setTitle(R.string.select_type_connect);
        writeDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                setupChat();
            }
        });
        // The current transport is pre-checked; COMM_NONE is not in arrayCOMM, so findIntInArray
        // gives -1 and no item is checked.
        writeDialog.setSingleChoiceItems(
                mChooseConnectBaudRate,
                findIntInArray(arrayCOMM, selectedCOMM),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // A tap takes effect at once, before OK, through setSelectedConnect.
                        // Choosing USB closes this dialog and opens the rate list, whose OK brings
                        // this dialog back.
                        setSelectedConnect(item);
                        if (item == nChooseConnectUsbElm) {
                            dialog.dismiss();
                            selectBaudRateElm();
                        }
                        if (item == nChooseConnectBT) {
                            if (!checkPermissionsBT()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
        writeDialog.create();
        writeDialog.show();
    }

    /**
     * Lists baudRateList as text with the current rate checked, and a tap saves the chosen rate at
     * once. OK and the restore button both reopen selectConnect so the USB label shows the new
     * rate; restore sets 38400 without saving it, leaving that to setupChat or onPause.
     */
    public void selectBaudRateElm() {
        String[] Items = new String[baudRateList.length];
        for (int i = 0; i < baudRateList.length; i++) {
            Items[i] = String.valueOf(baudRateList[i]);
        }
        AlertDialog.Builder writeDialog = new AlertDialog.Builder(this);
        writeDialog.setCancelable(false);
        writeDialog.setTitle(R.string.select_baud_connect);
        writeDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                selectConnect();
            }
        });
        writeDialog.setNeutralButton(R.string.save_original, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                baudRate = baudRateList[defBaudRate];
                selectConnect();
            }
        });
        writeDialog.setSingleChoiceItems(
                Items,
                findIntInArray(baudRateList, baudRate),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        baudRate = baudRateList[item];
                        mSettings.edit().putInt(APP_PREFERENCES_BAUDRATEUSB, baudRate).apply();
                    }
                });
        writeDialog.create();
        writeDialog.show();
    }

    /**
     * A linear search that keeps the last match, or -1 when none is found; for baudRateList and
     * 38400 it returns 2. Both arrays it is used on hold distinct values, so the last and first
     * match agree.
     */
    public int findIntInArray(int[] array, int val) {
        int num_position = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == val) num_position = i;
        }
        return num_position;
    }

    /**
     * Maps a dialog position to its COMM code and shows that transport's not-connected icon with
     * the connect title; myMenu must exist, so the options menu has to have been created.
     */
    public void setSelectedConnect(int item) {
        selectedCOMM = arrayCOMM[item];
        switch (selectedCOMM) {
            case COMM_BT:
                myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.bt_disconnect);
                myMenu.findItem(R.id.connect_disconnect).setTitle("\t" + getString(R.string.interface_connect));
                break;
            case COMM_WIFI:
                myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.wifi_disconnect);
                myMenu.findItem(R.id.connect_disconnect).setTitle("\t" + getString(R.string.interface_connect));
                break;
            case COMM_SERIAL:
                myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.usbelm_disconnect);
                myMenu.findItem(R.id.connect_disconnect).setTitle("\t" + getString(R.string.interface_connect));
        }
    }

    /**
     * Shows the connected or not-connected icon of the current transport with the matching title.
     * While connected, the transport item is hidden so the transport can't be changed under a live
     * link. Nothing happens before the menu exists.
     */
    private void setStatusConnect(boolean isConnect) {
        if (myMenu != null) {
            if (isConnect) {
                switch (selectedCOMM) {
                    case COMM_BT:
                        myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.bt_connect);
                        break;
                    case COMM_WIFI:
                        myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.wifi_connect);
                        break;
                    case COMM_SERIAL:
                        myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.usbelm_connect);
                }
                myMenu.findItem(R.id.connect_disconnect).setTitle("\t" + getString(R.string.interface_disconnect));
            } else {
                switch (selectedCOMM) {
                    case COMM_BT:
                        myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.bt_disconnect);
                        break;
                    case COMM_WIFI:
                        myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.wifi_disconnect);
                        break;
                    case COMM_SERIAL:
                        myMenu.findItem(R.id.connect_disconnect).setIcon(R.drawable.usbelm_disconnect);
                }
                myMenu.findItem(R.id.connect_disconnect).setTitle("\t" + getString(R.string.interface_connect));
            }
            myMenu.findItem(R.id.type_connect).setVisible(!isConnect);
        }
    }

    /**
     * Offers the names from entries_lang with the current code from entryvalues_lang checked, or
     * the first entry if the code isn't found. Each tap stores the new code at once. "No" puts
     * back the code that was set when the dialog opened and saves it. The restart button
     * relaunches so attachBaseContext applies the new locale.
     */
    public void selectLanguage() {
        Resources res = getResources();
        String[] Items = res.getStringArray(R.array.entries_lang);
        final String[] languageValues = res.getStringArray(R.array.entryvalues_lang);
        int posItem = 0;
        for (int i = 0; i < languageValues.length; i++) {
            if (languageValues[i].equals(mLang)) {
                posItem = i;
                break;
            }
        }
        // The position at opening, kept for the "no" button.
        final int omLang = posItem;
        AlertDialog.Builder writeDialog = new AlertDialog.Builder(this);
        writeDialog.setCancelable(false);
        writeDialog.setTitle(R.string.select_language)
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mLang = languageValues[omLang];
                                mSettings.edit().putString(APP_PREFERENCES_LANGUAGE, mLang).apply();
                                dialog.dismiss();
                            }
                        }
                )
                .setPositiveButton(R.string.rerun_app,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                restartApplication();
                            }
                        })
                .setSingleChoiceItems(Items,
                        posItem,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                mLang = languageValues[item];
                                savePreferences();
                            }
                        });
        writeDialog.create();
        writeDialog.show();
    }

    public void showDialogIpPortEdit(String strIP, int port) {
        AlertDialog.Builder connectDialog = new AlertDialog.Builder(this);
        connectDialog.setCancelable(false);
        connectDialog.setTitle(R.string.ip_port_edit);
        View view = getLayoutInflater().inflate(R.layout.ipportedit, null);
        final EditText selectIP = view.findViewById(R.id.txt_your_ip);
        selectIP.setText(strIP);
        final EditText selectPort = view.findViewById(R.id.txt_your_port);
        selectPort.setText(String.valueOf(port));
        selectIP.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        selectPort.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        connectDialog.setView(view);

        connectDialog.setPositiveButton(R.string.interface_connect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A port that is not a number, an empty one too, is not connected to.
                try {
                    IpPortEdit(selectIP.getText().toString(), Integer.parseInt(selectPort.getText().toString()));
                } catch (NumberFormatException e) {
                    showToast(R.string.connect_failed);
                }
                dialog.dismiss();
            }
        });

        connectDialog.setNegativeButton(R.string.save_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        connectDialog.setNeutralButton(R.string.save_original, null);

        AlertDialog dialog = connectDialog.create();
        // The neutral button restores the defaults without closing the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Buttons exist only once the dialog is shown, so this listener is set here,
                // replacing the builder's null one, which would close the dialog on click.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectIP.setText(elmIPDefault);
                        selectPort.setText(String.valueOf(elmPortDefault));
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Keeps the address and port for autoConnect and the saved settings even when Wi-Fi is down,
     * then connects on a worker thread so the UI thread doesn't wait on the network.
     */
    public void IpPortEdit(String strIP, int port) {
        elmIP = strIP;
        elmPort = port;
        if (enabledWiFi()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mChatService.connect(elmIP, elmPort);
                }
            }).start();
        } else showToast(R.string.wifi_can_enabled);
    }

    /**
     * True only when there is an active network, it is Wi-Fi, and it is connected or connecting;
     * mobile data or no network gives false.
     */
    public boolean enabledWiFi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting() && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Turns ChatService messages into screen updates on the UI thread. It reaches the activity
     * through a WeakReference, and a message that arrives after the activity has been collected is
     * dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<Main> wrActivity;

        MyHandler(Main activity) {
            wrActivity = new WeakReference<Main>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Main activity = wrActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // arg1 carries the new state. State 2 also clears the conversation, so each
                    // connection starts with an empty list, and the subtitle shows the name from
                    // MESSAGE_DEVICE_NAME.
                    case MESSAGE_STATE_CHANGE:
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                        switch (msg.arg1) {
                            case 2: // connected
                                activity.setStatus(activity.getString(R.string.title_connected_to, activity.mConnectedDeviceName));
                                activity.setStatusConnect(true);
                                activity.mConversationArrayAdapter.clear();
                                break;
                            case 1: // connecting
                                activity.setStatus(R.string.title_connecting);
                                activity.setStatusConnect(false);
                                break;
                            case 0: // not connected
                                activity.setStatus(R.string.title_not_connected);
                                activity.setStatusConnect(false);
                                break;
                        }
                        break;
                    case MESSAGE_WRITE:
                        // The bytes written are shown after "Me:" and logged with the time.
                        byte[] writeBuf = (byte[]) msg.obj;
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf);
                        activity.mConversationArrayAdapter.add("Me:  " + writeMessage);
                        writeAnLogs("Write (" + timingFormat.format(System.currentTimeMillis()) + "): " + writeMessage + "\n");
                        break;
                    case MESSAGE_READ:
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        activity.mConversationArrayAdapter.add(activity.mConnectedDeviceName + ":  " + readMessage);
                        writeAnLogs("Read  (" + timingFormat.format(System.currentTimeMillis()) + "): " + readMessage + "\n");
                        // The reply is stored for the widget under the last command sent. While a
                        // list or cycle runs, the next command is then sent, so each reply paces
                        // the run.
                        WidgetProvider.put(activity.key, readMessage);
                        activity.refreshWidget();
                        if (isSendList) {
                            activity.sendList();
                        }
                        break;
                    case MESSAGE_DEVICE_NAME:
                        // save the connected device's name
                        activity.mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                        Toast.makeText(activity.getApplicationContext(), "Connected to "
                                + activity.mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                        break;
                    case MESSAGE_TOAST:
                        Toast.makeText(activity.getApplicationContext(), msg.getData().getString(TOAST),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Created in onCreate and passed to every ChatService; onDestroy clears its queue.
     */
    Handler mHandler;

    /**
     * Sends one step of a list run, and MyHandler calls it again after each reply while isSendList
     * holds. A missing list is loaded from cmdsPath and cmdFile; if that file isn't there, the
     * demo dialog is shown and nothing is sent. With count 0, it runs the cycle if the cycle has
     * entries and otherwise ends the run. Otherwise it sends the line at current.
     */
    private void sendList() {
        // A typed cycle runs without a list, so none is loaded while one waits.
        if (listCmd == null && cmdCycle.isEmpty()) {
            try {
                listCmd = new CommandList(cmdsPath + "/" + cmdFile);
                count = listCmd.size();
                current = 0;
            } catch (FileNotFoundException e) {
                createListCommands();
                return;
            }
        }
        // For lines "ATZ", "ATRV;100;0" and "0100;50": ATZ is sent, then after each reply ATRV 100
        // ms later (joining the cycle), then 0100 50 ms later, which sets count and current to 0.
        // The next reply finds count 0 and starts sendCycle, which repeats ATRV.
        if (count == 0) {
            if (cmdCycle.size() > 0) {
                sendCycle();
            } else {
                // Nothing is sent in this branch, so no new reply is requested. The run ends and
                // the counters are re-armed for the next one.
                isSendList = false;
                count = listCmd.size();
                current = 0;
            }
        } else {
            isSendList = true;
            int timeDelay = 0;
            // Only the first two fields matter for the send: "ATRV;100;0" sends ATRV after 100 ms.
            String command = listCmd.get(current);
            if (command.contains(";")) {
                String[] tmp = command.split(";");
                // Only lines with exactly three fields and a third field of "0" join the cycle.
                if ((tmp.length == 3) && (tmp[2].equals("0"))) {
                    cmdCycle.add(command);
                }
                command = tmp[0];
                timeDelay = pauseOf(tmp);
            }
            // The pause is taken on the write's thread before the send.
            sendMessage(command, timeDelay);
            // Past the last line both counters go to 0, which the next call reads as the end of
            // the file.
            current++;
            if (count == current) {
                count = 0;
                current = 0;
            }
        }
    }

    /**
     * Sends cmdCycle entries in turn and wraps to the first after the last, so the cycle repeats
     * until Send clears isSendList. Each entry has the form "command;delayMs"; "ATRV;500"
     * waits 500 ms and sends ATRV. current is shared with the list and is 0 when the list ends, so
     * a cycle starts at its first entry.
     */
    public void sendCycle() {
        // Set on every step, because the Send path that starts a typed cycle clears it first.
        isSendList = true;
        String command = "";
        int timeDelay = 0;
        if (cmdCycle.size() > 0) {
            String[] tmp = cmdCycle.get(current).split(";");
            command = tmp[0];
            timeDelay = pauseOf(tmp);
            sendMessage(command, timeDelay);
            current++;
            if (cmdCycle.size() == current) {
                current = 0;
            }
        }
    }

    /**
     * The pause of a list or cycle line split at ";". A missing or non-numeric pause counts as
     * none.
     */
    private static int pauseOf(String[] fields) {
        try {
            // "ATRV;abc" gives 0 and "ATRV;500;0" gives 500. A negative number passes through, and
            // sendMessage then skips the pause, since it only sleeps for values above 0.
            return fields.length > 1 ? Integer.parseInt(fields[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shown when the command file is missing. It names the CMDs folder where files go and offers
     * to write a demo file. Cancelling changes nothing, and the list button must be pressed again
     * to send the demo.
     */
    public void createListCommands() {
        AlertDialog.Builder cmdsCreateDialog = new AlertDialog.Builder(this);
        cmdsCreateDialog.setCancelable(true);
        cmdsCreateDialog.setTitle(R.string.send_list);
        cmdsCreateDialog.setMessage(getString(R.string.create_list) + " " + getAppPath() + cmdDir + " " + getString(R.string.create_list_));
        cmdsCreateDialog.setPositiveButton(R.string.create_list_demo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                createFileDemo();
            }
        });
        cmdsCreateDialog.create();
        cmdsCreateDialog.show();
    }

    /**
     * Writes the sample into cmdsPath under cmdFile, creating the folder if needed and replacing
     * any file of that name. Its header lines describe the format: a pause in ms after the first
     * ";", and a "0" after the second to join the cycle, which Send interrupts. listCmd is still
     * null, so the next list send loads this file.
     */
    public void createFileDemo() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdPathTr = new File(cmdsPath);
            if (!sdPathTr.exists()) sdPathTr.mkdir();
            // формируем объект File, который содержит путь к файлу
            sdCmdFile = new File(sdPathTr, cmdFile);
            try {
                // отрываем поток для записи
                BufferedWriter bw = new BufferedWriter(new FileWriter(sdCmdFile));
                String cmdFileBody = "# Каждая строка одна команда\n" +
                        "# После символа ; пауза (мсек) перед отправкой этой команды\n" +
                        "# После втрого символа ; 0 включает команду в список цикла\n" +
                        "# Спсок цикла будет запущен после последней комманды из файла\n" +
                        "# Прерывается цикл нажатием на кнопку Ввод\n" +
                        "AT@1\nATZ\nATE0\nATAL\nATSP6\nATD0\nATST32\nATSH7E0\nATCRA7E8\n" +
                        "ATSW00\nATCAF1\n220091\nAT@1\nATZ\nATE0\nATAL\nATS1\nATSP5\n" +
                        "ATAT1\nATIB10\nATWM3E01\nATSW00\nATSH8110F1\nATFI\n1A91;60\n1A9A;60\n" +
                        "2101;60\n2101;60\n2103;60\n2103;60\n82;60\nATZ\n";
                bw.write(cmdFileBody);
                bw.flush();
                // закрываем объект потока
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            showToast(getString(R.string.not_external_storage) + ": " + Environment.getExternalStorageState());
        }
    }


    /**
     * Starts a connection to the saved target of the current transport, but only while the service
     * is idle, so calls from setupChat, the menu and the checkbox don't start a second attempt.
     * Each connect runs on its own thread; a missing Bluetooth address or no Wi-Fi only shows a
     * toast.
     */
    public void autoConnect() {
        Log.d(TAG, "autoConnect()");

        // Only if the service is idle (state 0) do we know that we haven't started already
        if ((mChatService != null) && (mChatService.getState() == 0)) {
            switch (selectedCOMM) {
                case COMM_BT:
                    if (!btDevice.isEmpty()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                long tTime = System.currentTimeMillis();
                                // Wait up to 5 s for the Bluetooth adapter to come on, then connect
                                while ((System.currentTimeMillis() - tTime) < 5000) {
                                    if (!mBluetoothAdapter.isEnabled()) {
                                        continue;
                                    }
                                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(btDevice);
                                    if (device == null) showToast(R.string.bt_address_bad);
                                    else mChatService.connect(device);
                                    break;
                                }
                            }
                        }).start();
                    } else showToast(R.string.bt_address_bad);
                    break;
                case COMM_WIFI:
                    if (enabledWiFi()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mChatService.connect(elmIP, elmPort);
                            }
                        }).start();
                    } else showToast(R.string.wifi_can_enabled);
                    break;
                case COMM_SERIAL:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mChatService.connect();
                        }
                    }).start();
                    break;
            }
        }
    }

    /**
     * Log header line with the API level first and the release in brackets; getAndroidDevice gives
     * the same two the other way round for the About text.
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersion + " (" + release + ")\n";
    }

    public String getAndroidDevice() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android on device: " + release + " (Api: " + sdkVersion + ")";
    }

    /**
     * Maker and model from Build, for the log header.
     */
    public String getPhone() {
        return "Android device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
    }

    /**
     * Asks for read and write storage access when write access isn't granted. The request only
     * opens the system dialog, the answer arrives later and is not handled here, and the method
     * returns true in every case.
     */
    public boolean checkPermissions() {
        int permissionStatus = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            int REQUEST_EXTERNAL_STORAGE = 1;
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
        return true;
    }

    /**
     * Tests only fine location and, if it is missing, asks for both location permissions and both
     * Bluetooth permissions at once; it returns true in every case without waiting for the answer.
     */
    public boolean checkPermissionsBT() {
        int permissionStatus = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            int REQUEST_LOCATION = 1;
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_LOCATION,
                    REQUEST_LOCATION
            );
        }
        return true;
    }

    /**
     * Gets the launch intent first, while the activity still exists, then finishes the task in the
     * way the system level supports. It then starts the launcher activity and ends the process, so
     * every static field, including the language, is read again from preferences.
     */
    public void restartApplication() { // Restarts your app
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                finish();
            }
        }
        startActivity(i);
        System.exit(0);
        Process.killProcess(Process.myPid());
    }
}

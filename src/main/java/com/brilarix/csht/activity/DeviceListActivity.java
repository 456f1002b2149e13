/*
 * Lists paired and discovered Bluetooth devices, keeps one of them connected through
 * BluetoothService, and prints a transport-order record to it as command bytes. onCreate registers
 * a broadcast receiver for discovery and loads bonded devices through getYyDevices, which may
 * auto-connect to a device named like a printer. BluetoothService reports back through mHandler,
 * which updates mConnectedDeviceMac, the status views and the print button, then re-runs
 * getYyDevices so changeDeviceItem highlights the connected row. doPrint checks the connection and
 * asks for confirmation. It then uses the cached order map or fetches it by id, and printInfo
 * turns the parallel itemList and keyList into text that SendDataByte writes command by command.
 */
package com.brilarix.csht.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.MainApplication;
import com.brilarix.csht.R;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.service.BluetoothService;
import com.brilarix.csht.util.Command;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.PrinterCommand;

import io.reactivex.Observable;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;

public class DeviceListActivity extends Activity {

    private static final String TAG = "DeviceListActivity";
    /**
     * Only the log call in doDiscovery checks this flag.
     */
    private static final boolean DEBUG = true;
    /**
     * Bundle key for the text of a MESSAGE_TOAST message, which mHandler both shows and compares
     * against two fixed messages.
     */
    public static final String TOAST = "toast";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    public static final String DEVICE_NAME = "device_name";
    /**
     * Bundle key under which a MESSAGE_DEVICE_NAME message carries the connected device's address.
     */
    public static final String DEVICE_MAC = "device_mac";

    /**
     * mHandler switches on these what codes. MESSAGE_READ and MESSAGE_WRITE have no case there, so
     * such messages change nothing.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    /**
     * Charset name passed to every POS_Print_Text call so the Chinese text is encoded before it is
     * sent.
     */
    private static final String CHINESE = "GBK";

    /**
     * Static, so the list outlives this activity instance and keeps earlier results when the
     * screen is reopened in the same process. Each entry is a map with issel, devicename,
     * deviceaddress and showinfo, and both insert paths skip an address that is already present.
     */
    private static List<Map<String, Object>> devicedata = new ArrayList<>();
    /**
     * An empty string means no connected device. It is set only by MESSAGE_DEVICE_NAME and cleared
     * on STATE_LISTEN, STATE_NONE, connection loss and the two disconnect toasts.
     */
    private String mConnectedDeviceMac = "";
    private DeviceListActivity activity;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mService = null;
    /**
     * While this is null, getYyDevices may auto-connect. It is set by auto-connect or a row click,
     * and cleared only by doPrint or SendDataByte when the service is not connected.
     */
    private BluetoothDevice curDevice;
    private DeviceAdapter deviceAdapter;
    Button scanButton, printButton, btn_sbss;
    ImageView cancelButton;
    ImageView dc_iv_nodata;
    ListView pairedListView;
    /**
     * Order id from the launching intent's "id" extra. doPrint needs it to fetch order details,
     * and it is static, so a later instance overwrites it.
     */
    private static String id;


    private Realm realm;

    /**
     * itemList holds print labels and keyList holds the map keys for the same index. Both have 15
     * entries, and printInfo walks them in step, so any addition must go into both at the same
     * position.
     */
    private List<String> itemList;
    private List<String> keyList;

    private static final int QR_WIDTHHEIGHT = 380;

    /**
     * Same default adapter as mBluetoothAdapter, assigned later in onCreate. It drives discovery,
     * cancellation and the bonded-device lookup.
     */
    private BluetoothAdapter mBtAdapter;


    private MaterialDialog confirmDialog;

    private MaterialDialog loadingDialog;

    /**
     * Set by printInfo on every call, so a repeated print skips the network request and reuses the
     * last order map.
     */
    private Map<String, String> data;
    /**
     * tv_lanyazt is the connected/disconnected badge drawn by changeLanYaStatus; tv_lianjiezt
     * carries the scan and connection status text.
     */
    TextView tv_lanyazt, tv_lianjiezt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView; doDiscovery and the
        // receiver toggle the title progress indicator it enables.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);

        activity = this;
        // Used to build the order-detail URL in doPrint and closed in onDestroy.
        realm = Realm.getDefaultInstance();

        // Nothing shown changes this result, so the caller always receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Finishing here returns before any receiver is registered, which is why onDestroy
        // unregisters only when mBluetoothAdapter is non-null.
        if (mBluetoothAdapter == null) {

            Toast.makeText(this, "请先打开蓝牙！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        id = getIntent().getExtras().getString("id");
        // The service reports state changes, device address and toasts back through mHandler on
        // the main thread.
        mService = new BluetoothService(this, mHandler);

        scanButton = (Button) findViewById(R.id.button_scan);

        // doDiscovery already relabels and disables this button; the click also reveals btn_sbss
        // so the scan can be stopped.
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                ((Button) v).setText("搜索设备中..");
                ((Button) v).setEnabled(false);
                changeSSStatus(true);
            }
        });

        cancelButton = (ImageView) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colse();
            }
        });

        printButton = (Button) findViewById(R.id.button_print);
        printButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doPrint();
            }
        });

        tv_lanyazt = (TextView) findViewById(R.id.tv_lanyazt);
        tv_lianjiezt = (TextView) findViewById(R.id.tv_lianjiezt);
        btn_sbss = (Button) findViewById(R.id.btn_sbss);
        // Stops a running scan early and puts the scan button back. The status text is chosen by
        // whether mConnectedDeviceMac holds an address.
        btn_sbss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtAdapter.cancelDiscovery();
                if (!mConnectedDeviceMac.equals("")) {
                    tv_lianjiezt.setText("已经连接到蓝牙打印机");
                } else {
                    tv_lianjiezt.setText("没有连接蓝牙打印机");
                }

                scanButton.setText("搜索设备");
                scanButton.setEnabled(true);
                changeSSStatus(false);
            }
        });


        //--------------------ListView的事件处理---------------------------------------
        deviceAdapter = new DeviceAdapter(this, new ArrayList<Map<String, Object>>());
        pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(deviceAdapter);

        // Set up the onclick listener for the device list
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        dc_iv_nodata = (ImageView) findViewById(R.id.dc_iv_nodata);


        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver handles both the found and the finished actions, so a single
        // unregisterReceiver call in onDestroy removes both.
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);


        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();


        // This must run after mService, the status view, printButton and mBtAdapter are assigned,
        // because it may start a connection or discovery and writes to those views.
        getYyDevices();

        itemList = new ArrayList<String>();
        itemList.add("运输单号：");
        itemList.add("当前状态：");
        itemList.add("车牌号：");
        itemList.add("车队：");
        itemList.add("载货种类：");
        itemList.add("起点：");
        itemList.add("起点管理员：");
        itemList.add("出发时间：");
        itemList.add("终点：");
        itemList.add("到达时间：");
        itemList.add("行驶里程：");
        itemList.add("今天的第 ");
        itemList.add("今年的第 ");
        itemList.add("今年共 ");
        itemList.add("终点管理员(签字)：");

        keyList = new ArrayList<String>();
        keyList.add("ordernum");
        keyList.add("status");
        keyList.add("truck_num");
        keyList.add("motorcade_name");
        keyList.add("goodstype_name");
        keyList.add("begin_sitename");
        keyList.add("begin_adminname");
        keyList.add("begin_time");
        keyList.add("end_sitename");
        keyList.add("end_time");
        keyList.add("distance");
        keyList.add("currday");
        keyList.add("curryear");
        keyList.add("total");
        keyList.add("end_adminname");


    }

    /**
     * setCompoundDrawables draws using the drawable's existing bounds, so setBounds to its minimum
     * size is needed or the icon would not show. true selects the connected icon, text and
     * background, and false the disconnected set.
     */
    private void changeLanYaStatus(boolean flag) {
        if (flag) {
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_lanya);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_lanyazt.setCompoundDrawables(drawable, null, null, null);
            tv_lanyazt.setText("蓝牙已连接");
            tv_lanyazt.setBackground(getResources().getDrawable(R.drawable.round_lanyaylj));
            tv_lanyazt.requestLayout();

        } else {
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_lanyaguan);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_lanyazt.setCompoundDrawables(drawable, null, null, null);
            tv_lanyazt.setText("蓝牙未连接");
            tv_lanyazt.setBackground(getResources().getDrawable(R.drawable.round_lanyawlj));
            tv_lanyazt.requestLayout();
        }
    }

    /**
     * btn_sbss is visible only while a scan started from this screen is running.
     */
    private void changeSSStatus(boolean flag) {
        if (flag) {
            btn_sbss.setVisibility(View.VISIBLE);
        } else {
            btn_sbss.setVisibility(View.GONE);
        }
    }

    /**
     * Merges bonded devices into devicedata by address, may auto-connect, then either starts
     * discovery when the list is empty or refreshes the rows. mHandler re-runs this after most
     * state messages, but auto-connect fires again only after doPrint or SendDataByte has cleared
     * curDevice.
     */
    private void getYyDevices() {
        // Get a set of currently paired devices

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // An empty bonded set skips the merge, and the emptiness check below may then start
        // discovery.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                boolean ishave = false;
                for (Map<String, Object> temp : devicedata) {
                    String deviceaddress = MapUtils.getString(temp, "deviceaddress", "");
                    if (deviceaddress.equals(device.getAddress())) {
                        ishave = true;
                        break;
                    }
                }
                String name_str = device.getName();
                // Auto-connect to the first paired device that looks like a printer, listed or not
                if (curDevice == null && name_str != null && name_str.toLowerCase().indexOf("printer") >= 0) {
                    curDevice = device;
                    // The connect result arrives through mHandler; the print button stays disabled
                    // until the STATE_CONNECTED case re-enables it.
                    mService.connect(curDevice);
                    tv_lianjiezt.setText("正在连接设备..");
                    printButton.setText("正在连接设备..");
                    printButton.setEnabled(false);
                }
                if (!ishave) {
                    Map<String, Object> temp = new HashMap<String, Object>();

                    temp.put("issel", false);
                    temp.put("devicename", device.getName());
                    temp.put("deviceaddress", device.getAddress());
                    // The address must stay as the final 17 characters, because the row click
                    // handler cuts it from the end. For example, "Printer\n00:11:22:33:44:55"
                    // yields "00:11:22:33:44:55".
                    temp.put("showinfo", (device.getName() == null ? "未知设备" : device.getName()) + "\n" + device.getAddress());

                    devicedata.add(temp);
                }
            }
        }
        // With no bonded or previously found devices a scan starts; otherwise the existing rows
        // are re-marked and redrawn.
        if (devicedata == null || devicedata.size() <= 0) {
            doDiscovery();
        } else {
            changeDeviceItem();
        }


    }

    /**
     * Requires STATE_CONNECTED, which mHandler treats as connected. Without that, curDevice is cleared so
     * auto-connect can pick a printer again.
     */
    private void doPrint() {
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(DeviceListActivity.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            curDevice = null;
            return;
        }
        // Without an order id nothing can be fetched, so the screen closes instead of printing.
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(getApplicationContext(), "获取运输单信息失败，请重新打印", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The print work runs only from the positive button of the shared confirm dialog.
        showConfirm("是否确定要打印该运输单？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                Toast.makeText(getApplicationContext(), "正在发送打印,请勿断开...", Toast.LENGTH_LONG).show();
                // A cached map prints at once on the main thread. Otherwise the order is fetched
                // and printed on a new thread after the response arrives.
                if (data != null) {
                    printInfo(data);
                } else {
                    final Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.getOrderDetial(MainUtil.getOrderDetailUrl(realm, id));
                    observable.compose(HttpBaseSchedulers.<BaseEntity<Map<String, String>>>compose())
                            .subscribe(new BaseHttpObserver<Map<String, String>>() {
                                @Override
                                protected void onSuccess(final BaseEntity<Map<String, String>> response) {
                                    // A response that arrives after the activity has started
                                    // finishing is dropped.
                                    if (MainUtil.isActivityFishing(activity)) {
                                        return;
                                    }
                                    final Map<String, String> printInfo = response.getData();
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            printInfo(printInfo);
                                        }
                                    }.start();
                                }
                            });
                }
            }
        });
    }


    /**
     * Each command checks the state on its own. If the link drops partway through printInfo, every
     * remaining command shows the not-connected toast and is skipped.
     */
    private void SendDataByte(byte[] data) {


        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            MainUtil.showToast(this, getString(R.string.not_connected));
            curDevice = null;
            return;
        }
        mService.write(data);
    }

    /**
     * Builds the order text from the parallel label and key lists, then sends alignment, text,
     * feed, cut and init commands in order. A null map or any exception shows the retry toast.
     */
    private void printInfo(Map<String, String> data) {
        try {
            if (data == null) {
                MainUtil.showToast(this, "获取运输单信息失败，请重新打印");
                return;
            }
            // Caching here is what lets doPrint skip the network on the next print.
            this.data = data;

            String title = "示例物流集团" + "\n\n";
            String ysd = "运输单" + "\n\n";


            String info = "";


            // The raw status code is read once; the loop below replaces only the status value with
            // a label.
            String status = MapUtils.getString(data, "status", "");
            for (int i = 0; i < itemList.size(); i++) {
                String item = itemList.get(i);
                String key = keyList.get(i);
                String value = MapUtils.getString(data, key, "");
                // Codes "0", "1", "2" and "9" become fixed labels; any other code, such as "5",
                // prints unchanged.
                if (key.equals("status")) {
                    if (status.equals("0")) {
                        value = "已撤销";
                    } else if (status.equals("1")) {
                        value = "运输中";
                    } else if (status.equals("2")) {
                        value = "已结束";
                    } else if (status.equals("9")) {
                        value = "待确认";
                    }
                } else if (key.equals("end_adminname")) {
                    // The last label is printed with an empty value, so the line ends where the
                    // label does.
                    value = "";
                } else if (key.equals("currday") || key.equals("curryear") || key.equals("total")) {

                    // Counts get a unit suffix appended, so currday "3" prints as the label
                    // followed by "3 单".
                    value = value + " 单";

                } else if (key.equals("distance")) {

                    value = value + "公里";

                }
                // Newlines go between lines only, so the text neither starts nor ends with one.
                if (info.equals("")) {
                    info += item + value;
                } else {
                    info += "\n" + item + value;
                }
            }

            String qrcodestr = "{\"s\":\"cshtlbs\",\"o\":\"" + MapUtils.getString(data, "uuid", "") + "\"}";

            if (qrcodestr != null && !"".equals(qrcodestr) && qrcodestr.length() >= 1) {
                // The title and heading are centered, the body switches to left alignment, and
                // blank lines plus a line feed come before the feed and cut commands.
                SendDataByte(Command.ESC_Align_MD);
                SendDataByte(PrinterCommand
                        .POS_Print_Text(title, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand
                        .POS_Print_Text(ysd, CHINESE, 0, 0, 0, 0));
                SendDataByte(Command.ESC_Align_LF);
                SendDataByte(PrinterCommand
                        .POS_Print_Text(info, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text("\n", CHINESE, 0, 0,
                        0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text("\n\n", CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Set_LF());

                SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(0x1e)); // Print and feed paper
                SendDataByte(PrinterCommand.POS_Set_Cut(1)); // Cut paper

                SendDataByte(PrinterCommand.POS_Set_PrtInit()); // Initialize the print machine
            } else {
                MainUtil.showToast(this, "打印出错，请重新打印");
            }
        } catch (Exception ex) {
            MainUtil.showToast(this, "打印出错，请重新打印");
        }
    }


    /**
     * The activity closes only after the user confirms.
     */
    private void colse() {
        showConfirm("是否确定要退出打印，退出打印将终止？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Discovery is cancelled, the service stopped, Realm closed and the receiver removed, so
        // no callback reaches the destroyed screen.
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        // Stop the Bluetooth services
        if (mService != null)
            mService.stop();
        realm.close();
        // Unregister broadcast listeners; onCreate registers them only when there is an adapter
        if (mBluetoothAdapter != null) {
            this.unregisterReceiver(mReceiver);
        }
    }


    /**
     * A scan already in progress is cancelled before a new one starts. The scan button stays
     * disabled until ACTION_DISCOVERY_FINISHED re-enables it.
     */
    private void doDiscovery() {
        if (DEBUG) Log.d(TAG, "doDiscovery()");
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        tv_lianjiezt.setText(R.string.scanning);
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
        scanButton.setText("搜索设备中..");
        scanButton.setEnabled(false);
    }


    //---------------------BroadcastReceiver---------------------------------
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Found devices are added only when not bonded, since bonded ones come from
            // getYyDevices. The list is redrawn on every found broadcast, even for a duplicate
            // address.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    boolean ishave = false;
                    for (Map<String, Object> temp : devicedata) {
                        String deviceaddress = MapUtils.getString(temp, "deviceaddress", "");
                        if (deviceaddress.equals(device.getAddress())) {
                            ishave = true;
                            break;
                        }
                    }
                    if (!ishave) {
                        Map<String, Object> temp = new HashMap<String, Object>();
                        temp.put("issel", false);
                        temp.put("devicename", device.getName());
                        temp.put("deviceaddress", device.getAddress());
                        temp.put("showinfo", (device.getName() == null ? "未知设备" : device.getName()) + "\n" + device.getAddress());

                        devicedata.add(temp);
                    }
                    changeDeviceItem();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                if (mConnectedDeviceMac.equals("")) {
                    tv_lianjiezt.setText(R.string.select_device);
                } else {
                    tv_lianjiezt.setText(R.string.Connecting);
                }
                scanButton.setText("搜索设备");
                scanButton.setEnabled(true);
                changeSSStatus(false);

                changeDeviceItem();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // Enables printing and shows the connected badge. getYyDevices highlights
                        // the row only if MESSAGE_DEVICE_NAME has already set mConnectedDeviceMac.
                        case BluetoothService.STATE_CONNECTED:

                            tv_lianjiezt.setText(R.string.Connecting);

                            printButton.setText("打印运输单");
                            printButton.setEnabled(true);
                            changeLanYaStatus(true);

                            getYyDevices();
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            tv_lianjiezt.setText(R.string.title_connecting);
                            break;
                        // STATE_LISTEN and STATE_NONE both count as not connected. Clearing the MAC makes sure
                        // no row stays highlighted.
                        case BluetoothService.STATE_LISTEN:
                        case BluetoothService.STATE_NONE:
                            tv_lianjiezt.setText(R.string.title_not_connected);
                            mConnectedDeviceMac = "";

                            getYyDevices();

                            break;
                    }
                    break;
                // The address is cleared before getYyDevices runs, so changeDeviceItem removes the
                // highlight.
                case MESSAGE_CONNECTION_LOST:    //蓝牙已断开连接
                    Toast.makeText(getApplicationContext(), "蓝牙设备已断开连接",
                            Toast.LENGTH_SHORT).show();
                    mConnectedDeviceMac = "";

                    getYyDevices();

                    changeLanYaStatus(false);
                    break;
                // The address is left as it is here, but changeDeviceItem still unhighlights rows
                // unless the service reports STATE_CONNECTED.
                case MESSAGE_UNABLE_CONNECT:     //无法连接设备
                    Toast.makeText(getApplicationContext(), "无法连接蓝牙设备", Toast.LENGTH_SHORT).show();

                    getYyDevices();

                    changeLanYaStatus(false);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // The connected address arrives separately from the state change and is what
                    // both the row highlight and the click check compare against.
                    mConnectedDeviceMac = msg.getData().getString(DEVICE_MAC);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    String message = msg.getData().getString(TOAST);
                    // Only these two exact texts reset the address, print button and badge. Any
                    // other toast text only shows and refreshes the list.
                    if (message.equals("无法连接设备") || message.equals("设备断开连接")) {
                        mConnectedDeviceMac = "";
                        printButton.setText(R.string.connect_print);
                        printButton.setEnabled(false);
                        changeLanYaStatus(false);
                    }
                    getYyDevices();

                    break;
            }

        }
    };


    /**
     * Renders each device map as a row whose background and right icon reflect its issel flag.
     */
    public class DeviceAdapter extends BaseAdapter {
        private Context context;
        List<Map<String, Object>> data;

        public List<Map<String, Object>> getData() {
            return data;

        }

        /**
         * Keeps a reference to the given list rather than a copy, so changes to devicedata show
         * after notifyDataSetChanged. A null or empty list becomes a fresh empty list.
         */
        public void setData(List<Map<String, Object>> data) {
            if (data != null && data.size() > 0) {
                this.data = data;
            } else {
                this.data = new ArrayList<Map<String, Object>>();
            }
        }


        public DeviceAdapter(Context context, List<Map<String, Object>> data) {
            this.context = context;
            if (data != null && data.size() > 0) {
                this.data = data;
            } else {
                this.data = new ArrayList<Map<String, Object>>();
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Rows have no stable id, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated only when no view is offered for reuse; otherwise the
            // holder stored in its tag is reused.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).
                        inflate(R.layout.device_item, null);
                holder.dv_tv_item = (TextView) convertView.findViewById(R.id.dv_tv_item);

                holder.dv_tv_info = (TextView) convertView.findViewById(R.id.dv_tv_info);

                holder.dv_iv_right = (ImageView) convertView.findViewById(R.id.dv_iv_right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);

            Map<String, Object> obj = (Map<String, Object>) this.getItem(position);
            // A missing issel counts as false, giving the grey background with the right icon
            // hidden.
            Boolean issel = MapUtils.getBoolean(obj, "issel", false);
            String showinfo = MapUtils.getString(obj, "showinfo", "");
            if (issel) {
                holder.dv_tv_item.setBackgroundResource(R.drawable.round_ydred);
                holder.dv_tv_item.requestLayout();
                holder.dv_iv_right.setVisibility(View.VISIBLE);
            } else {
                holder.dv_tv_item.setBackgroundResource(R.drawable.round_ydhui);
                holder.dv_tv_item.requestLayout();
                holder.dv_iv_right.setVisibility(View.GONE);
            }
            holder.dv_tv_info.setText(showinfo);


            return convertView;

        }


        class ViewHolder {

            TextView dv_tv_item;
            TextView dv_tv_info;
            ImageView dv_iv_right;

        }
    }


    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // Cancels any scan, reads the address from the row text and connects to it.
        public void onItemClick(AdapterView<?> av, View v, int position, long rowId) {
            mBtAdapter.cancelDiscovery();

            TextView tv_info = ((TextView) v.findViewById(R.id.dv_tv_info));
            String info = tv_info.getText().toString();

            String noDevices = getResources().getText(R.string.none_paired)
                    .toString();
            String noNewDevice = getResources().getText(R.string.none_found)
                    .toString();
            Log.i("tag", info);

            // Rows whose text equals the none_paired or none_found strings carry no address and
            // are ignored.
            if (!(info.equals(noDevices) || info.equals(noNewDevice))) {
                // The MAC address is the last 17 characters of the shown text
                String address = info.substring(info.length() - 17);
                // Tapping the already connected device does nothing.
                if (address.equals(mConnectedDeviceMac)) {
                    return;
                }
                // checkBluetoothAddress rejects text that is not a colon-separated address, so
                // such a row starts no connection.
                if (BluetoothAdapter.checkBluetoothAddress(address)) {
                    BluetoothDevice device = mBluetoothAdapter
                            .getRemoteDevice(address);
                    curDevice = device;
                    mService.connect(curDevice);
                }

            }


        }
    };

    /**
     * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
     * always show the hint.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second press within 2000 ms closes the screen. For example, presses at 10000 and
            // 11500 finish it, while presses at 10000 and 12500 show the hint twice.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出打印，退出打印将终止！", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One dialog is built lazily and reused. Each call replaces its content and registers the new
     * positive callback on the shared builder. It is built with MainApplication.activity as
     * context when that is set, otherwise with this activity.
     */
    public final void showConfirm(String content, MaterialDialog.SingleButtonCallback callback) {
        if (confirmDialog == null) {
            confirmDialog = new MaterialDialog.Builder(MainApplication.activity == null ? this : MainApplication.activity)
                    .backgroundColorRes(R.color.menu_background)
                    .title("系统提示")
                    .titleColorRes(R.color.menu_text)
                    .contentColorRes(R.color.menu_text)
                    .positiveText("确定")
                    .positiveColorRes(R.color.colorPrimary)
                    .negativeText("取消")
                    .negativeColorRes(R.color.login_hui).build();
        }
        confirmDialog.setContent(content);
        confirmDialog.getBuilder().onPositive(callback);
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Builds one indeterminate progress dialog lazily and reuses it. Each call only swaps the
     * message and shows the dialog if it is hidden.
     */
    public final void showLoading(String waitStr) {
        if (loadingDialog == null) {
            loadingDialog = new MaterialDialog.Builder(this)
                    .backgroundColorRes(R.color.menu_background)
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .cancelable(true)
                    .canceledOnTouchOutside(false)
                    .widgetColor(Color.parseColor("#347898"))
                    .contentColorRes(R.color.colorPrimary).build();
        }
        loadingDialog.setContent(waitStr);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Safe to call when the dialog was never built or is already hidden.
     */
    public final void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Marks issel only on the row whose address matches mConnectedDeviceMac while the service is
     * in STATE_CONNECTED. An empty list shows the no-data image instead of the list.
     */
    private void changeDeviceItem() {
        if (devicedata != null && devicedata.size() > 0) {
            for (Map<String, Object> temp : devicedata) {
                // The "macisnull" default can never equal a real address or the empty "not
                // connected" value, so a row without an address stays unselected.
                String address = MapUtils.getString(temp, "deviceaddress", "macisnull");
                if (address.equals(mConnectedDeviceMac) && mService.getState() == BluetoothService.STATE_CONNECTED) {
                    temp.put("issel", true);
                } else {
                    temp.put("issel", false);
                }
            }

            // The shared static list itself is handed over, so the adapter draws whatever
            // devicedata currently holds.
            deviceAdapter.setData(devicedata);
            deviceAdapter.notifyDataSetChanged();

            dc_iv_nodata.setVisibility(View.GONE);
            pairedListView.setVisibility(View.VISIBLE);
        } else {
            dc_iv_nodata.setVisibility(View.VISIBLE);
            pairedListView.setVisibility(View.GONE);
        }
    }

}

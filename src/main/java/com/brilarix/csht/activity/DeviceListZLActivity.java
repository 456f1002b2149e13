/*
 * Lets the user pick a Bluetooth printer, connect to it through BluetoothService and print one
 * slip for the truck and signature passed in the launching intent's extras. Bonded devices and
 * devices found by discovery are merged by address into the static devicedata list, which
 * DeviceAdapter renders and changeDeviceItem marks against mConnectedDeviceMac. Connection state
 * comes back as messages to mHandler, which updates the labels, enables or disables the print
 * button and rescans bonded devices through getYyDevices. Printing goes from doPrint through a
 * confirm dialog to either queryData, which fetches printData over HTTP, or the cached printData,
 * and then printInfo streams printer command bytes through SendDataByte.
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
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DeviceListZLActivity extends Activity {

    /**
     * Static, so entries outlive one instance of this screen and are seen again on the next visit.
     * Entries are only appended, and only when their deviceaddress is new. Each map holds the keys
     * issel, devicename, deviceaddress and showinfo.
     */
    private static List<Map<String, Object>> devicedata = new ArrayList<Map<String, Object>>();
    private DeviceAdapter deviceAdapter;
    /**
     * Set from the intent extras in onCreate. doPrint needs both truckname and signature
     * non-empty, and queryData passes both to MainUtil.getZlPrintUrl.
     */
    private static String signature;
    private static String truckname;
    /**
     * Dropped in onCreate, so each slip is fetched from its own zlprint answer; once filled, a
     * reprint on the same screen prints it again without calling queryData.
     */
    private static Map<String, Object> printData;
    private static final int QR_WIDTHHEIGHT = 380;
    private Realm realm;
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_MAC = "device_mac";
    /**
     * MAC reported by MESSAGE_DEVICE_NAME. The empty string means no printer is recorded, and the
     * disconnect-type messages in mHandler reset it to empty.
     */
    private String mConnectedDeviceMac = "";
    /**
     * Used for the null check in onCreate and for getRemoteDevice on a list click, while
     * mBtAdapter drives discovery and bonded-device lookup. Both hold the default adapter.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private static final boolean DEBUG = true;
    private static final String CHINESE = "GBK";
    private static final String TAG = "DeviceListZLActivity";
    private BluetoothService mService = null;
    /**
     * Device that is being connected or is connected. While it is non-null, getYyDevices does not
     * start another automatic connect.
     */
    private BluetoothDevice curDevice;
    private RxPermissions rxPermissions;
    ImageView cancelButton;
    Button printButton;
    Button scanButton;
    private DeviceListZLActivity activity;
    private BluetoothAdapter mBtAdapter;

    ListView pairedListView;
    TextView tv_lanyazt;
    TextView tv_lianjiezt;
    Button btn_sbss;
    ImageView dc_iv_nodata;

    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Values of msg.what read by mHandler. MESSAGE_READ and MESSAGE_WRITE have no case there, so
     * such messages change nothing.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;
    public static final String TOAST = "toast";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        activity = this;
        realm = Realm.getDefaultInstance();
        setResult(Activity.RESULT_CANCELED);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The early return leaves mService and mBtAdapter null and registers no receivers.
        // onDestroy checks each of these before using it.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "请先打开蓝牙！",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Bundle bundle = this.getIntent().getExtras();
        truckname = bundle.getString("truckname");
        signature = bundle.getString("signature");
        printData = null;

        // The service reports to mHandler, which is already set because it is a field initializer
        // and those run before onCreate.
        mService = new BluetoothService(this, mHandler);

        scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // doDiscovery already relabels and disables this button. changeSSStatus(true)
                // shows btn_sbss so the user can stop the search.
                doDiscovery();
                ((Button) v).setText("搜索设备中..");
                ((Button) v).setEnabled(false);
                changeSSStatus(true);
            }
        });

        cancelButton = (ImageView) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colse();
            }
        });

        printButton = (Button) findViewById(R.id.button_print);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrint();
            }
        });

        tv_lanyazt = (TextView) findViewById(R.id.tv_lanyazt);
        tv_lianjiezt = (TextView) findViewById(R.id.tv_lianjiezt);
        btn_sbss = (Button) findViewById(R.id.btn_sbss);
        btn_sbss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the scan controls at once instead of waiting for the discovery-finished
                // broadcast. The label depends only on whether a MAC is recorded.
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

        // Initialize the adapter shared by paired and newly discovered devices
        deviceAdapter = new DeviceAdapter(DeviceListZLActivity.this, new ArrayList<Map<String, Object>>());

        // Find and set up the device ListView
        pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(deviceAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        dc_iv_nodata = (ImageView) findViewById(R.id.dc_iv_nodata);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for two actions, and one unregisterReceiver call in
        // onDestroy removes it for both.
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // First fill of the list. It may also auto-connect to a bonded printer, or start discovery
        // when no device is known.
        getYyDevices();
    }

    /**
     * Fetches the print data for the current truckname and signature. On success it stores the
     * data in printData and prints right away.
     */
    private void queryData() {
        Observable<BaseEntity<Map<String, Object>>> observale = MainUtil.APIPROVIDER.queryZlPrint(MainUtil.getZlPrintUrl(realm, truckname, signature));
        observale.compose(HttpBaseSchedulers.<BaseEntity<Map<String, Object>>>compose()).subscribe(new BaseHttpObserver<Map<String, Object>>(){

            @Override
            protected void onSuccess(BaseEntity<Map<String, Object>> t) {
                // Skips storing and printing when MainUtil.isActivityFishing reports true for this
                // activity, so the views are not touched after it is closed.
                if (!MainUtil.isActivityFishing(activity)) {
                    printData = t.getData();
                    printInfo();
                }
            }
        });
    }

    /**
     * Switches the status label between its connected and not-connected icon, text and background.
     * true selects the connected look.
     */
    private void changeLanYaStatus(boolean flag) {
        if (flag) {
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_lanya);
            // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to
            // its minimum size first. Without this the icon would have no size.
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
     * btn_sbss is shown only while a search started from the scan button runs. It is hidden again
     * by btn_sbss itself or by the discovery-finished broadcast.
     */
    private void changeSSStatus(boolean flag) {
        if (flag) {
            btn_sbss.setVisibility(View.VISIBLE);
        } else {
            btn_sbss.setVisibility(View.GONE);
        }
    }

    /**
     * Merges the adapter's bonded devices into devicedata and may start an automatic connect. It
     * then either refreshes the list or starts discovery. mHandler calls it after most connection
     * events, so repeated calls must stay harmless; the address check keeps them from adding
     * duplicates.
     */
    private void getYyDevices(){

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0){
            for (BluetoothDevice device : pairedDevices){
                boolean ishave = false;
                // Linear scan by address. For example, a device already added by the discovery
                // receiver is not added again here.
                for(Map<String,Object> map : devicedata){
                    String deviceaddress = MapUtils.getString(map,"deviceaddress","");
                    if(deviceaddress.equals(device.getAddress())){
                        ishave = true;
                        break;
                    }
                }
                String name_str = device.getName();
                // Auto-connects only to the first bonded device whose name contains "printer"
                // in any case, listed or not, and only while curDevice is null. doPrint and
                // SendDataByte clear curDevice when not connected, so the next call here may
                // connect again.
                if(curDevice == null && name_str != null && name_str.toLowerCase().indexOf("printer") >= 0){
                    curDevice = device;
                    mService.connect(curDevice);
                    tv_lianjiezt.setText("正在连接设备..");
                    printButton.setText("正在连接设备..");
                    printButton.setEnabled(false);
                }
                // New rows start with issel false. changeDeviceItem then computes the real
                // selection for every row.
                if(!ishave){
                    Map<String,Object> temp = new HashMap<String, Object>();
                    temp.put("issel",false);
                    temp.put("devicename",device.getName());
                    temp.put("deviceaddress",device.getAddress());
                    temp.put("showinfo",(device.getName() ==null ? "未知设备" :device.getName())+"\n"+device.getAddress());
                    devicedata.add(temp);
                }
            }
        }
        // Discovery runs only when no device at all is known. Once any device is listed, later
        // calls just refresh the rows.
        if(devicedata != null && devicedata.size()>0){
            changeDeviceItem();
        }else{
            doDiscovery();
        }

    }

    /**
     * STATE_CONNECTED is the state in which mHandler enables the print button; in any other state
     * curDevice is cleared and nothing is sent.
     */
    private void doPrint() {
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(DeviceListZLActivity.this, R.string.not_connected,
                    Toast.LENGTH_SHORT).show();
            curDevice = null;
            return;
        }

        // Both extras are needed both to build the query URL and for the slip's header. If either
        // is empty, the screen shows a toast and closes.
        if (!TextUtils.isEmpty(truckname) && !TextUtils.isEmpty(signature)) {

            showConfirm("是否确定要打印自拉单吗？", new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    Toast.makeText(getApplicationContext(),"正在发送打印,请勿断开...",Toast.LENGTH_LONG).show();
                    // Example: the first confirmed print finds printData null and calls queryData,
                    // which prints when the answer arrives. A second confirm on the same screen
                    // finds it filled and prints at once.
                    if(printData == null || printData.isEmpty()){
                        queryData();
                    }else{
                        printInfo();
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "获取自拉单信息失败，请重新打印", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 发送数据
     *
     * @param bt
     */
    private void SendDataByte(byte[] bt) {
        // Each call checks the state on its own. If the link drops partway through printInfo,
        // every later chunk shows the not-connected toast, clears curDevice and is dropped, while
        // earlier chunks stay sent.
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(DeviceListZLActivity.this, R.string.not_connected,
                    Toast.LENGTH_SHORT).show();
            curDevice = null;
            return;
        }
        mService.write(bt);
    }

    /**
     * 打印
     */
    private void printInfo() {

        try {
            // A missing count gives 0, so the failure toast shows and no bytes are sent. The list
            // is not checked once count is non-zero.
            int count =  MapUtils.getInteger(printData,"count",0);
            if(count == 0){
                Toast.makeText(getApplicationContext(), "获取短驳单信息失败，请重新打印", Toast.LENGTH_SHORT).show();
            }else{
                String title = "示例单位\n\n";
                String ysd = "自拉单\n\n";
                String truckInfo = "车牌号：" + truckname + "\n";
                String signature_begin_time = MapUtils.getString(printData,"signature_start_time","");
                String signature_end_time = MapUtils.getString(printData,"signature_end_time","");
                String starttime = "工作时间段起：" + signature_begin_time + "\n";
                String endtime   = "工作时间段止：" + signature_end_time + "\n";
                String fgx       = "- - - - - - - - - - - - - - - - \n";
                String tabletitle= "序号         开始          结束\n\n";
                String mxinfo    = "";
                // A missing list falls back to an empty list, which gives a table with just the
                // header and a blank line.
                List<Map<String,Object>> mxinfoList = (List<Map<String, Object>>) MapUtils.getObject(printData,"list",new ArrayList<Map<String, Object>>());
                for(int i = 0;i < mxinfoList.size();i++){
                    Map<String,Object> temp = mxinfoList.get(i);
                    // Each row number is padded to three characters and then followed by three
                    // spaces. Example: i=0 gives "1" padded to "1  ", then "1     " plus the begin
                    // time; i=9 gives "10 " before its spaces.
                    mxinfo +=StringUtils.rightPad(String.valueOf(i+1),3," ") + "   ";
                    mxinfo +=MapUtils.getString(temp,"print_begin_time","") + "   ";
                    mxinfo +=MapUtils.getString(temp,"print_end_time","") + "\n";
                }
                mxinfo +="\n";

                String hjinfo    = "总计单数：" + count + "\n\n";
                String glyqz     = "管理员（签字）：\n\n";


                // Order matters because alignment commands apply to the text that follows. The two
                // heading lines are sent after the center command, and everything after
                // ESC_Align_LF uses the left alignment.
                SendDataByte(Command.ESC_Align_MD);
                SendDataByte(PrinterCommand.POS_Print_Text(title, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text(ysd, CHINESE, 0, 0, 0, 0));
                SendDataByte(Command.ESC_Align_LF);
                SendDataByte(PrinterCommand.POS_Print_Text(truckInfo, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text(starttime, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text(endtime, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text(fgx, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text(tabletitle, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text(mxinfo, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text(hjinfo, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text(glyqz, CHINESE, 0, 0, 0, 0));
                SendDataByte(PrinterCommand.POS_Print_Text("\n", CHINESE, 0, 0, 0, 0));

                // Ends the job with the line-feed, print-and-feed (30), cut (1) and init commands
                // from PrinterCommand, in that order.
                SendDataByte(PrinterCommand.POS_Set_LF());
                SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
                SendDataByte(PrinterCommand.POS_Set_Cut(1));
                SendDataByte(PrinterCommand.POS_Set_PrtInit());
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "打印出错，请重新打印", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation and closes the screen only on the positive button. Nothing is run on
     * the negative one.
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
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        if (mService != null)
        {
            mService.stop();
        }
        realm.close();
        // Unregister broadcast listeners; onCreate registers them only when there is an adapter
        if (mBluetoothAdapter != null) {
            this.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Cancels a running discovery before starting a new one, so a second call restarts it. Found
     * devices and the finish event arrive in mReceiver.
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

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // Discovery is cancelled before connecting, since the two compete for the same
            // adapter.
            mBtAdapter.cancelDiscovery();

            TextView tv_info = (TextView) v.findViewById(R.id.dv_tv_info);
            String info = tv_info.getText().toString();

            String noDevices = getResources().getText(R.string.none_paired).toString();
            String noNewDevice = getResources().getText(R.string.none_found).toString();

            Log.i("tag",info);
            if (!(info.equals(noDevices) || info.equals(noNewDevice))) {
                // The MAC address is the last 17 characters of the shown text
                String address = info.substring(info.length() - 17);

                // A click on the printer already recorded as connected does nothing. An address
                // that fails checkBluetoothAddress is skipped without a message.
                if (!address.equals(mConnectedDeviceMac) && BluetoothAdapter.checkBluetoothAddress(address)) {

                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Setting curDevice also stops getYyDevices from auto-connecting to another
                    // printer while this connect is pending.
                    curDevice = device;
                    mService.connect(device);
                }
            }
        }

    };

    // The BroadcastReceiver that listens for discovered devices and
    // updates the status when discovery is finished

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Adds newly found devices to the list and restores the scan controls when discovery ends.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped here because getYyDevices lists them. An unbonded
                // device already in the list only triggers a refresh.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    boolean ishave = false;
                    for(Map<String,Object> map : devicedata){
                        String deviceaddress = MapUtils.getString(map,"deviceaddress","");
                        if(deviceaddress.equals( device.getAddress())){
                            ishave = true;
                            break;
                        }
                    }
                    if(!ishave){
                        Map<String,Object> temp = new HashMap<String, Object>();
                        temp.put("issel",false);
                        temp.put("devicename",device.getName());
                        temp.put("deviceaddress",device.getAddress());
                        temp.put("showinfo",(device.getName() ==null ? "未知设备" :device.getName())+"\n"+device.getAddress());
                        devicedata.add(temp);
                    }
                    changeDeviceItem();
                }
                // When discovery is finished, update the status views
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Restores the controls that the scan button and doDiscovery changed. The label
                // depends on whether a MAC is recorded.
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

    // 蓝牙服务的状态回调
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.arg1 carries the BluetoothService state; STATE_LISTEN and STATE_NONE both count as
            // not connected.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (DEBUG)
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECTED:
                            tv_lianjiezt.setText(R.string.Connecting);
                            printButton.setText("打印自拉单");
                            printButton.setEnabled(true);
                            changeLanYaStatus(true);
                            // The refresh marks the connected row, since changeDeviceItem selects
                            // a row only in STATE_CONNECTED and only when its address matches
                            // mConnectedDeviceMac.
                            getYyDevices();
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            tv_lianjiezt.setText(R.string.title_connecting);
                            break;
                        case BluetoothService.STATE_LISTEN:
                        case BluetoothService.STATE_NONE:
                            tv_lianjiezt.setText(R.string.title_not_connected);
                            // curDevice is left as it is here. So the rescan refreshes the rows,
                            // and auto-connect only resumes after doPrint or SendDataByte has
                            // cleared curDevice.
                            mConnectedDeviceMac = "";
                            getYyDevices();
                            break;
                    }
                    break;
                // 连接上设备，获取连接的蓝牙MAC
                case MESSAGE_DEVICE_NAME:
                    // This MAC is what both changeDeviceItem and the list click listener compare
                    // addresses against.
                    mConnectedDeviceMac = msg.getData().getString(DEVICE_MAC);
                    break;
                case MESSAGE_UNABLE_CONNECT:
                    Toast.makeText(getApplicationContext(), "无法连接蓝牙设备", Toast.LENGTH_SHORT)
                            .show();
                    getYyDevices();
                    // The MAC is left as it is here, unlike in the lost-connection case below.
                    changeLanYaStatus(false);
                    break;
                case MESSAGE_CONNECTION_LOST:
                    Toast.makeText(getApplicationContext(), "蓝牙设备已断开连接", Toast.LENGTH_SHORT)
                            .show();
                    mConnectedDeviceMac = "";
                    getYyDevices();
                    changeLanYaStatus(false);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
                            .show();

                    String toast = msg.getData().getString(TOAST);
                    // Only these two exact messages reset the recorded MAC, disable the print
                    // button and show the disconnected look. Any other toast text just shows and
                    // triggers the rescan.
                    if(toast.equals("无法连接设备") || toast.equals("设备断开连接") ){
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
     * 通用提示弹框
     */
    public final void showConfirm(String content, MaterialDialog.SingleButtonCallback callback) {
        if (null == confirmDialog) {
            confirmDialog = new MaterialDialog.Builder(
                    MainApplication.activity == null ? this : MainApplication.activity)
                    .backgroundColorRes(R.color.menu_background).title("系统提示")
                    .titleColorRes(R.color.menu_text).contentColorRes(R.color.menu_text)
                    .positiveText("确定").positiveColorRes(R.color.colorPrimary).negativeText("取消")
                    .negativeColorRes(R.color.login_hui)
                    .build();
        }

        confirmDialog.setContent(content);
        confirmDialog.getBuilder().onPositive(callback);
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * 显示通用的加载框
     *
     * @param waitStr
     */
    public final void showLoading(String waitStr) {
        // Builds one cancelable indeterminate progress dialog the first time it is called. Later
        // calls only replace the text and show the dialog if it is hidden.
        if (null == loadingDialog) {
            loadingDialog = new MaterialDialog.Builder(this)
                    .backgroundColorRes(R.color.menu_background)
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .cancelable(true)
                    .canceledOnTouchOutside(false)
                    .widgetColor(Color.parseColor("#347898"))
                    .contentColorRes(R.color.colorPrimary)
                    .build();
        }

        loadingDialog.setContent(waitStr);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 隐藏通用的加载框
     */
    public final void dismissLoading() {
        // Safe to call before showLoading has ever run, because a null dialog is skipped.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private MaterialDialog loadingDialog;
    private MaterialDialog confirmDialog;

    /**
     * Time of the last back press that showed the warning toast. 0 makes the first press always
     * warn.
     */
    private long exitTime = 0;

    /**
     * Two back presses within 2000 ms close the screen. Example: a press at time T warns and
     * stores T; another at T+1500 finishes, while one at T+2500 warns again and stores T+2500.
     * Every back press is consumed here and never reaches the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((System.currentTimeMillis() - exitTime) > 2000) // 如果两次按键时间间隔大于2000毫秒，则不退出
            {
                Toast.makeText(getApplicationContext(), "再按一次退出打印，退出打印将终止！", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();// 更新exitTime
            } else {
                finish();// 否则关闭页面
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 更新设备状态
     */
    private void changeDeviceItem(){
        // A row is marked selected only when its address matches the recorded MAC and the service
        // is in STATE_CONNECTED. The adapter gets the shared static list itself, and an empty list shows
        // the no-data image.
        if(devicedata != null && devicedata.size() > 0){
            String address;
            for(Map<String,Object> temp : devicedata){
                // The fallback "macisnull" keeps a row without an address from matching the empty
                // MAC that means no printer is connected.
                address = MapUtils.getString(temp,"deviceaddress","macisnull");
                if(address.equals(mConnectedDeviceMac) && mService.getState() == BluetoothService.STATE_CONNECTED){
                    temp.put("issel",true);
                }else{
                    temp.put("issel",false);
                }
            }
            // The adapter receives the static list itself, not a copy. Changes to devicedata
            // therefore show up once notifyDataSetChanged runs.
            deviceAdapter.setData(devicedata);
            deviceAdapter.notifyDataSetChanged();
            dc_iv_nodata.setVisibility(View.GONE);
            pairedListView.setVisibility(View.VISIBLE);
        }else{
            dc_iv_nodata.setVisibility(View.VISIBLE);
            pairedListView.setVisibility(View.GONE);
        }
    }

    /**
     * Renders devicedata rows. Each row shows showinfo, and the issel flag selects the background
     * and whether dv_iv_right is visible.
     */
    public class DeviceAdapter extends BaseAdapter {
        List<Map<String,Object>> data;
        private Context context;

        /**
         * A null or empty list is replaced by a fresh empty list, so getCount never sees null. A
         * non-empty list is kept by reference.
         */
        public DeviceAdapter(Context context,List<Map<String,Object>> data){
            this.context = context;
            if(data == null || data.size() <= 0){
                this.data = new ArrayList<Map<String,Object>>();
            }else{
                this.data = data;
            }
        }

        public List<Map<String, Object>> getData() {
            return data;
        }

        /**
         * Same rule as the constructor. Passing an empty list detaches the adapter from the
         * caller's list.
         */
        public void setData(List<Map<String, Object>> data) {
            if(data == null || data.size() <= 0){
                this.data = new ArrayList<Map<String,Object>>();
            }else{
                this.data = data;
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
            // Uses the position as the id, so ids shift when rows are inserted before it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.device_item,null);
                viewHolder.dv_tv_item = (TextView) convertView.findViewById(R.id.dv_tv_item);
                viewHolder.dv_tv_info = (TextView) convertView.findViewById(R.id.dv_tv_info);
                viewHolder.dv_iv_right = (ImageView) convertView.findViewById(R.id.dv_iv_right);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(viewHolder);
            Map<String,Object> obj = (Map<String,Object>)getItem(position);
            boolean issel = MapUtils.getBoolean(obj,"issel",false);
            String showinfo = MapUtils.getString(obj,"showinfo","");
            // Both branches set the background and the visibility of dv_iv_right. A recycled row
            // therefore never keeps the look of its previous item.
            if(issel){
                viewHolder.dv_tv_item.setBackgroundResource(R.drawable.round_ydred);
                viewHolder.dv_tv_item.requestLayout();
                viewHolder.dv_iv_right.setVisibility(View.VISIBLE);
            }else{
                viewHolder.dv_tv_item.setBackgroundResource(R.drawable.round_ydhui);
                viewHolder.dv_tv_item.requestLayout();
                viewHolder.dv_iv_right.setVisibility(View.GONE);
            }
            viewHolder.dv_tv_info.setText(showinfo);

            return convertView;
        }

        /**
         * Caches the three child views of a device_item row so that recycled rows skip
         * findViewById.
         */
        class ViewHolder{
            TextView dv_tv_item;
            TextView dv_tv_info;
            ImageView dv_iv_right;
        }
    }

}

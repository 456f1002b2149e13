/*
 * Lets the user pick or auto-connect a Bluetooth printer and print one flat-car transport order on
 * it. On creation the activity reads an order id from the launching intent and starts a
 * BluetoothService bound to mHandler. It then lists bonded devices and connects the first one
 * whose name contains "printer". Discovery results arrive through mReceiver and are merged into
 * the static devicedata list, which changeDeviceItem marks and pushes into DeviceAdapter. Service
 * state reaches the UI only through mHandler, which updates the status texts and reruns
 * getYyDevices to refresh the highlighted row. Printing needs STATE_CONNECTED and a confirmed
 * dialog; the order is fetched over HTTP, cached in data, formatted by printInfo from the parallel
 * itemList and keyList, and written as printer command bytes.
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
import com.brilarix.csht.util.L;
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

public class DeviceListFlatCarActivity extends Activity {
	
	private DeviceListFlatCarActivity activity;
	
	/**
	 * Order id read from the launching intent in onCreate. It is static, so every instance of this
	 * activity shares it, and doPrint uses it both as a guard and for the detail request.
	 */
	private static String id;
	
	private Realm realm;
	
	/**
	 * Return Intent extra
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private static final int QR_WIDTHHEIGHT = 380;
	// 当前选中的蓝牙设备
	private BluetoothDevice curDevice;

	// Member fields
	private BluetoothAdapter mBtAdapter;

	// 以下是蓝牙打印机功能所需要的参数
	// 当前选中的已经连接成功的蓝牙设备
	private String mConnectedDeviceMac = "";
	/**
	 * Bundle keys for device messages from the service; of these two, only DEVICE_MAC is read
	 * here, in the MESSAGE_DEVICE_NAME case of mHandler.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_MAC = "device_mac";

	/**
	 * Both adapter fields hold BluetoothAdapter.getDefaultAdapter(). This one gates onCreate and
	 * turns clicked addresses into devices, while mBtAdapter drives discovery and the
	 * bonded-device listing.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mService = null;

	private static final String TAG = "DeviceListFlatCarActivity";
	private static final boolean DEBUG = true;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Message codes matched in mHandler.handleMessage; READ and WRITE are received but ignored.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECTION_LOST = 6; // 连接断开
	public static final int MESSAGE_UNABLE_CONNECT = 7; // 无法连接设备

	/**
	 * Bundle key of the text carried by a MESSAGE_TOAST message.
	 */
	public static final String TOAST = "toast";

	/**
	 * Charset name passed to PrinterCommand.POS_Print_Text for every printed string.
	 */
	private static final String CHINESE = "GBK";

	/**
	 * Order detail stored by printInfo, so later confirmed prints reuse it without a new HTTP
	 * request.
	 */
	private Map<String, Object> data;

	/**
	 * Views of one device_item row, kept in the row view's tag so that recycled rows reuse them.
	 */
	class ViewHolder {
		TextView dv_tv_item;
		TextView dv_tv_info;
		ImageView dv_iv_right;
	}

	/**
	 * Rows for every known device, each a map with issel, devicename, deviceaddress and showinfo
	 * keys. It is static, so entries persist across instances of the activity, and both adders
	 * skip an address that is already present.
	 */
	private static List<Map<String, Object>> devicedata = new ArrayList<>();

	/**
	 * Adapter over the device maps. A null or empty list is replaced by a fresh empty list, so
	 * getCount never sees null.
	 */
	public class DeviceAdapter extends BaseAdapter {

		private Context context;
		List<Map<String, Object>> data;

		public DeviceAdapter(Context context, List<Map<String, Object>> data) {
			this.context = context;
			if (data != null && data.size() > 0) {
				this.data = data;
			} else {
				this.data = new ArrayList<>();
			}
		}

		public List<Map<String, Object>> getData() {
			return data;
		}

		/**
		 * changeDeviceItem passes the static devicedata itself, so from then on the adapter holds
		 * that same list object.
		 */
		public void setData(List<Map<String, Object>> data) {
			if (data != null && data.size() > 0) {
				this.data = data;
			} else {
				this.data = new ArrayList<>();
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
			// The position doubles as the id, because rows carry no other stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.device_item, null);
				viewHolder.dv_tv_item = (TextView) convertView.findViewById(R.id.dv_tv_item);
				viewHolder.dv_tv_info = (TextView) convertView.findViewById(R.id.dv_tv_info);
				viewHolder.dv_iv_right = (ImageView) convertView.findViewById(R.id.dv_iv_right);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			convertView.setTag(viewHolder);

			Map<String, Object> obj = (Map<String, Object>) getItem(position);
			// issel is written only by changeDeviceItem. A selected row gets the highlighted
			// background and the right-hand icon; any other row gets the grey background with the
			// icon removed.
			boolean issel = MapUtils.getBoolean(obj, "issel", false);
			String showinfo = MapUtils.getString(obj, "showinfo", "");
			if (issel) {
				viewHolder.dv_tv_item.setBackgroundResource(R.drawable.round_ydred);
				viewHolder.dv_tv_item.requestLayout();
				viewHolder.dv_iv_right.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dv_tv_item.setBackgroundResource(R.drawable.round_ydhui);
				viewHolder.dv_tv_item.requestLayout();
				viewHolder.dv_iv_right.setVisibility(View.GONE);
			}
			// showinfo is "name\naddress", so it ends in the 17-character MAC that
			// mDeviceClickListener cuts back out of this text.
			viewHolder.dv_tv_info.setText(showinfo);

			return convertView;
		}

	}

	private DeviceAdapter deviceAdapter;

	ImageView cancelButton;

	private MaterialDialog confirmDialog;

	private MaterialDialog loadingDialog;

	Button printButton;
	Button scanButton;
	TextView tv_lanyazt;
	TextView tv_lianjiezt;
	Button btn_sbss;
	ListView pairedListView;
	ImageView dc_iv_nodata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must be requested before setContentView. It enables the title progress indicator
		// that doDiscovery and the discovery-finished broadcast toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.device_list);

		activity = this;
		
		realm = Realm.getDefaultInstance();

		// 设置默认为不选择
		setResult(Activity.RESULT_CANCELED);

		// 初始化蓝牙。
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity finishes before init, so no service, receiver or views
		// are set up.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "请先打开蓝牙！", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// getExtras() must be non-null, so the caller has to start this activity with an "id"
		// extra.
		id = getIntent().getExtras().getString("id");

		init();
	}

	private void init() {
		// The service reports back only through mHandler. It is created first because
		// getYyDevices, called at the end of init, may already call connect on it.
		mService = new BluetoothService(this, mHandler);

		scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 搜索蓝牙设备
				doDiscovery();
				((Button) v).setText("搜索设备中..");
				((Button) v).setEnabled(false);
				// Shows btn_sbss, whose click handler below cancels discovery and restores the
				// scan button.
				changeSSStatus(true);
			}
		});

		cancelButton = (ImageView) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exiting goes through a confirmation dialog rather than finishing at once.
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
				mBtAdapter.cancelDiscovery();

				// The status text depends on mConnectedDeviceMac, which stays empty until mHandler
				// receives MESSAGE_DEVICE_NAME.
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

		// The adapter starts with an empty list; rows appear only once changeDeviceItem hands it
		// devicedata.
		deviceAdapter = new DeviceAdapter(this, new ArrayList<>());
		pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(deviceAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		dc_iv_nodata = (ImageView) findViewById(R.id.dc_iv_nodata);

		// 当发现的新的设备时，自动更新列表
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Both actions share mReceiver, which tells them apart by the intent action.
		this.registerReceiver(mReceiver, filter);
		// 当搜索完成之时，进行显示
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// 获取蓝牙适配器
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// getYyDevices needs mBtAdapter, the service and the views set up above, so it must run
		// after them. It may also start discovery when no rows exist.
		getYyDevices();
		
		// itemList labels and keyList map keys are parallel: printInfo prints label i followed by
		// the value stored under key i. Both lists must keep the same length and order; for
		// example, index 2 pairs "车牌号：" with flatcar_num.
		itemList = new ArrayList<>();
		itemList.add("运输单号：");
		itemList.add("当前状态：");
		itemList.add("车牌号：");
		itemList.add("市内/市外：");
		itemList.add("运输类型：");
		itemList.add("起点：");
		itemList.add("起点管理员：");
		itemList.add("出发时间：");
		itemList.add("终点：");
		itemList.add("终点管理员：");
		itemList.add("到达时间：");
		itemList.add("今天的第 ");
		itemList.add("今年的第 ");
		itemList.add("今年共 ");
		itemList.add("行驶里程(填写)：");
		itemList.add("负责人(签字)：");

		keyList = new ArrayList<>();
		keyList.add("ordernum");
		keyList.add("status");
		keyList.add("flatcar_num");
		keyList.add("isoutword");
		keyList.add("outwordtype_name");
		keyList.add("begin_sitename");
		keyList.add("begin_adminname");
		keyList.add("begin_time");
		keyList.add("end_sitename");
		keyList.add("end_adminname");
		keyList.add("end_time");
		keyList.add("currday");
		keyList.add("curryear");
		keyList.add("total");
		keyList.add("distance");
		keyList.add("fzr");
	}

	/**
	 * 切换蓝牙连接状态展示
	 */
	private void changeLanYaStatus(boolean flag) {
		// true shows the connected icon, text and background on tv_lanyazt; false shows the
		// disconnected set.
		if (flag) {
			Drawable drawable = getResources().getDrawable(R.mipmap.icon_lanya);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tv_lanyazt.setCompoundDrawables(drawable, null, null, null);
			tv_lanyazt.setText("蓝牙已连接");
			tv_lanyazt.setBackground(getResources().getDrawable(R.drawable.round_lanyaylj));
			tv_lanyazt.requestLayout();
		} else {
			Drawable drawable = getResources().getDrawable(R.mipmap.icon_lanyaguan);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tv_lanyazt.setCompoundDrawables(drawable, null, null, null);
			tv_lanyazt.setText("蓝牙未连接");
			tv_lanyazt.setBackground(getResources().getDrawable(R.drawable.round_lanyawlj));
			tv_lanyazt.requestLayout();
		}
	}

	/**
	 * 切换搜索状态按钮展示
	 */
	private void changeSSStatus(boolean flag) {
		if (flag) {
			btn_sbss.setVisibility(View.VISIBLE);
		} else {
			btn_sbss.setVisibility(View.GONE);
		}
	}

	private void getYyDevices() {
		// Bonded devices are merged into devicedata, skipping addresses already listed. mHandler
		// reruns this on service events, which is how the highlighted row gets refreshed.
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {

				// 判断是否重复
				boolean ishave = false;
				for (Map map : devicedata) {
					String deviceaddress = MapUtils.getString(map, "deviceaddress", "");
					if (deviceaddress.equals(device.getAddress())) {
						ishave = true;
						break;
					}
				}
				// Auto-connect picks the first bonded device whose name contains "printer" in any
				// letter case, such as "BT-Printer01". It fires only while curDevice is null, so a
				// pending connection is not replaced, and it applies to devices already in the
				// list as well.
				String name_str = device.getName();
				// 去连接打印机（已在列表中的也连）
				if (curDevice == null && name_str != null && name_str.toLowerCase().indexOf("printer") >= 0) {
					curDevice = device;
					mService.connect(curDevice);
					tv_lianjiezt.setText("正在连接设备..");
					printButton.setText("正在连接设备..");
					printButton.setEnabled(false);
				}
				// New entries start unselected. A null name is shown with the unknown-device text
				// but stored as null under devicename.
				if (!ishave) {
					Map<String, Object> temp = new HashMap<>();

					temp.put("issel", false);
					temp.put("devicename", device.getName());
					temp.put("deviceaddress", device.getAddress());
					temp.put("showinfo", (device.getName() == null ? "未知设备" : device.getName()) + "\n"
							+ device.getAddress());

					devicedata.add(temp);
				}
			}
		}
		// With no rows at all, discovery starts automatically; otherwise the list is redrawn with
		// the current selection.
		if (devicedata != null && devicedata.size() > 0) {
			changeDeviceItem();
		} else {
			doDiscovery();
		}
	}

	/**
	 * 执行打印
	 */
	private void doPrint() {
		// STATE_CONNECTED is the state the handler treats as connected; printing is refused in any other
		// state.
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			curDevice = null;
			return;
		} else {
			// Without an order id there is nothing to print, so the activity closes.
			if (TextUtils.isEmpty(id)) {
				Toast.makeText(getApplicationContext(), "获取运输单信息失败，请重新打印", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// The print runs only after the user confirms, and each confirmation prints once.
			showConfirm("是否确定要打印该平板车运输单？", new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					Toast.makeText(getApplicationContext(), "正在发送打印,请勿断开...", Toast.LENGTH_LONG).show();

					// Once a print has stored the order in data, reprints skip the network and
					// call printInfo directly inside the dialog callback.
					if (data != null) {
						printInfo(data);
					} else {
						Observable<BaseEntity<Map<String, Object>>> observable = MainUtil.APIPROVIDER
								.getFlatCarOrderDetial(MainUtil.getFlatCarOrderDetailUrl(realm, id));
						observable.compose(HttpBaseSchedulers.compose())
								.subscribe(new BaseHttpObserver<Map<String, Object>>() {
									@Override
									protected void onSuccess(BaseEntity<Map<String, Object>> t) {
										if (!MainUtil.isActivityFishing(activity)) {
											// 打印信息
											final Map<String, Object> printInfo = t.getData();
											// On the fetched path, printInfo runs on its own new
											// thread, unlike the cached path above.
											Thread thread = new Thread() {
												@Override
												public void run() {
													printInfo(printInfo);
												}
											};
											thread.start();
										}
									}
								});
					}
				}
			});
		}
	}

	/**
	 * 发送数据到蓝牙
	 * 
	 * @param data 要发送的字节数据
	 */
	private void SendDataByte(byte[] data) {
		// Each chunk rechecks the connection. If it is gone, the chunk is not written, a toast is
		// shown, and curDevice is cleared so that getYyDevices may auto-connect again.
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			MainUtil.showToast(this, getString(R.string.not_connected));
			curDevice = null;
			return;
		}
		mService.write(data);
	}

	private List<String> itemList;
	private List<String> keyList;

	/**
	 * 开始打印
	 * 
	 * @param data 运输单信息
	 */
	private void printInfo(Map<String, Object> data) {
		try {
			if (data == null) {
				MainUtil.showToast(this, "获取平板车运输单信息失败，请重新打印");
			} else {
				this.data = data;
				String title = "样例企业" + "\n\n";
				String ysd = "平板车运输单" + "\n\n";
				
				//打印内容
				String info = "";
								
				// Status codes 0, 1, 2 and 9 are replaced with text labels below; any other value
				// prints exactly as received.
				String status = MapUtils.getString(data, "status", "");

				// For example, with data {ordernum: "A12", status: "1"} the first two lines become
				// "运输单号：A12" and "当前状态：运输中". Keys missing from data print as an empty value after
				// their label.
				for (int i = 0; i < itemList.size(); ++i) {
					String item = itemList.get(i);
					String key = keyList.get(i);
					String value = MapUtils.getString(data, key, "");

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
					} else if (key.equals("currday") || key.equals("curryear") || key.equals("total")) {
						// The counters use getIntValue, so a missing value prints as "0 单".
						int num = MapUtils.getIntValue(data, key, 0);
						value = num + " 单";
					} else if (key.equals("distance")) {
						// distance prints blank after its label, whatever the map holds.
						value = "";
					} else if (key.equals("isoutword")) {
						// Only the string "1" counts as out of town; anything else, including a
						// missing key, prints as in town.
						if (value.equals("1")) {
							value = "市外";
						} else {
							value = "市内";
						}
					}
					// Lines are joined with "\n", with no leading or trailing break.
					if (info.equals("")) {
						info = info + item + value;
					} else {
						info = info + "\n" + item + value;
					}
				}

				// 首先是居中
				SendDataByte(Command.ESC_Align_MD);
				// 打印文字
				SendDataByte(PrinterCommand.POS_Print_Text(title, CHINESE, 0, 0, 0, 0));
				// The title and the order heading are sent while centered alignment is active;
				// alignment switches to left before the body is sent.
				SendDataByte(PrinterCommand.POS_Print_Text(ysd, CHINESE, 0, 0, 0, 0));

				// 居左
				SendDataByte(Command.ESC_Align_LF);
				SendDataByte(PrinterCommand.POS_Print_Text(info, CHINESE, 0, 0, 0, 0));

				// Blank lines are added after the body, then a line feed, a paper feed with
				// argument 30 and a cut, and finally a printer reset.
				SendDataByte(PrinterCommand.POS_Print_Text("\n", CHINESE, 0, 0, 0, 0));
				SendDataByte(PrinterCommand.POS_Print_Text("\n\n", CHINESE, 0, 0, 0, 0));

				SendDataByte(PrinterCommand.POS_Set_LF());

				SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
				SendDataByte(PrinterCommand.POS_Set_Cut(1));

				SendDataByte(PrinterCommand.POS_Set_PrtInit());
			}

		} catch (Exception ex) {
			// Any exception while formatting or sending ends the job with a retry toast; bytes
			// already written stay sent.
			MainUtil.showToast(this, "打印出错，请重新打印");
		}
	}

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

		// Stops a scan this activity may have started.
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		// Stop the Bluetooth print services
		if (mService != null)
			mService.stop();
		
		// Closes the Realm instance opened in onCreate, which was used to build the detail URL.
		realm.close();

		// init registers it only when there is an adapter
		if (mBluetoothAdapter != null) {
			this.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (DEBUG)
			L.v(TAG, "doDiscovery()");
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

	/**
	 * 选择要连接的设备
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long rowId) {
			// Cancel discover because it's costly and we're about to connect
			mBtAdapter.cancelDiscovery();
			// 获取蓝牙地址
			TextView tv_info = (TextView) v.findViewById(R.id.dv_tv_info);
			String info = tv_info.getText().toString();
			String str_none_paired = getResources().getText(R.string.none_paired).toString();
			String str_none_found = getResources().getText(R.string.none_found).toString();
			Log.i("tag", info);

			// Make sure it's not the tile or the empty message
			if (!info.equals(str_none_paired) && !info.equals(str_none_found)) {


				// The MAC is the last 17 characters of the row text; for example,
				// "Printer\n00:11:22:33:44:55" yields "00:11:22:33:44:55". Clicking the row that
				// is already connected does nothing.
				String address = info.substring(info.length() - 17);
				// 重复直接返回
				if (address.equals(mConnectedDeviceMac)) {
					return;
				}
				// Check if the address is valid
				if (BluetoothAdapter.checkBluetoothAddress(address)) {
					// Connect the device via the address
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
					// Only well-formed addresses reach connect; the progress of the connection
					// comes back through mHandler.
					curDevice = device;
					mService.connect(device);
				}
			}

		}
	};

	/**
	 * The BroadcastReceiver that listens for discovered devices and updates the
	 * status when discovery is finished
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped here because getYyDevices already lists them. Each
				// new unbonded address is added once, and the list is redrawn after every found
				// event.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// 判断是否重复
					boolean ishave = false;
					for (Map map : devicedata) {
						String deviceaddress = MapUtils.getString(map, "deviceaddress", "");
						if (deviceaddress.equals(device.getAddress())) {
							ishave = true;
							break;
						}
					}
					if (!ishave) {
						Map<String, Object> temp = new HashMap<>();

						temp.put("issel", false);
						temp.put("devicename", device.getName());
						temp.put("deviceaddress", device.getAddress());
						temp.put("showinfo", (device.getName() == null ? "未知设备" : device.getName()) + "\n"
								+ device.getAddress());

						devicedata.add(temp);
					}
					changeDeviceItem();
				}
			}
			// When discovery is finished, update the status text
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);

				// After a scan, the status shows the select prompt when nothing is connected;
				// otherwise it shows R.string.Connecting, the same text mHandler sets on
				// STATE_CONNECTED.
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

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created with no arguments during construction, so it runs on the main
			// looper and may update views directly.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				L.v(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					// 已连接
					tv_lianjiezt.setText(R.string.Connecting);
					printButton.setText("打印运输单");
					printButton.setEnabled(true);
					changeLanYaStatus(true);
					// 改变选中样式
					getYyDevices();
					break;
				case BluetoothService.STATE_CONNECTING:
					// 连接中
					tv_lianjiezt.setText(R.string.title_connecting);
					break;
				// Listening and idle are both treated as disconnected.
				case BluetoothService.STATE_LISTEN:
				case BluetoothService.STATE_NONE:
					// 未连接
					tv_lianjiezt.setText(R.string.title_not_connected);
					mConnectedDeviceMac = "";
					getYyDevices();
					break;
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				break;
			case MESSAGE_DEVICE_NAME:

				// 保存连接上的蓝牙设备信息
				mConnectedDeviceMac = msg.getData().getString(DEVICE_MAC);
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();

				String str = msg.getData().getString(TOAST);
				// Only these two exact toast texts reset the connection state and disable
				// printing; any other toast only refreshes the list.
				if (str.equals("无法连接设备") || str.equals("设备断开连接")) {
					mConnectedDeviceMac = "";
					printButton.setText(R.string.connect_print);
					printButton.setEnabled(false);
					changeLanYaStatus(false);
				}
				getYyDevices();
				break;
			case MESSAGE_CONNECTION_LOST:
				Toast.makeText(getApplicationContext(), "蓝牙设备已断开连接", Toast.LENGTH_SHORT).show();
				mConnectedDeviceMac = "";
				// 改变选中样式
				getYyDevices();
				changeLanYaStatus(false);
				break;
			case MESSAGE_UNABLE_CONNECT: {
				// 无法连接设备
				Toast.makeText(getApplicationContext(), "无法连接蓝牙设备", Toast.LENGTH_SHORT).show();
				// 改变选中样式
				getYyDevices();
				changeLanYaStatus(false);
			}
				break;
			}
		}
	};

	/**
	 * Time of the last back press that showed the exit warning; 0 means there has been none yet.
	 */
	private long exitTime = 0;

	/**
	 * The dialog is built once and reused, so each call replaces its content and its positive
	 * callback. It uses MainApplication.activity as its context when that is set, and this
	 * activity otherwise.
	 */
	public final void showConfirm(String content, MaterialDialog.SingleButtonCallback callback) {
		if (confirmDialog == null) {
			confirmDialog = new MaterialDialog.Builder(
					MainApplication.activity == null ? this : MainApplication.activity)
							.backgroundColorRes(R.color.menu_background).title("系统提示").titleColorRes(R.color.menu_text)
							.contentColorRes(R.color.menu_text).positiveText("确定").positiveColorRes(R.color.colorPrimary)
							.negativeText("取消").negativeColorRes(R.color.login_hui).build();
		}
		confirmDialog.setContent(content);
		confirmDialog.getBuilder().onPositive(callback);

		if (!confirmDialog.isShowing()) {
			confirmDialog.show();
		}
	}

	/**
	 * Builds the indeterminate progress dialog once; later calls only update its text.
	 */
	public final void showLoading(String waitStr) {
		if (loadingDialog == null) {
			loadingDialog = new MaterialDialog.Builder(this).backgroundColorRes(R.color.menu_background)
					.progress(true, 0).progressIndeterminateStyle(false).cancelable(true).canceledOnTouchOutside(false)
					.widgetColor(Color.parseColor("#347898")).contentColorRes(R.color.colorPrimary).build();
		}

		loadingDialog.setContent(waitStr);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public final void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A second back press within 2000 ms finishes the activity. For example, presses at t
			// and t+1500 ms exit, while presses at t and t+2500 ms only show the warning twice.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出打印，退出打印将终止！", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Back presses are consumed either way, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 蓝牙设备选中展示刷新
	 */
	private void changeDeviceItem() {
		// An empty list hides the ListView and shows the no-data image instead.
		if (devicedata != null && devicedata.size() > 0) {
			for (Map<String, Object> temp : devicedata) {
				String address = MapUtils.getString(temp, "deviceaddress", "macisnull");
				// A row is marked selected only while its address equals the connected MAC and the
				// service reports STATE_CONNECTED, so clearing mConnectedDeviceMac deselects every row.
				if (address.equals(mConnectedDeviceMac) && mService.getState() == BluetoothService.STATE_CONNECTED) {
					temp.put("issel", true);
				} else {
					temp.put("issel", false);
				}
			}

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

/*
 * Feeds a ListView with the rows of one transport order's detail screen, read from a map of order
 * fields held as strings. Two parallel lists fix the rows: each label in itemList pairs with the
 * data key, or section heading, at the same index in keyList, and getView picks a header, QR code
 * or info layout from the label. Most rows show a map value, reformatted for a few keys. Some rows
 * add role-dependent buttons. These request runtime permissions through one shared RxPermissions,
 * then start Bluetooth printing, end-site selection or an SMS to the fleet's phones. Callers swap
 * the map with setData.
 */
package com.brilarix.csht.adapter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.csht.R;
import com.brilarix.csht.activity.DeviceListActivity;
import com.brilarix.csht.activity.OpenPageActivity;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.UserRealmUtil;
import com.google.zxing.WriterException;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DetailAdapter extends BaseAdapter {

    private Context context;
    /**
     * Row labels shown to the user. Entries starting with "title" mark section headers and
     * "qrcode" marks the QR row, so these strings also pick the layout in getView.
     */
    private List<String> itemList;
    /**
     * Same length and order as itemList. For info rows each entry is the key looked up in data;
     * for header rows it is the heading text itself.
     */
    private List<String> keyList;
    /**
     * Order fields as strings. Every lookup goes through MapUtils with a default, so a missing key
     * shows as empty text or "0" rather than failing.
     */
    private Map<String, String> data;
    private boolean issm = false;
    private boolean ischange = false;
    /**
     * getView and sendSMS cast this reference's target to Activity, so the adapter must be built
     * with an Activity context.
     */
    WeakReference<Context> weakReference;
    /**
     * Created on the first button click, then shared by the print and SMS buttons, and bound to
     * the activity seen at that first click.
     */
    RxPermissions rxPermissions;
    DetailAdapter detailAdapter;
    /**
     * Builds the base 14 rows: one header, then order number, status, plate, fleet, cargo type,
     * start admin, start site, departure time, end site, the end_cy distance row, arrival time,
     * end admin and mileage.
     */
    public DetailAdapter(Context context, Map<String, String> data, boolean issm) {
        this.context = context;
        this.data = data;
        this.issm = issm;
        weakReference = new WeakReference<Context>(context);
        itemList = new ArrayList<>();
        itemList.add("title1");
        itemList.add("订单编号");
        itemList.add("当前状态");
        itemList.add("车牌号");
        itemList.add("车队");
        itemList.add("载货种类");
        itemList.add("起点管理员");
        itemList.add("起点");
        itemList.add("出发时间");
        itemList.add("终点");
        itemList.add("end_cy");
        itemList.add("到达时间");
        itemList.add("终点管理员");
        itemList.add("行驶里程");
        keyList = new ArrayList<>();
        keyList.add("运输单基本信息");
        keyList.add("ordernum");
        keyList.add("status");
        keyList.add("truck_num");
        keyList.add("motorcade_name");
        keyList.add("goodstype_name");
        keyList.add("begin_adminname");
        keyList.add("begin_sitename");
        keyList.add("begin_time");
        keyList.add("end_sitename");
        keyList.add("end_cy");
        keyList.add("end_time");
        keyList.add("end_adminname");
        keyList.add("distance");
        // Drivers get a second section, a header and the QR code, as the last two rows, giving 16
        // rows. The driver-only jump button in getView relies on the QR row being last.
        if(MainUtil.isDriver()){
            itemList.add("title2");
            itemList.add("qrcode");
            keyList.add("运输单二维码");
            keyList.add("qrcode");

        }
    }

    public boolean issm() {
        return issm;
    }

    public void setIssm(boolean issm) {
        this.issm = issm;
    }

    public boolean ischange(){
        return ischange;
    }

    public void setIschange(boolean ischange){
        this.ischange = ischange;
    }

    @Override
    public int getCount() {
        // Row count is fixed at construction at 14 or 16, whatever keys data holds.
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the display label, not the data value.
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Does not call notifyDataSetChanged, so rows already drawn keep the old values until the
     * caller notifies the list or it redraws.
     */
    public void setData(Map<String, String> data){
        this.data = data;
    }

    /**
     * Holds every view that any of the three row layouts can contain. Only the fields for the
     * layout inflated in getView are filled; the rest stay null.
     */
    static class ViewHolder {
        TextView txt_title;
        RelativeLayout btn_print;
        TextView tv_qrcode;
        TextView detail_tv_item;
        TextView detail_tv_info;
        TextView icon_out;
        TextView txt_ggxtd;
        TextView txt_ddtj;
        ImageView detail_iv_qrcode;
        RelativeLayout phone_detail;
    }

    /**
     * Opens the messaging app with the recipients in an smsto: URI and the text in the sms_body
     * extra. The phones argument may hold several numbers joined by semicolons, as built by the
     * fleet phone button below.
     */
    void sendSMS(String phones, String sendMsg) {
        Activity activity = (Activity) weakReference.get();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phones));
        intent.putExtra("sms_body", sendMsg);
        activity.startActivity(intent);
    }

    /**
     * Builds a new row on every call instead of reusing convertView, then fills it from the label
     * and key at the same position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The Activity is taken once per row and captured by the click handlers created below.
        final Activity activity = (Activity) weakReference.get();
        final String item = itemList.get(position);
        final String key = keyList.get(position);

        View view = null;
        ViewHolder viewHolder = new ViewHolder();
        // Labels "title1" and "title2" get the header layout, "qrcode" gets the image layout, and
        // every other label gets the info layout with its optional out icon, counts, change-end
        // and phone controls.
        if(item.startsWith("title")){
            view = LayoutInflater.from(context).inflate(R.layout.detail_title_item, null);
            viewHolder.txt_title = (TextView)view.findViewById(R.id.txt_title);
            viewHolder.btn_print = (RelativeLayout)view.findViewById(R.id.btn_print);
            viewHolder.tv_qrcode = (TextView)view.findViewById(R.id.tv_qrcode);
        } else if(item.equals("qrcode")){
            view = LayoutInflater.from(context).inflate(R.layout.detail_qrcode_item, null);
            viewHolder.detail_iv_qrcode = (ImageView)view.findViewById(R.id.detail_iv_qrcode);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.detail_info_item, null);
            viewHolder.detail_tv_info = (TextView)view.findViewById(R.id.detail_tv_info);
            viewHolder.detail_tv_item = (TextView)view.findViewById(R.id.detail_tv_item);
            viewHolder.icon_out = (TextView)view.findViewById(R.id.icon_out);
            viewHolder.txt_ggxtd = (TextView)view.findViewById(R.id.txt_ggxtd);
            viewHolder.txt_ddtj = (TextView)view.findViewById(R.id.txt_ddtj);
            viewHolder.phone_detail = (RelativeLayout)view.findViewById(R.id.phone_detail);
        }
        view.setTag(viewHolder);
        // Headers start with both buttons hidden and show the heading from keyList. At most one
        // button is revealed, and only on the first header.
        if(item.startsWith("title")){
            viewHolder.btn_print.setVisibility(View.GONE);
            viewHolder.tv_qrcode.setVisibility(View.GONE);
            viewHolder.txt_title.setText(key);
            // The admin check comes first, so a user for whom both role checks pass sees the print
            // button and not the QR jump.
            if(item.equals("title1") && MainUtil.isAdmin()){
                viewHolder.btn_print.setVisibility(View.VISIBLE);
                viewHolder.btn_print.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(rxPermissions == null){
                            rxPermissions = new RxPermissions(activity);
                        }
                        // RxPermissions emits true only when both Bluetooth permissions are
                        // granted.
                        rxPermissions.request(Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN)
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) throws Exception {
                                        if(aBoolean){
                                            //判断手机蓝牙是否打开
                                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            //系统蓝牙没有打开的情况下
                                            if (!mBluetoothAdapter.isEnabled()) {
                                                //提示用户开启蓝牙
                                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                // With Bluetooth off, asks the system to turn it on
                                                // and passes request code 2 to the activity's result
                                                // handling.
                                                activity.startActivityForResult(enableIntent, 2);
                                            } else {
                                                Intent intent = new Intent(activity, DeviceListActivity.class);
                                                Bundle bundle = new Bundle();
                                                // The printer device list receives the order's uuid
                                                // as "id", or an empty string when data lacks it.
                                                bundle.putString("id",MapUtils.getString(data, "uuid", ""));
                                                intent.putExtras(bundle);
                                                activity.startActivity(intent);
                                            }
                                        } else {
                                            // Shown when either Bluetooth permission is refused,
                                            // asking the user to grant it.
                                            Toast.makeText(activity,"请授权手机蓝牙权限！",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                });
            } else if (item.equals("title1") && MainUtil.isDriver()) {
                // Drivers get a text button instead, which jumps to their QR code row.
                viewHolder.tv_qrcode.setVisibility(View.VISIBLE);
                viewHolder.tv_qrcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ListView listView = (ListView)activity.findViewById(R.id.detail_lv_info);
                        // Selecting at the item count moves the list to its end, where the
                        // driver's QR row is the last item.
                        listView.setSelection(listView.getCount());
                    }
                });

            }
        } else if(item.equals("qrcode")){
            // The QR payload is a small JSON object whose "o" field is the order uuid, or an empty
            // string when uuid is absent.
            final String content = "{\"s\":\"cshtlbs\",\"o\":\""+ MapUtils.getString(data, "uuid", "") +"\"}";
            try {
                // Encodes the code, passing 600, each time the row is drawn.
                Bitmap qrcode = MainUtil.createQRCode(content, 600);
                viewHolder.detail_iv_qrcode.setImageBitmap(qrcode);
            } catch (WriterException e) {
                // On an encoding failure the trace is printed and the image view is left empty.
                e.printStackTrace();
            }
        } else if(item.equals("end_cy")){
            // Hides all extras. The "end_cy" label is replaced with text about the distance
            // between the actual closing point and the end site.
            viewHolder.txt_ggxtd.setVisibility(View.GONE);
            viewHolder.txt_ddtj.setVisibility(View.GONE);
            viewHolder.icon_out.setVisibility(View.GONE);
            viewHolder.phone_detail.setVisibility(View.GONE);
            viewHolder.detail_tv_item.setText("实际结单点与终点的距离");
            String info = MapUtils.getString(data, key, "");
            // The value is parsed as HTML, so markup in the field shows formatted; a missing field
            // gives an empty line.
            viewHolder.detail_tv_info.setText(Html.fromHtml(info));
        } else {
            // Status is read once per row because several branches below depend on it.
            final String status = MapUtils.getString(data, "status", "");
            String info;
            viewHolder.txt_ggxtd.setVisibility(View.GONE);
            viewHolder.txt_ddtj.setVisibility(View.GONE);
            viewHolder.icon_out.setVisibility(View.GONE);
            // All four extras start hidden, and each key branch reveals only its own.
            viewHolder.phone_detail.setVisibility(View.GONE);
            info = MapUtils.getString(data, key, "");
            if(key.equals("distance")){
                viewHolder.detail_tv_item.setText(item);
                // Mileage appears with a kilometre suffix only when status is not "1"; for an
                // order in transit the info text keeps the layout's default. For example, distance
                // "12.5" with status "2" shows "12.5公里".
                if(!status.equals("1"))
                    viewHolder.detail_tv_info.setText(info+"公里");
            }else {
                if(key.equals("truck_num")){
                    // Counts default to "0", so missing fields read as order 0 of the day and the
                    // year.
                    final String isout = MapUtils.getString(data, "isout", "0");
                    String currday = MapUtils.getString(data, "currday", "0");
                    String curryear = MapUtils.getString(data, "curryear", "0");
                    String total = MapUtils.getString(data, "total", "0");
                    // Only the exact text "1" shows the out icon.
                    if(isout.equals("1")){
                        viewHolder.icon_out.setVisibility(View.VISIBLE);
                    }
                    viewHolder.txt_ddtj.setVisibility(View.VISIBLE);
                    // For example, currday 3, curryear 120 and total 450 read as the 3rd today,
                    // the 120th this year and 450 in all.
                    viewHolder.txt_ddtj.setText("今日第" + currday + "单,今年第" + curryear + "单,共" + total + "单");
                } else if(key.equals("end_sitename")){
                    // Once finished (status "2"), the confirmed closing site replaces the planned
                    // end site.
                    if(status.equals("2")){
                        info = MapUtils.getString(data, "confirm_sitename", "");
                    }
                    // MapUtils turns the string into a Boolean, so only text equal to "true",
                    // ignoring case, enables this; an absent key gives false.
                    final boolean canControlBegin = MapUtils.getBoolean(data, "canControlBegin",false);
                    // Changing the end site needs all three: admin role, an order in transit, and
                    // the canControlBegin flag.
                    if(MainUtil.isAdmin() && status.equals("1") && canControlBegin){
                        viewHolder.txt_ggxtd.setVisibility(View.VISIBLE);
                        viewHolder.txt_ggxtd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, OpenPageActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("title","选择终点");
                                // Opens the in-app page with a relative selector URL for end
                                // sites, titled "choose end point", with isPushWeb false.
                                bundle.putString("url", "selector?event=endsites");
                                bundle.putBoolean("isPushWeb", false);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        });
                    }
                } else if(key.equals("status")){
                    // Maps the status codes to cancelled, in transit, finished and awaiting
                    // confirmation. Any other code is shown raw.
                    if(status.equals("0")){
                        info = "已撤销";
                    } else if(status.equals("1")){
                        info = "运输中";
                    } else if(status.equals("2")){
                        info = "已结束";
                    } else if(status.equals("9")){
                        info = "待确认";
                    }
                } else if (key.equals("motorcade_name")){
                    // The fleet row carries a phone button that texts the order summary to the
                    // fleet's contacts.
                    viewHolder.phone_detail.setVisibility(View.VISIBLE);
                    viewHolder.phone_detail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Fields are read at click time, so a map swapped in by setData after
                            // the row was drawn is the one used.
                            final String ordernum = MapUtils.getString(data, "ordernum", "");
                            final String truck_num = MapUtils.getString(data, "truck_num", "");
                            final String goodstype_name = MapUtils.getString(data, "goodstype_name", "");
                            final String begin_sitename = MapUtils.getString(data, "begin_sitename", "");
                            final String end_sitename = MapUtils.getString(data, "end_sitename", "");
                            final String begin_time = MapUtils.getString(data, "begin_time", "");
                            final String end_time = MapUtils.getString(data, "end_time", "");
                            final String truckuuid = MapUtils.getString(data, "truckuuid", "");

                            // Joins the order fields in row order, separated by Chinese
                            // enumeration commas. A missing field leaves its label followed by
                            // nothing.
                            final String msgtext = "订单编号："+ordernum+"、车牌号："+ truck_num+
                                    "、载货种类："+goodstype_name+"、起点："+begin_sitename+
                                    "、出发时间："+begin_time+"、终点："+end_sitename+
                                    "、到达时间："+end_time;

                            if(rxPermissions == null){
                                rxPermissions = new RxPermissions(activity);
                            }
                            // Both the phone-state and SMS permissions must be granted before any
                            // network call.
                            rxPermissions.request(Manifest.permission.READ_PHONE_STATE,Manifest.permission.SEND_SMS)
                                    .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean aBoolean) throws Exception {
                                            if(aBoolean){
                                                if(MainUtil.isNetworkConnected(activity)){
                                                    // The token is read from the default Realm, which is
                                                    // closed right away since only the string is kept.
                                                    Realm realm = Realm.getDefaultInstance();
                                                    String token = UserRealmUtil.getToken(realm);
                                                    realm.close();
                                                    // The contact query is keyed by the truck uuid and
                                                    // also passes whether the current user is an admin.
                                                    Observable<BaseEntity<String>> observable = MainUtil.APIPROVIDER.queryLxdhs(MainUtil.isAdmin(), token, truckuuid);
                                                    observable.compose(HttpBaseSchedulers.compose()).subscribe(new BaseHttpObserver<String>() {
                                                        @Override
                                                        protected void onSuccess(BaseEntity<String> t) {
                                                            // The reply is used only when
                                                            // MainUtil.isActivityFishing returns false for the
                                                            // activity.
                                                            if(!MainUtil.isActivityFishing(activity)){
                                                                String phones = t.getData();
                                                                if(phones != null && !phones.equals("")){
                                                                    List<String> phoneList = Arrays.asList(phones.split(","));
                                                                    // Numbers arrive comma-separated. The HashSet drops
                                                                    // duplicates without keeping order, so "a,b,a"
                                                                    // becomes two recipients joined as "a;b" or "b;a".
                                                                    Set<String> phoneSet = new HashSet<>(phoneList);
                                                                    sendSMS(StringUtils.join(phoneSet, ";"), msgtext);
                                                                } else {
                                                                    // A null or empty reply gives a toast that no fleet
                                                                    // phone numbers were found.
                                                                    Toast.makeText(activity,"未获取到车队人员的电话！",Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onComplete() {

                                                        }
                                                    });
                                                } else {
                                                    // With no network, a toast reports the connection
                                                    // failure and nothing is requested.
                                                    Toast.makeText(activity,"网络连接失败！",Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                // A refused permission gives a toast asking for SMS
                                                // permission.
                                                Toast.makeText(activity,"请授权发送短信权限！",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                        }
                    });

                }
                // Shared tail for every info row except distance and end_cy: the label from
                // itemList and the info text, possibly rewritten above.
                viewHolder.detail_tv_item.setText(item);
                viewHolder.detail_tv_info.setText(info);
            }
        }
        return view;
    }
}

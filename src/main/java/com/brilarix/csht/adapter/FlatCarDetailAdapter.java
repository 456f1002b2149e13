/*
 * Shows one flat-car transport order as a fixed list of labelled rows in a ListView. Two parallel
 * lists drive it: itemList holds each row's label or marker, and keyList at the same index holds
 * the key read from the order map, or the heading text for a header row. getView picks a layout
 * from the label, reads the value by key, turns codes such as status and isoutword into display
 * text, and attaches row actions. Those actions are Bluetooth printing, a scroll to the list end,
 * end-site selection, an image viewer and an SMS to fleet phones fetched from the server. Each
 * action runs through the Activity held in weakReference.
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
import com.brilarix.csht.activity.DeviceListFlatCarActivity;
import com.brilarix.csht.activity.OpenNoTitlePageActivity;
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

public class FlatCarDetailAdapter extends BaseAdapter {

    private boolean issm = false;
    private boolean ischange = false;
    private Context context;
    /**
     * Order fields, read through MapUtils so that a missing key gives a default ("" or 0) instead
     * of an exception; after setData the caller has to refresh the list for rows to show the new
     * map.
     */
    private Map<String, Object> data;
    /**
     * Row labels; an entry starting with "title" becomes a section header, and "end_cy" gets its
     * own fixed label, so this list must keep the same length and order as keyList because getView
     * indexes both by position.
     */
    private List<String> itemList;
    /**
     * Per row, the data key whose value is shown, or for a header row the heading text itself.
     */
    private List<String> keyList;

    /**
     * getView and sendSMS cast this reference's target to Activity, so the constructor's context
     * must be an Activity.
     */
    WeakReference<Context> weakReference;
    FlatCarDetailAdapter detailAdapter;
    /**
     * Created on the first print or SMS click and then reused for every later permission request
     * from any row.
     */
    RxPermissions rxPermissions;


    /**
     * Fills both lists with 14 matching entries, so position 0 is the header and position 13 is
     * the picture row.
     */
    public FlatCarDetailAdapter(Context context, Map<String, Object> data, boolean issm) {
        this.context = context;
        this.data = data;
        this.issm = issm;

        weakReference = new WeakReference<Context>(context);

        itemList = new ArrayList<>();
        itemList.add("title1");
        itemList.add("订单编号");
        itemList.add("当前状态");
        itemList.add("车牌号");
        itemList.add("市内/市外");
        itemList.add("运输类型");
        itemList.add("起点管理员");
        itemList.add("起点");
        itemList.add("出发时间");
        itemList.add("终点");
        itemList.add("end_cy");//实际结单点与终点的距离
        itemList.add("到达时间");
        itemList.add("终点管理员");
        itemList.add("相关图片");

        keyList = new ArrayList<>();
        keyList.add("运输单基本信息");
        keyList.add("ordernum");
        keyList.add("status");
        keyList.add("flatcar_num");
        keyList.add("isoutword");
        keyList.add("outwordtype_name");
        keyList.add("begin_adminname");
        keyList.add("begin_sitename");
        keyList.add("begin_time");
        keyList.add("end_sitename");
        // Same string as its itemList entry, so the end_cy branch in getView finds its value under
        // this key.
        keyList.add("end_cy");
        keyList.add("end_time");
        keyList.add("end_adminname");
        keyList.add("paths");
    }


    public boolean issm() {
        return issm;
    }

    public void setIssm(boolean issm) {
        this.issm = issm;
    }

    public boolean ischange() {
        return ischange;
    }

    public void setIschange(boolean ischange) {
        this.ischange = ischange;
    }

    @Override
    public int getCount() {
        // The row count comes only from itemList, so it stays 14 whatever keys data holds; a row
        // whose key is absent shows an empty value.
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The rows never change order, so the position serves as a stable id.
        return position;
    }


    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Opens the messaging app with recipients and body prefilled rather than sending directly;
     * phones may carry several numbers separated by ";", as built in the SMS flow below.
     */
    void sendSMS(String phones, String sendMsg) {//发短信
        Activity activity = (Activity) weakReference.get();
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phones));
        smsIntent.putExtra("sms_body", sendMsg);
        activity.startActivity(smsIntent);
    }


    /**
     * Covers the views of all three layouts; only the fields of the layout inflated for a row are
     * filled, and the rest stay null.
     */
    class ViewHolder {
        TextView txt_title;
        RelativeLayout btn_print;
        TextView tv_qrcode;
        ImageView detail_iv_qrcode;
        TextView detail_tv_item;
        TextView detail_tv_info;
        TextView icon_out;
        TextView txt_ggxtd;
        TextView txt_ddtj;
        RelativeLayout phone_detail;
        ImageView iv_right_arrow;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = (Activity) weakReference.get();

        String item = itemList.get(position);
        String key = keyList.get(position);

        // Every call inflates a fresh layout and a fresh holder in place of the passed-in
        // convertView, so each row's visibility and listeners are set up from scratch.
        ViewHolder viewHolder = new ViewHolder();
        // The layout is chosen from the label: a "title" prefix gives a header, "qrcode" gives an
        // image row, and anything else gives a label/value info row.
        if (item.startsWith("title")) {
            convertView = LayoutInflater.from(context).inflate(R.layout.detail_title_item, null);
            viewHolder.txt_title = convertView.findViewById(R.id.txt_title);
            viewHolder.btn_print = convertView.findViewById(R.id.btn_print);
            viewHolder.tv_qrcode = convertView.findViewById(R.id.tv_qrcode);

        } else if (item.equals("qrcode")) {
            convertView = LayoutInflater.from(context).inflate(R.layout.detail_qrcode_item, null);
            viewHolder.detail_iv_qrcode = convertView.findViewById(R.id.detail_iv_qrcode);
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.detail_info_item, null);
            viewHolder.detail_tv_info = convertView.findViewById(R.id.detail_tv_info);
            viewHolder.detail_tv_item = convertView.findViewById(R.id.detail_tv_item);
            viewHolder.icon_out = convertView.findViewById(R.id.icon_out);
            viewHolder.txt_ggxtd = convertView.findViewById(R.id.txt_ggxtd);
            viewHolder.txt_ddtj = convertView.findViewById(R.id.txt_ddtj);
            viewHolder.phone_detail = convertView.findViewById(R.id.phone_detail);
            viewHolder.iv_right_arrow = convertView.findViewById(R.id.iv_right_arrow);

        }
        convertView.setTag(viewHolder);

        // Both header buttons are hidden first and then at most one is shown by role; the header
        // text is the keyList entry, so position 0 shows the heading stored at keyList[0].
        if (item.startsWith("title")) {
            viewHolder.btn_print.setVisibility(View.GONE);
            viewHolder.tv_qrcode.setVisibility(View.GONE);
            viewHolder.txt_title.setText(key);
            // The admin check comes first, so a user for whom isAdmin and isDriver are both true
            // only gets the print button.
            if (item.equals("title1") && MainUtil.isAdmin()) {
                viewHolder.btn_print.setVisibility(View.VISIBLE);
                viewHolder.btn_print.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rxPermissions == null) rxPermissions = new RxPermissions(activity);
                        rxPermissions.request(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) throws Exception {
                                        // RxPermissions reports true here only when both Bluetooth
                                        // permissions are granted.
                                        if (aBoolean) {
                                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            // Check to see if Bluetooth is enabled, if it is't
                                            // request to turn it on
                                            if (!mBluetoothAdapter.isEnabled()) {
                                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                // The result returns to the hosting activity with
                                                // request code 2; this adapter opens no device list
                                                // in that case, so the print button has to be tapped
                                                // again once Bluetooth is on.
                                                activity.startActivityForResult(enableIntent, 2);
                                            } else {
                                                Intent mIntent = new Intent(activity, DeviceListFlatCarActivity.class);
                                                Bundle mBundle = new Bundle();
                                                // The order uuid is passed under "id" and is empty
                                                // when the map has none.
                                                mBundle.putString("id", MapUtils.getString(data, "uuid", ""));
                                                mIntent.putExtras(mBundle);
                                                activity.startActivity(mIntent);
                                            }
                                        } else {
                                            Toast.makeText(activity, "请授权手机蓝牙权限！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                });
            } else if (item.equals("title1") && MainUtil.isDriver()) {
                viewHolder.tv_qrcode.setVisibility(View.VISIBLE);
                viewHolder.tv_qrcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting the position equal to the count scrolls the hosting activity's
                        // detail list to its end.
                        ListView lv = activity.findViewById(R.id.detail_lv_info);
                        lv.setSelection(lv.getCount());
                    }
                });
            }
        } else if (item.equals("qrcode")) {
            // The payload is a small JSON object with a fixed "s" field and the order uuid as "o";
            // for example, uuid ab12 gives {"s":"cshtlbs","o":"ab12"}.
            String qrcodestr = "{\"s\":\"cshtlbs\",\"o\":\"" + MapUtils.getString(data, "uuid", "") + "\"}";
            try {
                // 600 is passed as the image size; if encoding throws WriterException, the stack
                // trace is printed and the image stays empty.
                Bitmap bitmap = MainUtil.createQRCode(qrcodestr, 600);
                viewHolder.detail_iv_qrcode.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } else if (item.equals("end_cy")) {
            viewHolder.txt_ggxtd.setVisibility(View.GONE);
            viewHolder.txt_ddtj.setVisibility(View.GONE);
            viewHolder.icon_out.setVisibility(View.GONE);
            viewHolder.phone_detail.setVisibility(View.GONE);
            viewHolder.detail_tv_item.setText("实际结单点与终点的距离");
            String info = MapUtils.getString(data, key, "");
            // The value goes through Html.fromHtml, so markup in the end_cy field renders as
            // styled text instead of raw tags.
            viewHolder.detail_tv_info.setText(Html.fromHtml(info));
        } else {
            // Read once here because the distance, end_sitename and status branches all depend on
            // it.
            String status = MapUtils.getString(data, "status", "");
            String info = "";
            viewHolder.txt_ggxtd.setVisibility(View.GONE);
            viewHolder.txt_ddtj.setVisibility(View.GONE);
            viewHolder.icon_out.setVisibility(View.GONE);
            viewHolder.phone_detail.setVisibility(View.GONE);
            viewHolder.iv_right_arrow.setVisibility(View.GONE);
            // The paths value itself is never displayed; that row shows a picture count built
            // further down.
            if (!key.equals("paths")) {
                info = MapUtils.getString(data, key, "");
            }
            if (key.equals("distance")) {
                viewHolder.detail_tv_item.setText(item);
                if (!status.equals("1")) {//运输中则不显示公里数
                    // When status is "1" the label is still set, but the value keeps whatever text
                    // the layout provides.
                    viewHolder.detail_tv_info.setText(info + "公里");
                }
            } else {
                if (key.equals("flatcar_num")) {
                    // Missing counters default to 0; for example, currday 3, curryear 120 and
                    // total 450 give "今日第3单,今年第120单,共450单" under the plate number.
                    int currday = MapUtils.getIntValue(data, "currday", 0);
                    int curryear = MapUtils.getIntValue(data, "curryear", 0);
                    int total = MapUtils.getIntValue(data, "total", 0);
                    viewHolder.txt_ddtj.setVisibility(View.VISIBLE);
                    viewHolder.txt_ddtj.setText("今日第" + currday + "单,今年第" + curryear + "单,共" + total + "单");
                } else if (key.equals("isoutword")) {
                    // Any value other than "1", including a missing one, shows the in-city text.
                    if (info.equals("1")) {
                        info = "市外";
                    } else {
                        info = "市内";
                    }
                } else if (key.equals("end_sitename")) {
                    // For a finished order (status "2") the confirmed closing site replaces the
                    // planned end site.
                    if (status.equals("2")) {
                        info = MapUtils.getString(data, "confirm_sitename", "");//最终确认结单点名称
                    }
                    boolean canControlBegin = MapUtils.getBoolean(data, "canControlBegin", false);
                    // The change-end link needs all three conditions: an admin user, an order in
                    // transit (status "1") and a true canControlBegin flag, which defaults to
                    // false when absent.
                    if (MainUtil.isAdmin() && status.equals("1") && canControlBegin) {
                        viewHolder.txt_ggxtd.setText("终点错误？");
                        viewHolder.txt_ggxtd.setVisibility(View.VISIBLE);
                        viewHolder.txt_ggxtd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent mIntent = new Intent(context, OpenPageActivity.class);
                                Bundle mBundle = new Bundle();
                                mBundle.putString("title", "选择终点");
                                // Opens a web page that selects end sites; this adapter does
                                // nothing with the chosen site.
                                mBundle.putString("url", "selector?event=endsites");
                                mBundle.putBoolean("isPushWeb", false);
                                mIntent.putExtras(mBundle);
                                context.startActivity(mIntent);
                            }
                        });
                    }
                } else if (key.equals("status")) {
                    //当前状态 0已撤销 1运输中 2已结束 9待确认
                    if (status.equals("0")) {
                        // A status code outside 0, 1, 2 and 9 is left as the raw code from the
                        // map.
                        info = "已撤销";
                    } else if (status.equals("1")) {
                        info = "运输中";
                    } else if (status.equals("2")) {
                        info = "已结束";
                    } else if (status.equals("9")) {
                        info = "待确认";
                    }
                } else if (key.equals("flat_type")) {
                    if (info.equals("0")) info = "小";
                    else if (info.equals("1")) info = "大";
                } else if (key.equals("paths")) {
                    // For example, pic_count 5 gives "共 5 张", shows the arrow and makes the whole
                    // row open the image viewer; with 0, neither the arrow nor the click is added.
                    int pic_count = MapUtils.getInteger(data, "pic_count", 0);
                    info = "共 " + pic_count + " 张";
                    if (pic_count > 0) {
                        viewHolder.iv_right_arrow.setVisibility(View.VISIBLE);

                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The image viewer page is keyed by the order uuid, read from data
                                // when the row is clicked.
                                String jumpUrl = "image_viewer?uuid=" + MapUtils.getString(data, "uuid", "");

                                Intent mIntent = new Intent(activity, OpenNoTitlePageActivity.class);
                                Bundle mBundle = new Bundle();
                                mBundle.putString("url", jumpUrl);
                                mIntent.putExtras(mBundle);
                                activity.startActivity(mIntent);
                            }
                        });
                    }
                } else if (key.equals("motorcade_name")) {
                    viewHolder.phone_detail.setVisibility(View.VISIBLE);
                    viewHolder.phone_detail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String ordernum = MapUtils.getString(data, "ordernum", "");
                            String truck_num = MapUtils.getString(data, "truck_num", "");
                            String goodstype_name = MapUtils.getString(data, "goodstype_name", "");
                            String begin_sitename = MapUtils.getString(data, "begin_sitename", "");
                            String end_sitename = MapUtils.getString(data, "end_sitename", "");
                            String begin_time = MapUtils.getString(data, "begin_time", "");
                            String end_time = MapUtils.getString(data, "end_time", "");
                            String truckuuid = MapUtils.getString(data, "truckuuid", "");
                            // Built when the row is clicked, so it reflects the map held in data
                            // at that moment, including any map set through setData.
                            String msgtext = "订单编号：" + ordernum + "、车牌号：" + truck_num + "、载货种类：" + goodstype_name + "、起点：" + begin_sitename + "、出发时间：" + begin_time + "、终点：" + end_sitename + "、到达时间：" + end_time;

                            if (rxPermissions == null) rxPermissions = new RxPermissions(activity);
                            rxPermissions.request(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
                                    .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean aBoolean) throws Exception {
                                            if (aBoolean) {
                                                if (MainUtil.isNetworkConnected(activity)) {
                                                    // The token is read from the default Realm, and the
                                                    // instance is closed straight away so it is not held
                                                    // across the asynchronous request.
                                                    Realm realm = Realm.getDefaultInstance();
                                                    String access_token = UserRealmUtil.getToken(realm);
                                                    realm.close();
                                                    Observable<BaseEntity<String>> observable = MainUtil.APIPROVIDER.queryLxdhs(MainUtil.isAdmin(), access_token, truckuuid);

                                                    observable.compose(HttpBaseSchedulers.<BaseEntity<String>>compose())
                                                            .subscribe(new BaseHttpObserver<String>() {
                                                                @Override
                                                                protected void onSuccess(BaseEntity<String> t) {
                                                                    // The reply is dropped when
                                                                    // MainUtil.isActivityFishing returns true for the
                                                                    // activity, so no SMS screen or toast is started
                                                                    // from it.
                                                                    if (!MainUtil.isActivityFishing(activity)) {
                                                                        String phones = t.getData();
                                                                        if (phones != null && !phones.equals("")) {
                                                                            // The comma-separated numbers are deduplicated
                                                                            // through a HashSet, so their order can change; for
                                                                            // example, "138,139,138" becomes two numbers joined
                                                                            // with ";".
                                                                            List<String> phonelist = Arrays.asList(phones.split(","));
                                                                            Set<String> phoneset = new HashSet<>(phonelist);
                                                                            sendSMS(StringUtils.join(phoneset, ";"), msgtext);
                                                                        } else {
                                                                            Toast.makeText(activity, "未获取到车队人员的电话！", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                }

                                                                // Overridden with an empty body, so stream
                                                                // completion does nothing here.
                                                                @Override
                                                                public void onComplete() {
                                                                }
                                                            });
                                                } else {
                                                    Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(activity, "请授权发送短信权限！", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    });
                }
                // The label comes from itemList, and the value is the one left after the
                // key-specific changes above (empty for the picture row until its count is set).
                viewHolder.detail_tv_item.setText(item);
                viewHolder.detail_tv_info.setText(info);
            }
        }
        return convertView;
    }
}

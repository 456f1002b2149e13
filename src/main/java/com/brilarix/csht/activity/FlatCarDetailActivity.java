/*
 * Shows one flat-car order on a Baidu map, with a sliding detail list over it, and lets the user
 * start, cancel, finish or re-target the order. onCreate binds the views, sets up a location
 * client for admins and calls initData. initData fetches the order map and hands it to initView,
 * which copies its fields into the status and coordinate fields, picks the buttons, draws the
 * markers and, through showMdd, either loads the GPS track or shows a status info window. Order
 * actions are sent as RxJava requests, and their replies come back through changeInfo, which
 * refreshes the list and the buttons. Most map work reads the shared data map, status and
 * zoomLever fields, so initView must have run before any action handler.
 */
package com.brilarix.csht.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.trace.api.track.TrackPoint;
import com.brilarix.csht.R;
import com.brilarix.csht.adapter.FlatCarDetailAdapter;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.entity.BroadcastModel;
import com.brilarix.csht.entity.MQTTMessage;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseGPSEntity;
import com.brilarix.csht.http.BaseGPSHttpObserver;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.location.LocationListener;
import com.brilarix.csht.location.LocationUtil;
import com.brilarix.csht.util.DensityUtil;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.UserRealmUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Most network callbacks first check MainUtil.isActivityFishing(activity) and skip all UI work
 * when it returns true, because a reply can arrive after the screen has been left.
 */
public class FlatCarDetailActivity extends BaseActivity {
    private static final String DEBUG_TAG = "FlatCarDetailActivity";
    @BindView(R.id.detail_mapview)
    TextureMapView mMapView;

    @BindView(R.id.detail_info)
    FrameLayout detail_info;
    @BindView(R.id.detail_lv_info)
    ListView detail_lv_info;
    @BindView(R.id.detail_map)
    FrameLayout detail_map;
    @BindView(R.id.btn_cancel)
    Button btn_cancel;
    @BindView(R.id.btn_commit)
    Button btn_commit;
    @BindView(R.id.btn_begin)
    Button btn_begin;
    @BindView(R.id.btn_begining)
    Button btn_begining;
    @BindView(R.id.detail_tv_shuaxin)
    TextView detail_tv_shuaxin;
    @BindView(R.id.detail_tv_time)
    TextView detail_tv_time;
    @BindView(R.id.detail_ll_map)
    LinearLayout detail_ll_map;
    @BindView(R.id.btn_changefull)
    ImageView btn_changefull;
    @BindView(R.id.btn_changenotfull)
    ImageView btn_changenotfull;
    @BindView(R.id.btn_both)
    LinearLayout btn_both;
    @BindView(R.id.btn_cancelboth)
    Button btn_cancelboth;
    @BindView(R.id.btn_commitboth)
    Button btn_commitboth;

    @BindView(R.id.layout_detail_btn)
    RelativeLayout layout_detail_btn;
    /**
     * Display height in pixels, read once in onCreate; animateOpen subtracts btnHeight and
     * blHeight from it to get the expanded top margin of the detail panel.
     */
    private int maxHeight;
    /**
     * Collapsed top margin of the detail panel, 200 dp converted by DensityUtil; it is set in
     * initView, before either panel animation can run.
     */
    private int minHeight;
    private int blHeight;
    /**
     * Height of the action-button bar in pixels: setBtn sets it to 45 dp whenever a button set
     * applies and to 0 when the whole bar is hidden.
     */
    private int btnHeight;

    /**
     * Order id from the starting or new Intent, sent with every order request.
     */
    private String id;
    private String status;
    private FlatCarDetailActivity activity;
    Unbinder unbinder;
    /**
     * Vehicle id and key from the detail reply; both go into every GPS URL.
     */
    private String vid;
    /**
     * Planned start and end of the order from the detail reply; a missing value reads as 0.
     */
    double begin_lat;
    double begin_lng;
    double end_lat;
    double end_lng;
    /**
     * The p_ coordinates get their own markers; a value of 0 or less on either axis counts as
     * absent, and end_p_* is measured against the planned end to fill end_cy.
     */
    double begin_p_lat;
    double begin_p_lng;
    double end_p_lat;
    double end_p_lng;
    /**
     * Distance driven according to the GPS history: totaldistance of the last point minus that of
     * the first, both scaled by 1000 in queryTrack.
     */
    private double gls;

    /**
     * Map controller taken from mMapView in onCreate; every overlay, info window and camera move
     * goes through it.
     */
    private BaiduMap mBaiduMap;
    private LocationClient locationClient;
    private LocationListener locationListener;
    private String vkey;
    private String time;
    private boolean issm = false;

    /**
     * Current zoom; the map status listener keeps it in step with gestures, so recentering and
     * reloads keep the user's zoom.
     */
    private float zoomLever = 12;

    private boolean isshowmdd = false;

    /**
     * Order detail map shared with the adapter; initView and changeInfo replace it, and several
     * methods add derived keys such as end_cy.
     */
    private Map<String,Object> data;

    private FlatCarDetailAdapter detailAdapter;

    /**
     * True until showMddToMap has run its first delayed recenter; a manual refresh sets it back so
     * the next load recenters again.
     */
    private boolean isinit = true;
    int tag = 0;
    /**
     * Swipe positions for addUpEvent: mPos* are set at ACTION_DOWN and mCurPos* at the latest
     * ACTION_MOVE.
     */
    float mPosX;
    float mPosY;
    float mCurPosX;
    float mCurPosY;
    /**
     * Whether the detail panel is expanded; delayed recenters use it to choose between
     * setMaxCenter and setMinCenter.
     */
    private boolean isbig = false;

    /**
     * End site chosen for the order; when the reply has no confirmed site it falls back to
     * end_siteid and end_sitename, and it is sent with the finish request.
     */
    private String confirm_end_siteid;
    private String confirm_sitename;
    private String end_siteid;
    private String end_sitename;

    EventBus eventBus;

    /**
     * Reset to 1 on refresh and increased once per point drawn in setDriverLoaction.
     */
    int count = 1;
    final Handler handler = new Handler();

    /**
     * Info-window text view, created on first use and then reused by showMddInfoWindow.
     */
    TextView tv;

    /**
     * Track polyline currently on the map; it is removed before a new one is drawn.
     */
    private Overlay overlay;

    RxPermissions rxPermissions;

    /**
     * Driver marker from setDriverLoaction; it is removed before the next location is shown.
     */
    Overlay drive;

    /**
     * Zoom chosen from the GPS history in queryTrack; the reset button returns to it.
     */
    private float dfzoomLever = 12;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only drivers keep the screen on while this screen is open.
        if(MainUtil.isDriver()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // requestWindowFeature must come before setContentView, and ButterKnife.bind after it, or
        // the bound fields stay unset.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_flatcardetail);
        unbinder = ButterKnife.bind(this);
        eventBus = EventBus.getDefault();
        // Registered here so onEvent receives BroadcastModel posts; onDestroy unregisters it.
        eventBus.register(this);

        // Used once, only to read the display height.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        activity = this;
        rxPermissions = new RxPermissions(this);

        //获取屏幕高度
        maxHeight = wm.getDefaultDisplay().getHeight();
        // The starting Intent must carry extras with "id"; onNewIntent reads it again.
        Bundle bundle = getIntent().getExtras();
        // issm stays false unless the extras set it to true; it is passed to the adapter in
        // initView and is not read again in onNewIntent.
        id = bundle.getString("id");
        if(bundle.getBoolean("issm")){
            issm = true;
        }
        // Only admins get a location client. doCommit starts it, and setBtn only shows the commit
        // buttons in its admin branch, so the client exists whenever doCommit can be reached.
        if (MainUtil.isAdmin()) {
            //admin
            locationClient = new LocationClient(getApplicationContext());
            locationClient.setLocOption(LocationUtil.getOption());

            // Each fix goes to saveCommit, which stops the client first, so one press of commit
            // produces one finish prompt.
            locationListener = new LocationListener(new LocationListener.LocationListenerCallback() {
                @Override
                public void getLatAndLng(double lat, double lng, String address) {
                    saveCommit(lat, lng);
                }

                @Override
                public void onError() {
                    Toast.makeText(activity,"获取定位信息失败，请检查设置中是否开启定位权限",Toast.LENGTH_SHORT).show();
                }
            });

            locationClient.registerLocationListener(locationListener);
        }

        mBaiduMap = mMapView.getMap();
        mMapView.showZoomControls(false);
        // Closed by the onComplete of initData's request, or at once in its no-network branch.
        showLoading("正在加载数据...");

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            // Only the final zoom of each gesture is stored; the other callbacks are required by
            // the interface.
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                zoomLever = mapStatus.zoom;
            }
        });

        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reusing this activity for another order reloads everything for the new id.
        id = intent.getExtras().getString("id");
        initData();
    }

    /**
     * Without a network connection, nothing loads: a toast is shown and the loading dialog closed.
     */
    private void initData() {
        if (MainUtil.isNetworkConnected(this)) {
            // The detail URL is built from realm and id; the reply map goes to initView unless the
            // activity is finishing.
            Observable<BaseEntity<Map<String,Object>>> observable = MainUtil.APIPROVIDER.getFlatCarOrderDetial(MainUtil.getFlatCarOrderDetailUrl(realm, id));
            observable.compose(HttpBaseSchedulers.compose())
                    .subscribe(new BaseHttpObserver<Map<String,Object>>() {
                        @Override
                        protected void onSuccess(BaseEntity<Map<String,Object>> t) {
                            if(!MainUtil.isActivityFishing(activity)){
                                initView(t.getData());
                            }
                        }

                        @Override
                        public void onComplete() {
                            dismissLoading();
                        }
                    });
        } else {
            Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
            dismissLoading();
        }
    }

    /**
     * Rebuilds the whole screen from one detail reply: fields, end_cy text, buttons, planned
     * markers with the track or status window, the list adapter, the map centre, and the actual
     * start and end markers.
     */
    private void initView(Map<String,Object> data) {
        // Removes every overlay from an earlier load so that a refresh does not duplicate markers.
        mBaiduMap.clear();

        // Panel sizes are converted here from dp to pixels; both are needed before animateOpen or
        // animateClose runs.
        minHeight = DensityUtil.dip2px(this,200);
        blHeight = DensityUtil.dip2px(this,65);

        // A null or empty reply becomes an empty map, so the reads below fall back to an empty
        // status and 0 coordinates.
        if(data == null || data.isEmpty()){
            data = new HashMap<String,Object>();
        }
        this.data = data;

        // Commons MapUtils returns the given default when a key is missing or its value cannot be
        // converted.
        status = MapUtils.getString(data,"status","");
        vid = MapUtils.getString(data,"vid","");
        vkey = MapUtils.getString(data,"vkey","");
        begin_lat = MapUtils.getDoubleValue(data,"begin_lat",0);
        begin_lng = MapUtils.getDoubleValue(data,"begin_lng",0);
        end_lat = MapUtils.getDoubleValue(data,"end_lat",0);
        end_lng = MapUtils.getDoubleValue(data,"end_lng",0);
        begin_p_lat = MapUtils.getDoubleValue(data,"begin_p_lat",0);
        begin_p_lng = MapUtils.getDoubleValue(data,"begin_p_lng",0);
        end_p_lat = MapUtils.getDoubleValue(data,"end_p_lat",0);
        end_p_lng = MapUtils.getDoubleValue(data,"end_p_lng",0);
        // end_cy is the end-deviation text shown in the list. For status 2 it is the distance from
        // the planned end to end_p: 2345.6 m gives "2.35" with the kilometre suffix, 850 m gives
        // "850.00" with the metre suffix, and exactly 1000 m still prints in metres.
        if(status.equals("2")){
            if (end_p_lat > 0 && end_p_lng > 0) {
                //计算距离
                double endjl = DistanceUtil.getDistance(new LatLng(end_lat, end_lng), new LatLng(end_p_lat, end_p_lng));
                String end_cy = "";
                if (endjl > 1000) {
                    end_cy += String.format("%.2f", endjl / 1000) + "公里";
                } else {
                    end_cy += String.format("%.2f", endjl) + "米";
                }
                data.put("end_cy", end_cy);
            } else {
                data.put("end_cy", "未能获取实际结单点");
            }
        }else if(status.equals("0")){
            data.put("end_cy", "订单已被撤销");
        }else if(status.equals("1")){
            data.put("end_cy", "订单尚未结束");
        }

        //btn
        setBtn();
        // setQdZd also calls showMdd, which reads data and status, so both must be set above this
        // line.
        setQdZd();

        // Built after end_cy is added, so the first render already includes it.
        detailAdapter = new FlatCarDetailAdapter(this, data,issm);

        //confirm_sitename,confirm_end_siteid
        confirm_end_siteid = MapUtils.getString(data,"confirm_end_siteid","");
        confirm_sitename = MapUtils.getString(data,"confirm_sitename","");
        end_siteid = MapUtils.getString(data,"end_siteid","");
        end_sitename = MapUtils.getString(data,"end_sitename","");
        // When no end site has been confirmed, the planned end site stands in, and it is also what
        // saveCommit sends.
        if(TextUtils.isEmpty(confirm_end_siteid)){
            confirm_end_siteid = end_siteid;
        }
        if(TextUtils.isEmpty(confirm_sitename)){
            confirm_sitename = end_sitename;
        }

        detail_lv_info.setAdapter(detailAdapter);
        detail_lv_info.setDivider(new ColorDrawable(getResources().getColor(R.color.detail_info_line)));
        detail_lv_info.setDividerHeight(1);

        // Centred on the planned end at the current zoomLever, so a refresh keeps the user's zoom.
        LatLng center = new LatLng(end_lat, end_lng);

        MapStatus mMapStatus = new MapStatus.Builder()
                .target(center)
                .zoom(zoomLever)
                .build();
                //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        //改变地图状态
        mBaiduMap.setMapStatus(mMapStatusUpdate);

        // Actual start and end markers are added on top of the planned ones from setQdZd.
        showPqd();

        showPzd();
    }

    /**
     * Drivers get the GPS history through queryTrack; every other user only gets the status info
     * window at the planned end.
     */
    private void showMdd() {
        if(MainUtil.isDriver()){
            isshowmdd = true;
            queryTrack();
        }else{
            showManageMdd();
        }
    }

    private void showManageMdd(){
        showMddToMap(end_lat,end_lng);
    }

    /**
     * Draws a marker rendered from the p_begin layout at begin_p; 0 or negative coordinates mean
     * there is no point, and nothing is drawn.
     */
    private void showPqd() {
        if(begin_p_lat > 0 && begin_p_lng > 0){
            List<OverlayOptions> options = new ArrayList<OverlayOptions>();
            LatLng point1 = new LatLng(begin_p_lat, begin_p_lng);
            View p_begin = getLayoutInflater().inflate(R.layout.p_begin, null);
            BitmapDescriptor bitmap1 = BitmapDescriptorFactory.fromBitmap(getViewBitmap(p_begin));
            OverlayOptions option1 = new MarkerOptions()
                    .position(point1)
                    .icon(bitmap1);
            options.add(option1);
            mBaiduMap.addOverlays(options);
        }
    }

    /**
     * Same as showPqd, for end_p with the p_end layout.
     */
    private void showPzd() {
        if(end_p_lat > 0 && end_p_lng > 0){
            List<OverlayOptions> options = new ArrayList<OverlayOptions>();
            LatLng point2 = new LatLng(end_p_lat, end_p_lng);
            View p_end = getLayoutInflater().inflate(R.layout.p_end, null);
            BitmapDescriptor bitmap2 = BitmapDescriptorFactory.fromBitmap(getViewBitmap(p_end));
            OverlayOptions option2 = new MarkerOptions()
                    .position(point2)
                    .icon(bitmap2);
            options.add(option2);
            mBaiduMap.addOverlays(options);
        }
    }

    /**
     * 将View转换成Bitmap
     * @param addViewContent
     * @return
     */
    private Bitmap getViewBitmap(View addViewContent) {
        // The inflated view has no parent, so it is measured with UNSPECIFIED specs to take its
        // natural size and is then laid out at that size; without measure and layout the drawing
        // cache would have nothing to draw.
        addViewContent.setDrawingCacheEnabled(true);
        addViewContent.measure(View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(),
                addViewContent.getMeasuredHeight());
        addViewContent.buildDrawingCache();
        Bitmap cacheBitmap = addViewContent.getDrawingCache();
        return Bitmap.createBitmap(cacheBitmap);
    }

    /**
     * Shows the vehicle's latest location. It removes the previous driver marker and requests
     * loadLocation for vid and vkey; for each returned point it draws a marker and an info window
     * with gls, updates the transport time and centres the map there.
     */
    private void setDriverLoaction(final boolean recenter) {
        if(drive != null){
            drive.remove();
        }
        // The last two URL parts are null because a location request has no time range, unlike
        // loadHistory in queryTrack.
        String loadUrl = MainUtil.getGPSUrl("loadLocation", vid, vkey, null, null);

        Observable<BaseGPSEntity<List<Map<String,Object>>>> observable = MainUtil.APIPROVIDER.getGpsService(loadUrl);
        observable.compose(HttpBaseSchedulers.compose())
                .subscribe(new BaseGPSHttpObserver<List<Map<String,Object>>>() {
                    @Override
                    protected void onSuccess(BaseGPSEntity<List<Map<String,Object>>> t) {
                        if(!MainUtil.isActivityFishing(activity)){
                            // A null or empty location list leaves the map and the texts as they
                            // were, though onComplete still closes the loading dialog.
                            List<Map<String,Object>> pointList = t.getLocs();
                            List<LatLng> points = new ArrayList<LatLng>();
                            if(pointList != null && pointList.size() > 0) {
                                for (int i = 0; i < pointList.size(); i++) {
                                    Map<String,Object> temp = pointList.get(i);
                                    String av = MapUtils.getString(temp,"av","0");
                                    double lat_g = MapUtils.getDouble(temp,"lat",new Double(0));
                                    double lng_g = MapUtils.getDouble(temp,"lng",new Double(0));
                                    double lat_xz = MapUtils.getDouble(temp,"lat_xz",new Double(0));
                                    double lng_xz = MapUtils.getDouble(temp,"lng_xz",new Double(0));
                                    double[] latlng_gg = new double[2];
                                    // The stored position plus its lat_xz/lng_xz correction is
                                    // what googleToBaiDu converts for the map.
                                    latlng_gg[0] = lat_g + lat_xz;
                                    latlng_gg[1] = lng_g + lng_xz;
                                    //转百度坐标
                                    double[] latlng_bd = googleToBaiDu(latlng_gg);

                                    LatLng latlng = new LatLng(latlng_bd[0],latlng_bd[1]);
                                    //显示司机位置
                                    BitmapDescriptor bitmap1 = BitmapDescriptorFactory
                                            .fromResource(R.mipmap.icon_me);

                                    OverlayOptions option1 = new MarkerOptions()
                                            .position(latlng).icon(bitmap1);
                                    drive = mBaiduMap.addOverlay(option1);

                                    // gls comes from the latest queryTrack result: 1500 gives
                                    // "1.50" with the kilometre suffix, and 0 gives "0.00" with
                                    // the metre suffix.
                                    String info_str = "当前已行驶\n";
                                    if (gls > 1000) {
                                        info_str += String.format("%.2f", gls / 1000) + "公里";
                                    } else {
                                        info_str += String.format("%.2f", gls) + "米";
                                    }

                                    showMddInfoWindow(info_str, latlng);

                                    //计算运输时长
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String begin_time = MapUtils.getString(data,"begin_time","");
                                    Calendar begin = Calendar.getInstance();
                                    long begin_time_long = 0;
                                    try {
                                        begin.setTime(df.parse(begin_time));
                                        begin_time_long = begin.getTimeInMillis();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // Whole minutes since begin_time. For example, 95 minutes
                                    // gives hour 1 and fen 35, and both are padded to two digits,
                                    // showing 01:35.
                                    int sjc = (int) ((Calendar.getInstance().getTimeInMillis() - begin_time_long) / 1000 / 60);
                                    int hour = sjc / 60;
                                    String hour_s = "";
                                    if (hour < 10) {
                                        hour_s = "0" + hour;
                                    } else {
                                        hour_s = String.valueOf(hour);
                                    }

                                    int fen = sjc % 60;
                                    String fen_s = "";
                                    if (fen < 10) {
                                        fen_s = "0" + fen;
                                    } else {
                                        fen_s = String.valueOf(fen);
                                    }

                                    detail_tv_time.setText("运输时长 " + hour_s + ":" + fen_s);

                                    // Animates to the point at zoomLever; the optional offset
                                    // below runs a second later, after this move has had time to
                                    // finish.
                                    setDfCenter(latlng_bd[0], latlng_bd[1]);
                                    // Only after the first load, and only when the caller asks,
                                    // the view is re-offset for the panel state. The background
                                    // thread waits one second, and the map calls go back to the UI
                                    // thread through runOnUiThread.
                                    if (!isinit && recenter) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (isbig) {
                                                            setMaxCenter();
                                                        } else {
                                                            setMinCenter();
                                                        }
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                    // Counts points handled since the last refresh.
                                    count++;
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                    }
                });
    }

    /**
     * Anchors every status info window at the planned end (end_lat, end_lng) and fills the time
     * line for in-transit and completed orders.
     */
    private void showMddToMap(double lat,double lng){
        LatLng latlng = new LatLng(lat, lng);
        LatLng center = new LatLng(end_lat, end_lng);
        String info_str = "";

        String jl = MapUtils.getString(data, "distance", "0");
        // Status 1 shows the time elapsed since begin_time as hh:mm, computed the same way as in
        // setDriverLoaction; a begin_time that cannot be parsed leaves begin_time_long at 0.
        if (status.equals("1")) {
            info_str = "正在运输中";
            showMddInfoWindow(info_str, center);

            //计算运输时长
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String begin_time = MapUtils.getString(data, "begin_time", "");
            Calendar begin = Calendar.getInstance();
            long begin_time_long = 0;
            try {
                begin.setTime(df.parse(begin_time));
                begin_time_long = begin.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            int sjc = (int) ((Calendar.getInstance().getTimeInMillis() - begin_time_long) / 1000 / 60);
            int hour = sjc / 60;
            String hour_s = "";
            if (hour < 10) {
                hour_s = "0" + hour;
            } else {
                hour_s = String.valueOf(hour);
            }

            int fen = sjc % 60;
            String fen_s = "";
            if (fen < 10) {
                fen_s = "0" + fen;
            } else {
                fen_s = String.valueOf(fen);
            }

            detail_tv_time.setText("运输时长 " + hour_s + ":" + fen_s);
        } else if (status.equals("9")) {
            info_str = "尚未开始运输";
            showMddInfoWindow(info_str, center);
        } else if (status.equals("2")) {
            String time = "";
            // For status 2 the arrival time is characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss"
            // end_time, its HH:mm part, so a non-empty end_time must be at least 16 characters
            // long.
            String end_time = MapUtils.getString(data, "end_time", "");
            if (TextUtils.isEmpty(end_time)) {
                time = "";
            } else {
                time = "已于 " + end_time.substring(11, 16) + " 到达";
            }

            info_str = "已完成运输";
            showMddInfoWindow(info_str, center);

            if (!TextUtils.isEmpty(time)) {
                detail_tv_time.setText(time);
            }
        } else if (status.equals("0")) {
            info_str = "运输已撤销";
            showMddInfoWindow(info_str, center);
        }
        // The time line is only visible for status 1 or 2; for any other status it collapses.
        if (status.equals("1") || status.equals("2")) {
            detail_tv_time.setVisibility(View.VISIBLE);
        } else {
            detail_tv_time.setVisibility(View.GONE);
        }
        // Only the first call after a load recenters: isinit is cleared, and after a one-second
        // pause off the UI thread, setMaxCenter or setMinCenter runs back on the UI thread,
        // following the setMapStatus from initView.
        if (isinit) {
            isinit = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isbig) {
                                setMaxCenter();
                            } else {
                                setMinCenter();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Hides the current info window before showing the new one, so only one is open; the shared
     * text view is shown with a vertical offset of -100 from the anchor.
     */
    private void showMddInfoWindow(String jlmdd,LatLng center){
        mBaiduMap.hideInfoWindow();
        // Built once, with the application context, and only its text changes on later calls.
        if (tv == null) {
            tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.round_maptip);
            tv.setMinLines(2);
            tv.setWidth(250);
            tv.setHeight(130);
            tv.setTextSize(15);
            tv.getPaint().setFakeBoldText(true);
            tv.setTextColor(getResources().getColor(R.color.textColorPrimary));
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(false);
        }
        tv.setText(jlmdd);
        InfoWindow mInfoWindow = new InfoWindow(tv, center, -100);

        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    /**
     * Draws the planned start and end markers from icon resources, then passes on to showMdd for
     * the track or the status window.
     */
    private void setQdZd() {
        List<OverlayOptions> options = new ArrayList<OverlayOptions>();
        LatLng point1 = new LatLng(begin_lat, begin_lng);
        LatLng point2 = new LatLng(end_lat, end_lng);
        BitmapDescriptor bitmap1 = BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_begin);
        BitmapDescriptor bitmap2 = BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_end);
        OverlayOptions option1 = new MarkerOptions()
                .position(point1).icon(bitmap1);
        OverlayOptions option2 = new MarkerOptions()
                .position(point2).icon(bitmap2);
        options.add(option1);
        options.add(option2);
        mBaiduMap.addOverlays(options);

        showMdd();
    }

    /**
     * Maps a distance in metres to a zoom level: the first threshold above the distance, at index
     * i, gives 21 - i. For example, 3000 m first falls under 5000 (i = 6) and gives 15; under 50 m
     * gives 21; 1000000 m gives 6. Distances of 2000000 m or more match no threshold and keep 12,
     * so results stay between 6 and 21.
     */
    private float getZoom(double distance){
        float zoomLevel = 12;
        double distances[] = new double[]{50,100,200,500,1000,2000,5000,10000,20000,25000,50000,100000,200000,500000,1000000,2000000};
        for(int i=0;i<distances.length;i++){
            if(distances[i] - distance>0){
                zoomLevel = 18-i+3 ;
                break;
            }
        }

        return zoomLevel;
    }

    /**
     * Moves the map so its current target shows above the screen centre: the centre's screen y is
     * pushed down by getPy of itself, and that point becomes the new centre. A centre at y 800
     * becomes y 1160, which leaves the old target 360 pixels above the middle.
     */
    private void setMinCenter() {
        // Also runs 1 s after a map move, when the screen may have been left meanwhile
        if (MainUtil.isActivityFishing(activity)) {
            return;
        }
        LatLng mCenterLatLng = mBaiduMap.getMapStatus().target;
        Point p = mBaiduMap.getProjection().toScreenLocation(mCenterLatLng);
        int xc = p.x;
        int yc = p.y+getPy(p.y);
        LatLng cp = mBaiduMap.getProjection().fromScreenLocation(new Point(xc,yc));
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(cp);
        //改变地图状态
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }

    /**
     * Mirror of setMinCenter: y 800 becomes y 440, so the old target shows 360 pixels below the
     * middle.
     */
    private void setMaxCenter() {
        // Also runs 1 s after a map move, when the screen may have been left meanwhile
        if (MainUtil.isActivityFishing(activity)) {
            return;
        }
        LatLng mCenterLatLng = mBaiduMap.getMapStatus().target;
        Point p = mBaiduMap.getProjection().toScreenLocation(mCenterLatLng);
        int xc = p.x;
        int yc = p.y-getPy(p.y);
        LatLng cp = mBaiduMap.getProjection().fromScreenLocation(new Point(xc,yc));
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(cp);
        //改变地图状态
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }

    /**
     * 45% of y, truncated to an int: 800 gives 360 and 5 gives 2.
     */
    private int getPy(int y) {
        return (int) (y*0.45);
    }


    /**
     * Tracks a vertical swipe on the detail panel: DOWN and MOVE store positions, and UP sorts a
     * change of more than 25 pixels into down or up.
     */
    private void addUpEvent() {
        detail_info.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mPosX = event.getX();
                        mPosY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A downward swipe has a positive Y change; a change of 25 pixels or less
                        // counts as neither direction.
                        if ((mCurPosY - mPosY > 0)
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑动
                        } else if ((mCurPosY - mPosY < 0)
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                        }
                        break;
                    }
                }
                // Consuming DOWN is what keeps MOVE and UP events arriving at this listener.
                return true;
            }

        });
    }

    /**
     * Loads the vehicle's GPS history for the order's time span, draws the driving part as a
     * polyline, stores the distance driven in gls, sets the zoom and, for admins, shows the status
     * window.
     */
    private void queryTrack() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long startTime = 0;
        long endTime = 0;
        String begin_time = MapUtils.getString(this.data,"begin_time","");
        String end_time = MapUtils.getString(this.data,"end_time","");

        Calendar begin = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // An empty begin_time or end_time stands for the current time; a time that fails to parse
        // leaves that bound at 0.
        if(begin_time == null || begin_time.equals("")){
            startTime = begin.getTimeInMillis();
        }else {
            try {
                begin.setTime(df.parse(begin_time));
                startTime = begin.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if(end_time == null || end_time.equals("")){
            endTime = end.getTimeInMillis();
        }else{
            try {
                end.setTime(df.parse(end_time));
                endTime = end.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Both bounds go into the URL as epoch milliseconds in decimal.
        String hisUrl = MainUtil.getGPSUrl("loadHistory", vid, vkey, String.valueOf(startTime), String.valueOf(endTime));

        Observable<BaseGPSEntity<List<Map<String,Object>>>> observable = MainUtil.APIPROVIDER.getGpsService(hisUrl);

        observable.compose(HttpBaseSchedulers.compose())
                .subscribe(new BaseGPSHttpObserver<List<Map<String,Object>>>() {
                    @Override
                    protected void onSuccess(BaseGPSEntity<List<Map<String,Object>>> t) {
                        if(!MainUtil.isActivityFishing(activity)){
                            List<Map<String,Object>> pointList = t.getHistory();
                            List<LatLng> points = new ArrayList<LatLng>();
                            if(pointList != null && pointList.size() > 0) {
                                // b_dis and e_dis take totaldistance from the first and last
                                // points; e_lat and e_lng keep the last point's converted
                                // position.
                                double b_dis = 0;
                                double e_dis = 0;
                                double e_lat = 0;
                                double e_lng = 0;
                                for (int i = 0; i < pointList.size(); i++) {
                                    Map<String,Object> temp = pointList.get(i);
                                    String av = MapUtils.getString(temp,"av","0");
                                    double lat_g = MapUtils.getDouble(temp,"lat",new Double(0));
                                    double lng_g = MapUtils.getDouble(temp,"lng",new Double(0));
                                    double lat_xz = MapUtils.getDouble(temp,"lat_xz",new Double(0));
                                    double lng_xz = MapUtils.getDouble(temp,"lng_xz",new Double(0));
                                    double[] latlng_gg = new double[2];
                                    latlng_gg[0] = lat_g + lat_xz;
                                    latlng_gg[1] = lng_g + lng_xz;
                                    //转百度地图
                                    double[] latlng_bd = googleToBaiDu(latlng_gg);
                                    // Scaled by 1000 so that gls matches the metre thresholds of
                                    // getZoom and the metre/kilometre formatting.
                                    if (i == 0) {
                                        //记录起始点公里数
                                        b_dis = MapUtils.getDouble(temp,"totaldistance",new Double(0)) * 1000;
                                    }

                                    if (i == pointList.size() - 1) {
                                        e_dis = MapUtils.getDouble(temp,"totaldistance",new Double(0)) * 1000;
                                        e_lat = latlng_bd[0];
                                        e_lng = latlng_bd[1];
                                    }
                                    // Only points whose av is "1" join the polyline, while the
                                    // distance still comes from the first and last points whatever
                                    // their av.
                                    if (av.equals("1")) {
                                        //有速度为行驶
                                        LatLng latlng = new LatLng(latlng_bd[0],latlng_bd[1]);
                                        points.add(latlng);
                                    }
                                }
                                //行驶公里
                                gls = e_dis - b_dis;
                                //计算轨迹地图层级
                                zoomLever = getZoom(gls);
                                // Status 1 zooms to 15. Other statuses zoom from the straight-line
                                // distance between the planned start and end, so 3 km, for
                                // example, gives 15 through getZoom.
                                if (status.equals("1")) {
                                    zoomLever = 15;
                                } else {
                                    //计算距离
                                    double bandejl = DistanceUtil.getDistance(new LatLng(end_lat, end_lng), new LatLng(begin_lat, begin_lng));
                                    zoomLever = getZoom(bandejl);
                                }
                                // Kept for setZoomLeverReset, since zoomLever itself follows
                                // gestures and the zoom buttons.
                                dfzoomLever = zoomLever;
                                setZoomLever(zoomLever);
                                // For admins the status window is shown here too, once the history
                                // has loaded.
                                if(MainUtil.isAdmin()){
                                    showMddToMap(e_lat,e_lng);
                                }
                                // A polyline needs at least two points; with fewer, any earlier
                                // track line stays on the map.
                                if (points.size() >= 2) {
                                    if (overlay != null) {
                                        overlay.remove();
                                    }
                                    // Width 10 pixels, in opaque ARGB green.
                                    OverlayOptions ooPolyline = new PolylineOptions().width(10)
                                            .color(0xFF4CD964).points(points);
                                    overlay = mBaiduMap.addOverlay(ooPolyline);
                                }
                            }
                        }

                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                    }
                });
    }


    /**
     * Draws trace SDK points as a 15-pixel green polyline after converting each point to the map's
     * LatLng; a null or empty list draws nothing, and earlier lines are not removed.
     */
    private void showTrace(List<TrackPoint> points) {
        if(points != null && points.size()>0){
            List<LatLng> pots = new ArrayList<LatLng>();
            for (TrackPoint point : points) {
                com.baidu.trace.model.LatLng p = point.getLocation();
                pots.add(new LatLng(p.getLatitude(), p.getLongitude()));
            }

            OverlayOptions ooPolyline = new PolylineOptions().width(15)
                    .color(0xFF4CD964).points(pots);
            mBaiduMap.addOverlay(ooPolyline);
        }
    }

    /**
     * Values outside 5 to 21 are ignored, and the map stays as it is.
     */
    private void setZoomLever(float zoomLever){
        if(zoomLever<5 || zoomLever>21){
            return ;
        }
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.zoomTo(zoomLever);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }

    /**
     * Zooms in one step, clamped at 21; zoomLever itself changes, so repeated presses build on
     * each other.
     */
    private void setZoomLeverBig() {
        zoomLever = zoomLever + 1;
        if (zoomLever > 21) {
            zoomLever = 21;
        }
        setZoomLever(zoomLever);
    }

    /**
     * Zooms out one step, clamped at 5.
     */
    private void setZoomLeverSmall() {
        zoomLever = zoomLever - 1;
        if (zoomLever < 5) {
            zoomLever = 5;
        }
        setZoomLever(zoomLever);
    }

    /**
     * Returns to the zoom chosen in queryTrack and to the planned end point. For statuses other
     * than 1, the panel offset is applied again a second later, unless the first-load recenter has
     * not run yet.
     */
    private void setZoomLeverReset() {
        zoomLever = dfzoomLever;
        if(status.equals("1")){
            setDfCenter(end_lat,end_lng);
        }
        else{
            if(status.equals("2")){
                setDfCenter(end_lat,end_lng);
            }else{
                setDfCenter(end_lat,end_lng);
            }
            if(!isinit) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isbig) {
                                    setMaxCenter();
                                } else {
                                    setMinCenter();
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Animates to the point at the field zoomLever, so callers must set zoomLever first.
     */
    private void setDfCenter(double lat,double lng){
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(new LatLng(lat,lng), zoomLever);
        //改变地图状态
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }

    /**
     * Hides every button first, so each call, including those after a status change, starts from a
     * clean state; then it shows the set for the user's role and the order status.
     */
    private void setBtn(){
        btn_cancel.setVisibility(View.GONE);
        btn_commit.setVisibility(View.GONE);
        btn_begining.setVisibility(View.GONE);
        btn_begin.setVisibility(View.GONE);
        btn_both.setVisibility(View.GONE);
        //1:运输中，0:已撤销，9:未开始，2:已完成
        boolean canControlEnd = MapUtils.getBoolean(data,"canControlEnd",false);
        boolean canControlBegin = MapUtils.getBoolean(data,"canControlBegin",false);

        // Admin with status 1: both flags show the combined cancel/commit bar, canControlEnd alone
        // shows commit, canControlBegin alone shows cancel, and neither shows btn_begining.
        if(MainUtil.isAdmin()) {
            //admin
            if(status.equals("1")) {
                btnHeight = DensityUtil.dip2px(this,45);
                if(canControlBegin&&canControlEnd){
                    btn_both.setVisibility(View.VISIBLE);
                }else if(canControlEnd){
                    btn_commit.setVisibility(View.VISIBLE);
                }else if(canControlBegin){
                    btn_cancel.setVisibility(View.VISIBLE);
                    btn_begining.setVisibility(View.GONE);
                    btn_commit.setVisibility(View.GONE);
                }
                else{
                    btn_commit.setVisibility(View.GONE);
                    btn_cancel.setVisibility(View.GONE);
                    btn_begining.setVisibility(View.VISIBLE);
                }
            }
            else if(status.equals("9")){
                // Admins get no button for a not-started order, though the bar keeps its 45 dp
                // height.
                btnHeight = DensityUtil.dip2px(this,45);
                btn_commit.setVisibility(View.GONE);
                btn_begining.setVisibility(View.GONE);
                btn_begin.setVisibility(View.GONE);
            }
            else{
                // For cancelled, finished or unknown statuses the bar is hidden and btnHeight is
                // 0, so animateOpen uses the full height minus blHeight.
                btnHeight = 0;
                layout_detail_btn.setVisibility(View.GONE);
            }
        }
        else{
            // Other users start a status-9 order with btn_begin and see btn_begining while it is
            // in transit.
            if(status.equals("9")){
                btnHeight = DensityUtil.dip2px(this,45);
                btn_cancel.setVisibility(View.GONE);
                btn_commit.setVisibility(View.GONE);
                btn_begining.setVisibility(View.GONE);
                btn_begin.setVisibility(View.VISIBLE);
            }
            else if(status.equals("1")){
                btnHeight = DensityUtil.dip2px(this,45);
                btn_cancel.setVisibility(View.GONE);
                btn_commit.setVisibility(View.GONE);
                btn_begin.setVisibility(View.GONE);
                btn_begining.setVisibility(View.VISIBLE);
            }
            else{
                btnHeight = 0;
                layout_detail_btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds btnHeight to the map container's bottom margin on top of the margin it already has, so
     * each call grows it again.
     */
    private void setDetail_ll_map() {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) detail_ll_map.getLayoutParams();
        int l = p.leftMargin;
        int r = p.rightMargin;
        int t = p.topMargin;
        int b = p.bottomMargin;
        p.setMargins(l, t, r, b+btnHeight);
        detail_ll_map.requestLayout();
    }

    /**
     * Sets the map frame's bottom margin to exactly btnHeight and keeps its other margins.
     */
    private void reSetBtn() {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) detail_map.getLayoutParams();
        int l = p.leftMargin;
        int r = p.rightMargin;
        int t = p.topMargin;
        p.setMargins(l, t, r, btnHeight);
        detail_map.requestLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        eventBus.unregister(this);
        // 关闭定位功能
        if (locationListener != null) {
            // locationListener is only set for admins, together with locationClient, so the client
            // exists here.
            locationClient.unRegisterLocationListener(locationListener);
            locationListener = null;
        }

        if (locationClient != null && locationClient.isStarted()) {
            // 关闭定位SDK
            locationClient.stop();
        }

        // The map view gets onDestroy, onResume and onPause passed on from the activity lifecycle.
        if(mMapView != null)
        mMapView.onDestroy();
        // Last, since it clears the bound views, mMapView among them
        unbinder.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mMapView != null)
        mMapView.onResume();

        // After the first load, coming back to the screen refreshes the track or status window;
        // before it, initData's own load does this.
        if(!isinit){
            showMdd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mMapView != null)
        mMapView.onPause();
    }


    @OnClick(R.id.btn_changefull)
    void changeFull() {
        // Expands the panel; animateOpen swaps the toggle buttons when the animation ends.
        animateOpen(detail_info);
    }

    @OnClick(R.id.btn_changenotfull)
    void changenoFull() {
        animateClose(detail_info);
    }

    @OnClick(R.id.detail_tv_shuaxin)
    void shuaxinMdd() {
        if (MainUtil.isNetworkConnected(this)) {
            // count and isinit are reset so that the reload recenters like the first load; without
            // a network connection nothing is reset.
            count = 1;
            isinit = true;
            initData();
        } else {
            Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ObjectAnimator drives the "top" property through ViewWrapper.setTop, moving the panel's top
     * margin to maxHeight - btnHeight - blHeight over 300 ms. For example, 1920 - 135 - 195 gives
     * 1590 pixels.
     */
    private void animateOpen(View view) {
        ViewWrapper viewWrapper = new ViewWrapper(view);
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(viewWrapper, "top", maxHeight-btnHeight-blHeight);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                btn_changefull.setVisibility(View.GONE);
                btn_changenotfull.setVisibility(View.VISIBLE);
                // The map is re-offset only once the panel has reached its end position.
                setMaxCenter();
                isbig = true;
            }
        });
        objectAnimator.setDuration(300).start();
    }

    /**
     * Collapses the panel back to minHeight over 300 ms; the buttons and the map offset change
     * when it ends.
     */
    private void animateClose(View view) {
        ViewWrapper viewWrapper = new ViewWrapper(view);
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(viewWrapper, "top", minHeight);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                btn_changefull.setVisibility(View.VISIBLE);
                btn_changenotfull.setVisibility(View.GONE);
                setMinCenter();
                isbig = false;
            }
        });
        objectAnimator.setDuration(300).start();
    }


    @OnClick(R.id.btn_cancel)
    void doOrderCancel() {
        doCancel();
    }

    @OnClick(R.id.btn_cancelboth)
    void doOrderCancelBoth() {
        doCancel();
    }

    /**
     * Asks for confirmation through showAppConfirm, then sends the cancel request with the admin
     * flag, token and order id; the Boolean reply goes to changeInfo(boolean).
     */
    private void doCancel() {
        showAppConfirm("是否确定要撤销该订单？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (MainUtil.isNetworkConnected(activity)) {
                    showLoading("正在撤销...");
                    // Without a network connection the request is not sent and only a toast is
                    // shown.
                    Observable<BaseEntity<Boolean>> observable = MainUtil.APIPROVIDER.cancelFlatcarOrder(MainUtil.isAdmin(),UserRealmUtil.getToken(realm),id);
                    observable.compose(HttpBaseSchedulers.compose())
                            .subscribe(new BaseHttpObserver<Boolean>() {
                                @Override
                                protected void onSuccess(BaseEntity<Boolean> t) {
                                    if(!MainUtil.isActivityFishing(activity)){
                                        changeInfo(t.getData());
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    dismissLoading();
                                }
                            });
                } else {
                    Toast.makeText(activity, "网络连接失败", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    @OnClick(R.id.btn_commit)
    void doOrderCommit() {
        doCommit();
    }

    @OnClick(R.id.btn_commitboth)
    void doOrderCommitBoth() {
        doCommit();
    }

    /**
     * Starting the client only asks for a fix. The finish request is sent from saveCommit once the
     * listener reports a position; if the fix fails, the listener's onError shows a toast instead.
     */
    private void doCommit() {
        //进行定位操作
        if (MainUtil.isNetworkConnected(activity)) {
            locationClient.start();
        } else {
            Toast.makeText(activity, "网络连接失败", Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.btn_begin)
    void doComfirmOrder() {
        // After confirmation the start request is sent, and the reply, the updated order map, goes
        // to changeInfo(Map).
        showAppConfirm("是否确定要开始运输？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                showLoading("正在处理...");
                Observable<BaseEntity<Map<String,Object>>> observable = MainUtil.APIPROVIDER.confirmFlatcarOrder(MainUtil.isAdmin(),UserRealmUtil.getToken(realm),id);
                observable.compose(HttpBaseSchedulers.compose())
                        .subscribe(new BaseHttpObserver<Map<String,Object>>() {
                            @Override
                            protected void onSuccess(BaseEntity<Map<String,Object>> t) {
                                if(!MainUtil.isActivityFishing(activity)){
                                    changeInfo(t.getData());
                                }
                            }

                            @Override
                            public void onComplete() {
                                dismissLoading();
                            }
                        });
            }
        });
    }


    @OnClick(R.id.detail_close)
    void closeAcitity() {
        finish();
    }

    @OnClick(R.id.detail_big)
    void setMapBig() {
        setZoomLeverBig();
    }

    @OnClick(R.id.detail_small)
    void setMapSmall() {
        setZoomLeverSmall();
    }

    @OnClick(R.id.detail_reset)
    void setMapReset() {
        setZoomLeverReset();
    }

    /**
     * Exposes the wrapped view's top margin as an int property named "top", so that ObjectAnimator
     * can read and write it by reflection; the view's layout params must be MarginLayoutParams.
     */
    public class ViewWrapper {
        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public int getTop() {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            return p.topMargin;
        }

        /**
         * Only the top margin changes; requestLayout makes each animation frame take effect.
         */
        public void setTop(int top) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int l = p.leftMargin;
            int r = p.rightMargin;
            int b = p.bottomMargin;
            p.setMargins(l, top, r, b);
            view.requestLayout();
        }


    }

    /**
     * Handles the cancel reply. True marks the order as status 0 locally, refreshes the list and
     * rebuilds the buttons, which hides the bar; false only shows a failure toast.
     */
    private void changeInfo(boolean flag) {
        if(flag) {
            Toast.makeText(this, "订单撤销成功", Toast.LENGTH_SHORT).show();
            data.put("status","0");
            status = "0";
            detailAdapter.setData(data);
            detailAdapter.notifyDataSetChanged();
            setBtn();
        }
        else{
            Toast.makeText(this, "订单撤销失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the start and finish replies: an empty map counts as failure. Otherwise the reply
     * replaces data, and the status, end coordinates and end_cy are derived again as in initView;
     * the begin coordinates keep their earlier values.
     */
    private void changeInfo(Map<String,Object> data) {
        if(data==null || data.isEmpty()){
            Toast.makeText(this, "订单处理失败", Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this, "订单处理成功", Toast.LENGTH_SHORT).show();
            this.data = data;

            status = MapUtils.getString(data, "status", "");
            end_lat = MapUtils.getDoubleValue(data, "end_lat", 0);
            end_lng = MapUtils.getDoubleValue(data, "end_lng", 0);
            end_p_lat = MapUtils.getDoubleValue(data,"end_p_lat",0);
            end_p_lng = MapUtils.getDoubleValue(data,"end_p_lng",0);
            if(status.equals("2")){
                if (end_p_lat > 0 && end_p_lng > 0) {
                    //计算距离
                    double endjl = DistanceUtil.getDistance(new LatLng(end_lat, end_lng), new LatLng(end_p_lat, end_p_lng));
                    String end_cy = "";
                    if (endjl > 1000) {
                        end_cy += String.format("%.2f", endjl / 1000) + "公里";
                    } else {
                        end_cy += String.format("%.2f", endjl) + "米";
                    }
                    data.put("end_cy", end_cy);
                } else {
                    data.put("end_cy", "未能获取实际结单点");
                }
            }else if(status.equals("0")){
                data.put("end_cy", "订单已被撤销");
            }else if(status.equals("1")){
                data.put("end_cy", "订单尚未结束");
            }

            // The new map goes to the adapter before the buttons are rebuilt.
            changeData();

            //btn
            setBtn();

            // When the order has just entered transit, an MQTTMessage with empty text is posted on
            // the default EventBus, and the track or status window is loaded.
            if (status.equals("1")) {
                MQTTMessage msg = new MQTTMessage();
                msg.setMessage("");
                EventBus.getDefault().post(msg);
                showMdd();
            }
        }
    }

    /**
     * Receives a site choice as JSON with "id" and "name", records it in data as the order's end
     * site, and sends it with the order uuid; a true reply reloads the order through initData. A
     * JSON error ends the handler before any request is sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BroadcastModel event) {
        String data = event.getData();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                confirm_end_siteid = jsonObject.getString("id");
                confirm_sitename = jsonObject.getString("name");
                // The order uuid comes from the last detail reply, not from the Intent id.
                String orderuuid = MapUtils.getString(this.data, "uuid", "");
                this.data.put("confirm_sitename", confirm_sitename);
                this.data.put("end_siteid", confirm_end_siteid);
                this.data.put("end_sitename", confirm_sitename);
                    Observable<BaseEntity<Boolean>> observable = MainUtil.APIPROVIDER.editFlatcarOrder(MainUtil.isAdmin(), UserRealmUtil.getToken(realm), orderuuid, confirm_end_siteid);
                    observable.compose(HttpBaseSchedulers.compose())
                            .subscribe(new BaseHttpObserver<Boolean>() {
                                @Override
                                protected void onSuccess(BaseEntity<Boolean> t) {
                                    boolean res = t.getData();
                                    if(res){
                                        Toast.makeText(activity, "终点修改成功", Toast.LENGTH_SHORT).show();
                                        initData();
                                    }else{
                                        Toast.makeText(activity, "终点修改失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    dismissLoading();
                                }
                            });
            } catch (Exception e) {
            }
        }
    }

    /**
     * setIschange(true) is set on the adapter only on this path, after an order action.
     */
    private void changeData() {
        detailAdapter.setData(data);
        detailAdapter.setIschange(true);
        detailAdapter.notifyDataSetChanged();
    }

    /**
     * Stops the client first, so one press gives one fix. The distance from the planned end is
     * formatted like end_cy (420 m gives "420.00" with the metre suffix), saved in data and shown
     * in the confirmation prompt.
     */
    private void saveCommit(double lat, double lng) {
        locationClient.stop();

        double endjl = DistanceUtil.getDistance(new LatLng(end_lat, end_lng), new LatLng(lat, lng));
        String info_str = "";
        if (endjl > 1000) {
            info_str += String.format("%.2f", endjl / 1000) + "公里";
        } else {
            info_str += String.format("%.2f", endjl) + "米";
        }
        if (StringUtils.isEmpty(info_str)) {
            Toast.makeText(activity, "未能获取到定位信息，请检查定位权限是否开启", Toast.LENGTH_LONG).show();
        } else {
            // end_cy is updated before confirmation, so it holds the new distance even if the user
            // declines.
            data.put("end_cy",info_str);
            showAppConfirm("距离卸土点" + info_str + "，是否确定要结束该订单?", new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    if (MainUtil.isNetworkConnected(activity)) {
                        showLoading("正在结束订单...");
                        // Sends the fix as decimal strings, together with confirm_end_siteid; the
                        // reply goes to changeInfo(Map).
                        Observable<BaseEntity<Map<String,Object>>> observable = MainUtil.APIPROVIDER.finishFlatcarOrder(MainUtil.isAdmin(),
                                UserRealmUtil.getToken(realm), id, String.valueOf(lat), String.valueOf(lng),confirm_end_siteid);
                        observable.compose(HttpBaseSchedulers.compose())
                                .subscribe(new BaseHttpObserver<Map<String,Object>>() {
                                    @Override
                                    protected void onSuccess(BaseEntity<Map<String,Object>> t) {
                                        if(!MainUtil.isActivityFishing(activity)){
                                            changeInfo(t.getData());
                                        }
                                    }

                                    @Override
                                    public void onComplete() {
                                        dismissLoading();
                                    }
                                });
                    } else {
                        Toast.makeText(activity, "网络连接失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }


    /**
     * Fixed offsets added to the result in googleToBaiDu.
     */
    private static double baidu_lat = 0.006;
    private static double baidu_lng = 0.0065;
    /**
     * Scale factor for the sine and cosine terms in googleToBaiDu.
     */
    private static double x_pi = 3.14159265358979324 * 3000.0 / 180.0;

    /**
     * Takes [lat, lng] and returns [lat, lng]. Longitude is x and latitude is y; they are turned
     * into a radius z and an angle theta, each nudged by a small sine or cosine term of one
     * coordinate, then converted back, and the fixed offsets are added.
     */
    private static double[] googleToBaiDu(double[] locs){
        double res[] = new double[2];
        double x = locs[1],y= locs[0];

        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin((y) * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        res[1] = z * Math.cos(theta) + baidu_lng;
        res[0] = z * Math.sin(theta) + baidu_lat;
        return res;
    }
}

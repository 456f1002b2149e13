/*
 * Shows one order beside a Baidu map. initData fetches the order map by id, and initView stores it
 * in data, copies its status and coordinates into fields, picks the action buttons and draws
 * start, end and extra point markers. It then asks a GPS service for the track and the latest
 * position, drawing a polyline, a position marker, an info window and a time label; for status "1"
 * a 60 s handler loop repeats this. The cancel, begin and finish buttons send requests whose
 * replies go through changeInfo, which rewrites data and status and refreshes the list and
 * buttons. A BroadcastModel event changes the end site and reloads the order, and the info panel
 * slides between two heights, re-offsetting the map centre when it stops.
 */
package com.brilarix.csht.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import com.brilarix.csht.adapter.DetailAdapter;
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
import com.brilarix.csht.util.L;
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
 * Keeps the loaded order and its derived values in fields read by network callbacks, timer runs
 * and click handlers on the main thread, so any method that replaces data or status changes what
 * later callbacks draw.
 */
public class DetailActivity extends BaseActivity {

    Unbinder unbinder;
    @BindView(R.id.btn_changefull)
    ImageView btn_changefull;
    @BindView(R.id.btn_changenotfull)
    ImageView btn_changenotfull;
    @BindView(R.id.detail_info)
    FrameLayout detail_info;
    @BindView(R.id.detail_lv_info)
    ListView detail_lv_info;
    @BindView(R.id.detail_ll_map)
    LinearLayout detail_ll_map;
    @BindView(R.id.btn_commit)
    Button btn_commit;
    @BindView(R.id.btn_begining)
    Button btn_begining;
    @BindView(R.id.btn_begin)
    Button btn_begin;
    @BindView(R.id.btn_cancel)
    Button btn_cancel;
    @BindView(R.id.layout_detail_btn)
    RelativeLayout layout_detail_btn;
    @BindView(R.id.detail_mapview)
    TextureMapView mMapView;
    @BindView(R.id.detail_tv_time)
    TextView detail_tv_time;
    @BindView(R.id.detail_tv_shuaxin)
    TextView detail_tv_shuaxin;
    @BindView(R.id.detail_map)
    FrameLayout detail_map;
    EventBus eventBus;
    RxPermissions rxPermissions;
    /**
     * Order id read from the launching intent's extras. onNewIntent replaces it, and every order
     * request sends it, including load, cancel, begin and finish.
     */
    private String id;
    /**
     * Set once in onCreate from the "issm" extra, which defaults to false, and passed to each new
     * DetailAdapter. onNewIntent leaves it unchanged.
     */
    private boolean issm=false;
    /**
     * Status string from the order map. The values "0", "1", "2" and "9" select the timer, the map
     * centre, the info window text and the buttons. A missing key gives "", which falls through to
     * the default branches.
     */
    private String status;
    private String time;
    private BaiduMap mBaiduMap;
    /**
     * Zoom currently in use. onMapStatusChangeFinish keeps it in step with the map, queryTrack
     * sets it from distances, and the zoom buttons step it within 5 to 21.
     */
    private float zoomLever=12;
    /**
     * Zoom picked by the last track reply. setZoomLeverReset copies it back into zoomLever.
     */
    private float dfzoomLever=12;
    private boolean isshowmdd=false;
    /**
     * True until showMddToMap first runs. While it is true, that first run loads the driver
     * position with recenter false and schedules the one-off offset, and onResume skips the track
     * reload. shuaxinMdd sets it back to true.
     */
    private boolean isinit=true;
    /**
     * Marker added by the last point in the last setDriverLoaction reply. The next call removes it
     * before requesting again.
     */
    Overlay drive;
    /**
     * Sent with every URL built by MainUtil.getGPSUrl, for both the current location and the
     * history. Empty when the order map lacks the key.
     */
    private String vid;
    private String vkey;
    /**
     * Planned start and end points from the order map. A missing key reads as 0, and the start and
     * end markers are still drawn at 0.
     */
    double begin_lat;
    double begin_lng;
    double end_lat;
    double end_lng;
    /**
     * Second pair of points from the "begin_p_*" and "end_p_*" keys. Their markers and the status
     * "2" end distance appear only when both latitude and longitude are above 0.
     */
    double begin_p_lat;
    double begin_p_lng;
    double end_p_lat;
    double end_p_lng;
    int tag=0;
    /**
     * Collapsed top margin of detail_info: 200 dp converted to px in initView.
     */
    private int minHeight;
    /**
     * Display height in px taken in onCreate. animateOpen moves the panel's top to this minus
     * btnHeight and blHeight; with 1920, 135 and 195 the top goes to 1590.
     */
    private int maxHeight;
    /**
     * Button row height in px set by setBtn: 45 dp while the row is visible, 0 when it is hidden.
     */
    private int btnHeight;
    /**
     * Fixed 65 dp in px, also subtracted from maxHeight for the expanded panel top.
     */
    private int blHeight;
    /**
     * True after animateOpen ends and false after animateClose ends. Each delayed re-centre uses
     * it to choose between setMaxCenter and setMinCenter.
     */
    private boolean isbig=false;
    private DetailActivity activity;
    /**
     * Created only when MainUtil.isAdmin() is true. doOrderCommit starts it, and saveCommit stops
     * it on the first location result.
     */
    private LocationClient locationClient;
    private LocationListener locationListener;
    /**
     * Current order map. initView and changeInfo(Map) replace it; end_cy and the site keys are
     * written into it, and the adapter and time code read it.
     */
    private Map<String,String> data;
    private DetailAdapter detailAdapter;
    private static final String DEBUG_TAG = "DetailActivity";
    /**
     * Site id sent with finishOrder. When the order has none, it falls back to end_siteid, and the
     * BroadcastModel event replaces it.
     */
    private String confirm_end_siteid;
    private String confirm_sitename;
    /**
     * Info-window label, built once in showMddInfoWindow and reused with new text on each call.
     */
    TextView tv;
    private String end_siteid;
    private String end_sitename;
    /**
     * Track polyline. queryTrack removes it before adding the next one, so repeated timer runs
     * keep a single line.
     */
    private Overlay overlay;
    /**
     * Track length in metres from the last queryTrack reply, computed as last minus first
     * totaldistance times 1000. setDriverLoaction prints it and reads 0 before any reply.
     */
    private double gls;
    int count=1;
    /**
     * Built while the activity is constructed on the main thread, so runnable and its reposts run
     * on the main looper.
     */
    final Handler handler = new Handler();
    /**
     * Every 60 s, reloads the driver marker with recentering and redraws the track, then re-posts
     * itself. It is stopped only by removeCallbacks, in initView and changeInfo when the status is
     * not "1" and in onDestroy.
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            setDriverLoaction(true);
            queryTrack();

            handler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on only when MainUtil.isDriver() is true.
        if(MainUtil.isDriver()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // requestWindowFeature must come before setContentView, or Android throws when the feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_detail);
        // Binding needs the inflated layout, so it follows setContentView. All @BindView fields
        // are null before this line.
        unbinder = ButterKnife.bind(this);
        eventBus= EventBus.getDefault();
        // Registered here and unregistered in onDestroy. onEvent receives BroadcastModel posts on
        // the main thread while the activity lives.
        eventBus.register(this);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        activity=this;
        rxPermissions=new RxPermissions(this);
        // Full display height in px, taken once, so a later rotation does not update it.
        maxHeight=wm.getDefaultDisplay().getHeight();
        // The intent must carry extras containing "id". getExtras returning null would throw here,
        // and a missing "issm" reads as false.
        Bundle bundle=getIntent().getExtras();
        id= bundle.getString("id");
        if(bundle.getBoolean("issm")){
            issm=true;
        }
        // The location callback chain exists only for admins. Each location result goes to
        // saveCommit, and an error shows a toast asking to check location permission.
        if(MainUtil.isAdmin()) {
            locationClient = new LocationClient(getApplicationContext());
            locationClient.setLocOption(LocationUtil.getOption());
            locationListener = new LocationListener(new LocationListener.LocationListenerCallback() {
                @Override
                public void getLatAndLng(double lat, double lng, String address) {
                    saveCommit(lat, lng);
                }

                @Override
                public void onError() {
                    Toast.makeText(activity, "获取定位信息失败，请检查设置中是否开启定位权限", Toast.LENGTH_SHORT).show();
                }
            });
            locationClient.registerLocationListener(locationListener);
        }
        // Map controller shared by every drawing and centring method below.
        mBaiduMap = mMapView.getMap();
        mMapView.showZoomControls(false);
        // Dismissed by the onComplete of the first request reply, or straight away by initData
        // when offline.
        showLoading("正在加载数据...");
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            /**
             * 手势操作地图，设置地图状态等操作导致地图状态开始改变。
             * @param mapStatus 地图状态改变开始时的地图状态
             */
            public void onMapStatusChangeStart(MapStatus mapStatus){

            }
            /**
             * 地图状态开始改变（带改变原因）
             * @param mapStatus 地图状态改变开始时的地图状态
             */
            public void onMapStatusChangeStart(MapStatus mapStatus, int i){

            }
            /**
             * 地图状态变化中
             * @param mapStatus 当前地图状态
             */
            public void onMapStatusChange(MapStatus mapStatus){}
            /**
             * 地图状态改变结束
             * @param mapStatus 地图状态改变结束后的地图状态
             */
            public void onMapStatusChangeFinish(MapStatus mapStatus){
                // Records the zoom after any gesture or animation, so the zoom buttons step from
                // the zoom actually on screen.
                zoomLever=mapStatus.zoom;
            }
        });
        initData();
    }
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Only id is taken from the new intent. issm and isinit keep their values until the
        // reload's initView and track requests run.
        id= intent.getExtras().getString("id");
        initData();
    }
    private void initData(){
        // Offline, it only toasts and dismisses loading, and the screen keeps the previous order.
        if(MainUtil.isNetworkConnected(this)) {
            Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.getOrderDetial(MainUtil.getOrderDetailUrl(realm, id));
            observable.compose(HttpBaseSchedulers.<BaseEntity<Map<String, String>>>compose()).subscribe(new BaseHttpObserver<Map<String, String>>() {
                @Override
                protected void onSuccess(BaseEntity<Map<String, String>> t) {
                    // initView is skipped when MainUtil.isActivityFishing(activity) is true, so a
                    // reply after that point touches no views.
                    if(!MainUtil.isActivityFishing(activity)) {
                        L.v("data", t.getData());
                        initView(t.getData());

                    }

                }

                @Override
                public void onComplete() {
                    dismissLoading();
                }
            });
        }else{
            Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
            dismissLoading();
        }
    }
    private void initView(Map<String,String> data) {
        // Removes every overlay from the previous load first, so reloads do not stack markers,
        // polylines or info windows.
        mBaiduMap.clear();
        minHeight= DensityUtil.dip2px(this,200);
        blHeight= DensityUtil.dip2px(this,65);
        // A null or empty reply becomes an empty map, so every lookup below falls back to its
        // default: status "", ids "", coordinates 0.
        if(data==null||data.isEmpty()){
            data= new HashMap<>();
        }
        this.data=data;
        status= MapUtils.getString(data,"status","");
        // Every call with status "1" restarts the one runnable chain. Any other status removes it.
        if(status.equals("1")){
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 60000);
        }else{
            handler.removeCallbacks(runnable);
        }
        vid=MapUtils.getString(data,"vid","");
        vkey=MapUtils.getString(data,"vkey","");
        // Missing keys read as 0. showPqd, showPzd and the status "2" check treat 0 as no point.
        begin_lat= MapUtils.getDoubleValue(data,"begin_lat",0);
        begin_lng= MapUtils.getDoubleValue(data,"begin_lng",0);
        end_lat= MapUtils.getDoubleValue(data,"end_lat",0);
        end_lng= MapUtils.getDoubleValue(data,"end_lng",0);
        begin_p_lat= MapUtils.getDoubleValue(data,"begin_p_lat",0);
        begin_p_lng= MapUtils.getDoubleValue(data,"begin_p_lng",0);
        end_p_lat= MapUtils.getDoubleValue(data,"end_p_lat",0);
        end_p_lng= MapUtils.getDoubleValue(data,"end_p_lng",0);
        // end_cy for status "2" is the straight-line distance from the planned end to end_p, in
        // kilometres above 1000 m and metres otherwise; 1534.2 m gives "1.53公里" and 820 m gives
        // "820.00米". Statuses "0" and "1" store fixed text, and other statuses leave any end_cy
        // from the server untouched.
        if(status.equals("2")){
            if(end_p_lat>0&&end_p_lng>0){
                double endjl= DistanceUtil.getDistance(new LatLng(end_lat,end_lng),new LatLng(end_p_lat,end_p_lng));
                String end_cy="";
                if (endjl > 1000) {
                    end_cy += String.format("%.2f", endjl / 1000) + "公里";
                } else {
                    end_cy += String.format("%.2f", endjl) + "米";
                }
                data.put("end_cy",end_cy);

            }else{
                data.put("end_cy","未能获取实际结单点");
            }
        }else if(status.equals("0")){
            data.put("end_cy","订单已被撤销");
        }else if(status.equals("1")){
            data.put("end_cy","订单尚未结束");
        }
        // Order matters here. setBtn reads status and data set above, and setQdZd draws the start
        // and end markers and then calls showMdd, which starts the track request. The map status
        // set below is applied after that request is sent.
        setBtn();
        setQdZd();
        // A new adapter on each load, built from the map that already holds end_cy.
        detailAdapter = new DetailAdapter(this, data,issm);
        confirm_end_siteid=MapUtils.getString(data,"confirm_end_siteid","");
        confirm_sitename=MapUtils.getString(data,"confirm_sitename","");
        end_siteid=MapUtils.getString(data,"end_siteid","");
        end_sitename=MapUtils.getString(data,"end_sitename","");
        // When no confirmed site is set, falls back to the order's end site, so finishOrder sends
        // end_siteid if the order has one.
        if(TextUtils.isEmpty(confirm_end_siteid)){
            confirm_end_siteid=end_siteid;
        }
        if(TextUtils.isEmpty(confirm_sitename)){
            confirm_sitename=end_sitename;
        }
        detail_lv_info.setAdapter(detailAdapter);
        detail_lv_info.setDivider(new ColorDrawable(getResources().getColor(R.color.detail_info_line)));
        detail_lv_info.setDividerHeight(1);
        // Centres on the start point, or on the end point for status "2", at the current
        // zoomLever. The track reply changes the zoom later.
        LatLng center=new LatLng(begin_lat,begin_lng);
        if(status.equals("2")) {
            center=new LatLng(end_lat,end_lng);
        }
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(center).zoom(zoomLever).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
        // Adds the markers for the extra points after the start and end markers.
        showPqd();
        showPzd();
    }
    private void showMdd(){
        // Drivers set isshowmdd and load the track. Others load it through showManageMdd.
        // queryTrack calls showMddToMap only for admins, so drivers get no info window or status
        // time from that path.
        if(MainUtil.isDriver()) {
            isshowmdd=true;
            queryTrack();
        }else{
            showManageMdd();
        }

    }
    private void showManageMdd() {
        queryTrack();
    }
    private void showPqd(){
        // Drawn only when both values are above 0, which a missing key never meets.
        if(begin_p_lat>0&&begin_p_lng>0) {
            List<OverlayOptions> options = new ArrayList<>();
            LatLng point1 = new LatLng(begin_p_lat, begin_p_lng);
            // MarkerOptions takes a BitmapDescriptor, not a view, so the inflated layout is
            // rendered to a bitmap first.
            View p_begin = getLayoutInflater().inflate(R.layout.p_begin, null);
            BitmapDescriptor bitmap1 = BitmapDescriptorFactory.fromBitmap(getViewBitmap(p_begin));
            OverlayOptions option1 = new MarkerOptions()
                    .position(point1)
                    .icon(bitmap1);
            options.add(option1);
            mBaiduMap.addOverlays(options);
        }
    }
    private void showPzd(){
        if(end_p_lat>0&&end_p_lng>0) {
            List<OverlayOptions> options = new ArrayList<>();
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
     * Renders a view that is attached to no window. It is measured with UNSPECIFIED specs so it
     * takes its natural size, laid out at 0,0 with that size, and then drawn into its drawing
     * cache. Bitmap.createBitmap builds the returned bitmap from that cache.
     */
    private Bitmap getViewBitmap(View addViewContent) {

        addViewContent.setDrawingCacheEnabled(true);

        // Without measure and layout the detached view would have zero width and height, and there
        // would be nothing to draw.
        addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        addViewContent.layout(0, 0,
                addViewContent.getMeasuredWidth(),
                addViewContent.getMeasuredHeight());

        addViewContent.buildDrawingCache();
        Bitmap cacheBitmap = addViewContent.getDrawingCache();
        return Bitmap.createBitmap(cacheBitmap);
    }
    /**
     * Removes the previous position marker, then requests the vehicle's latest location. Each
     * returned point gets a marker and an info window. The time since begin_time goes into
     * detail_tv_time, and the map centres on the point.
     */
    private void setDriverLoaction(final boolean recenter) {
        if(drive!=null) {
            drive.remove();
        }
        // Both time arguments are null because this request asks for the current location, not a
        // range.
        String loadUrl=MainUtil.getGPSUrl("loadLocation",this.vid,this.vkey,null,null);
        Observable<BaseGPSEntity<List<Map<String, Object>>>> observable = MainUtil.APIPROVIDER.getGpsService(loadUrl);
        observable.compose(HttpBaseSchedulers.<BaseGPSEntity<List<Map<String,Object>>>>compose()).subscribe(new BaseGPSHttpObserver<List<Map<String,Object>>>() {
            @Override
            protected void onSuccess(BaseGPSEntity<List<Map<String, Object>>> t) {
                if(!MainUtil.isActivityFishing(activity)) {
                    // Each point's lat and lng are added to its lat_xz and lng_xz values and then
                    // converted with googleToBaiDu. Missing keys count as 0, and an empty or null
                    // list draws nothing.
                    List<Map<String, Object>> pointList = t.getLocs();
                    List<LatLng> points = new ArrayList<>();
                    if (pointList != null && pointList.size() > 0) {
                        for (int i = 0; i < pointList.size(); i++) {
                            Map<String, Object> temp = pointList.get(i);
                            String av = MapUtils.getString(temp, "av", "0");
                            Double lat_g = MapUtils.getDouble(temp, "lat", new Double(0));
                            Double lng_g = MapUtils.getDouble(temp, "lng", new Double(0));
                            Double lat_xz = MapUtils.getDouble(temp, "lat_xz", new Double(0));
                            Double lng_xz = MapUtils.getDouble(temp, "lng_xz", new Double(0));
                            double[] latlng_gg = {lat_g + lat_xz, lng_g + lng_xz};
                            double[] latlng_bd = googleToBaiDu(latlng_gg);
                            LatLng latlng = new LatLng(latlng_bd[0], latlng_bd[1]);
                            // One marker per returned point. drive ends up holding the last one,
                            // and the info window moves to each point in turn.
                            BitmapDescriptor bitmap1 = BitmapDescriptorFactory.fromResource(R.mipmap.icon_me);
                            OverlayOptions option1 = new MarkerOptions()
                                    .position(latlng)
                                    .icon(bitmap1);
                            drive=mBaiduMap.addOverlay(option1);
                            // Prints gls from the most recent track reply in kilometres above 1000
                            // m, else metres, for example 3500 m as "3.50公里".
                            String info_str="当前已行驶\n";
                            if (gls > 1000) {
                                info_str += String.format("%.2f", gls / 1000) + "公里";
                            } else {
                                info_str += String.format("%.2f", gls) + "米";
                            }
                            showMddInfoWindow(info_str,latlng);
                            // begin_time must match yyyy-MM-dd HH:mm:ss. If it is empty or fails
                            // to parse, begin_time_long stays 0 and the elapsed minutes count from
                            // the epoch.
                            DateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String begin_time=MapUtils.getString(data,"begin_time","");
                            Calendar begin=Calendar.getInstance();
                            long begin_time_long = 0;
                            try {
                                begin.setTime(df.parse(begin_time));
                                begin_time_long = begin.getTimeInMillis();
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                            // Elapsed whole minutes split into hours and minutes, each zero-padded
                            // to two digits. 125 minutes gives 02:05, and 100 hours or more print
                            // in full.
                            int sjc= (int) ((Calendar.getInstance().getTimeInMillis()-begin_time_long)/1000/60);
                            int hour=sjc/60;
                            String hour_s="";
                            if(hour<10){
                                hour_s="0"+hour;
                            }else{
                                hour_s=String.valueOf(hour);
                            }
                            int fen=sjc%60;
                            String fen_s="";
                            if(fen<10){
                                fen_s="0"+fen;
                            }else{
                                fen_s=String.valueOf(fen);
                            }
                            detail_tv_time.setText("运输时长 "+hour_s+":"+fen_s);
                            // Centres on the point at zoomLever before any panel offset is
                            // applied.
                            setDfCenter(latlng_bd[0], latlng_bd[1]);
                            // After the first load and when recenter is true, waits 1 s on a plain
                            // thread, then offsets the centre on the UI thread for the panel's
                            // current size. The offset is computed from whatever target the map
                            // has after that second.
                            if(!isinit&&recenter) {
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
     * Sets the info window text and the time label from status. For "1" the driver position is
     * loaded only while isinit is true; after that, runnable and the reset button reload it with
     * recenter true.
     */
    private void showMddToMap(final double lat, final double lng) {
        LatLng point = new LatLng(lat,lng);
        LatLng center=new LatLng(begin_lat,begin_lng);
        String distance=MapUtils.getString(data,"distance","0");
        if(status.equals("1")) {
            if (isinit) {
                setDriverLoaction(false);
            }
        }else if(status.equals("9")){
            showMddInfoWindow("尚未开始运输",center);
        }else if(status.equals("2")){
            String time="";
            String end_time=MapUtils.getString(data,"end_time","");
            if(!TextUtils.isEmpty(end_time)) {
                // Takes characters 11 to 16 of a yyyy-MM-dd HH:mm:ss value, the HH:mm part;
                // 14:37:05 gives "14:37". A non-empty value shorter than 16 characters throws.
                time = "已于 " + end_time.substring(11, 16) + " 到达";
            }
            center= new LatLng(end_lat, end_lng);
            // distance is shown as the raw string from the order map, with "0" when it is absent.
            // The window sits on the end point, not the start.
            showMddInfoWindow("已完成运输\n" + distance + "公里",center);
            if(!TextUtils.isEmpty(time)) {
                detail_tv_time.setText(time);
            }
        }else if(status.equals("0")){
            showMddInfoWindow("运输已撤销\n行程："+distance+"公里",center);
        }
        // The time label shows only for "1" and "2"; "0", "9" and others hide it.
        if(status.equals("1")||status.equals("2")){
            detail_tv_time.setVisibility(View.VISIBLE);
        }else{
            detail_tv_time.setVisibility(View.GONE);
        }
        // Runs once per load. isinit is cleared first, so later track replies skip both the
        // first-pass driver load and this delayed offset.
        if(isinit) {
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
     * Hides the previous window, since the map shows one InfoWindow at a time. The window is
     * anchored at center with a y offset of -100.
     */
    private void showMddInfoWindow(String jlmdd,LatLng center){
        mBaiduMap.hideInfoWindow();
        // The label is built once with fixed px size 250 by 130, bold text and centring, and later
        // calls only change its text.
        if(tv==null) {
            tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.round_maptip);
            tv.setMinLines(2);
            tv.setWidth(250);
            tv.setHeight(130);
            tv.setTextSize(15);
            Paint p = tv.getPaint();
            p.setFakeBoldText(true);
            tv.setTextColor(getResources().getColor(R.color.textColorPrimary));
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(false);
        }
        tv.setText(jlmdd);
        //显示InfoWindow
        InfoWindow mInfoWindow = new InfoWindow(tv, center, -100);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }
    private void setQdZd() {
        // Adds the start and end markers even when their coordinates are 0, then calls showMdd,
        // which starts the track request.
        List<OverlayOptions> options = new ArrayList<>();
        LatLng point1 = new LatLng(begin_lat, begin_lng);
        LatLng point2 = new LatLng(end_lat, end_lng);
        BitmapDescriptor bitmap1 = BitmapDescriptorFactory.fromResource(R.mipmap.icon_begin);
        BitmapDescriptor bitmap2 = BitmapDescriptorFactory.fromResource(R.mipmap.icon_end);
        OverlayOptions option1 = new MarkerOptions()
                .position(point1)
                .icon(bitmap1);
        OverlayOptions option2 = new MarkerOptions()
                .position(point2)
                .icon(bitmap2);
        options.add(option1);
        options.add(option2);
        mBaiduMap.addOverlays(options);
        showMdd();

    }

    /**
     * Returns 21 - i for the first threshold i that is strictly above distance. 30 m gives 21,
     * 3000 m reaches 5000 at i = 6 and gives 15, and exactly 50 m skips to 100 and gives 20.
     * Distances of 2,000,000 m or more match nothing and keep 12.
     */
    private float getZoom(double distance) {
        float zoomLevel=12;
        double[] distances={50,100,200,500,1000,2000,5000,10000,20000,25000,50000,100000,200000,500000,1000000,2000000};
        for(int i=0;i<distances.length;i++){
            if(distances[i]-distance>0){
                zoomLevel=18-i+3;
                break;
            }
        }
        return zoomLevel;
    }
    /**
     * Moves the map centre down by getPy of the current target's screen y, so the old target ends
     * up that many px above the screen centre. With the target at y = 800, py is 360 and the new
     * centre is at y = 1160.
     */
    private void setMinCenter(){
        // Also runs 1 s after a map move, when the screen may have been left meanwhile
        if (MainUtil.isActivityFishing(activity)) {
            return;
        }
        LatLng mCenterLatLng = mBaiduMap.getMapStatus().target;
        Point p = mBaiduMap.getProjection().toScreenLocation(mCenterLatLng);
        int xc = p.x;
        int py=getPy(p.y);
        int yc = p.y+py;
        L.v("xc---yc",xc+"---"+yc);
        LatLng cp= mBaiduMap.getProjection().fromScreenLocation(new Point(xc,yc));
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(cp);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }
    private void setMaxCenter(){
        // Also runs 1 s after a map move, when the screen may have been left meanwhile
        if (MainUtil.isActivityFishing(activity)) {
            return;
        }
        // Mirror of setMinCenter: the new centre is getPy px above the target, so the old target
        // appears that far below the screen centre. It runs as soon as animateOpen ends, and after
        // each delay while isbig is true.
        LatLng mCenterLatLng = mBaiduMap.getMapStatus().target;
        Point p = mBaiduMap.getProjection().toScreenLocation(mCenterLatLng);
        int xc = p.x;
        int py=getPy(p.y);
        int yc = p.y-py;
        LatLng cp= mBaiduMap.getProjection().fromScreenLocation(new Point(xc,yc));
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(cp);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }

    /**
     * 45% of y, truncated toward zero: 800 gives 360 and 801 gives 360.
     */
    private int getPy(int y) {
        return (int)(y*0.45);
    }

    private void addUpEvent() {
        detail_info.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑动
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向上滑动
                        }
                        break;
                }
                return true;
            }
        });
    }
    float mPosX, mPosY, mCurPosX, mCurPosY;
    /**
     * Requests the track between begin_time and end_time in epoch milliseconds. An empty time uses
     * now, so an ongoing order with no end_time runs up to the current moment, and a time that
     * fails to parse sends 0.
     */
    private void queryTrack() {
        DateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long startTime = 0;
        long endTime = 0;
        String begin_time=MapUtils.getString(data,"begin_time","");
        String end_time=MapUtils.getString(data,"end_time","");
        Calendar begin=Calendar.getInstance();
        Calendar end=Calendar.getInstance();
        if(begin_time==null||begin_time.equals("")){
            startTime=begin.getTimeInMillis();
        }else{
            try {
                begin.setTime(df.parse(begin_time));
                startTime=begin.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if(end_time==null||end_time.equals("")) {
            endTime=end.getTimeInMillis();
        }else{
            try {
                end.setTime(df.parse(end_time));
                endTime=end.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Both times go into the URL as decimal strings along with vid and vkey.
        String hisUrl=MainUtil.getGPSUrl("loadHistory",this.vid,this.vkey,String.valueOf(startTime),String.valueOf(endTime));
        Observable<BaseGPSEntity<List<Map<String, Object>>>> observable = MainUtil.APIPROVIDER.getGpsService(hisUrl);
        observable.compose(HttpBaseSchedulers.<BaseGPSEntity<List<Map<String,Object>>>>compose()).subscribe(new BaseGPSHttpObserver<List<Map<String,Object>>>() {
            @Override
            protected void onSuccess(BaseGPSEntity<List<Map<String, Object>>> t) {
                if(!MainUtil.isActivityFishing(activity)) {
                    List<Map<String, Object>> pointList = t.getHistory();
                    List<LatLng> points = new ArrayList<>();
                    double b_dis = 0;
                    double e_dis = 0;
                    // An empty or null list leaves the zoom, gls, the info window and the polyline
                    // as they were.
                    if (pointList != null && pointList.size() > 0) {
                        double e_lat = 0;
                        double e_lng = 0;
                        for (int i = 0; i < pointList.size(); i++) {
                            Map<String, Object> temp = pointList.get(i);
                            String av = MapUtils.getString(temp, "av", "0");
                            Double lat_g = MapUtils.getDouble(temp, "lat", new Double(0));
                            Double lng_g = MapUtils.getDouble(temp, "lng", new Double(0));
                            Double lat_xz = MapUtils.getDouble(temp, "lat_xz", new Double(0));
                            Double lng_xz = MapUtils.getDouble(temp, "lng_xz", new Double(0));
                            double[] latlng_gg = {lat_g + lat_xz, lng_g + lng_xz};
                            double[] latlng_bd = googleToBaiDu(latlng_gg);
                            // The first and last points give totaldistance, scaled by 1000. The
                            // last point also gives the converted position passed on below.
                            if (i == 0) {
                                b_dis = MapUtils.getDouble(temp, "totaldistance", new Double(0)) * 1000;
                            }
                            if (i == pointList.size() - 1) {
                                e_dis = MapUtils.getDouble(temp, "totaldistance", new Double(0)) * 1000;
                                e_lat = latlng_bd[0];
                                e_lng = latlng_bd[1];
                            }
                            // Every point is converted, but only those with av "1" join the
                            // polyline.
                            if (av.equals("1")) {
                                LatLng latlng = new LatLng(latlng_bd[0], latlng_bd[1]);
                                points.add(latlng);
                            }
                        }
                        // gls is last minus first totaldistance: 12.3 and 15.8 give 3500. The zoom
                        // from getZoom(gls) is then replaced, by 15 for status "1" or by the zoom
                        // for the straight start-to-end distance for other statuses.
                        gls = e_dis - b_dis;
                        zoomLever = getZoom(gls);
                        if (status.equals("1")) {
                            zoomLever = 15;
                        } else {
                            double bandejl = DistanceUtil.getDistance(new LatLng(end_lat, end_lng), new LatLng(begin_lat, begin_lng));
                            zoomLever = getZoom(bandejl);
                        }
                        dfzoomLever = zoomLever;
                        setZoomLever(zoomLever);
                        // Only admins get the status-based info window, time label and first-load
                        // offset from showMddToMap.
                        if (MainUtil.isAdmin()) {
                            showMddToMap(e_lat, e_lng);
                        }
                        // A polyline needs at least two points. With fewer av "1" points, the
                        // previous polyline stays on the map.
                        if (points.size() >= 2) {
                            if(overlay!=null) {
                                overlay.remove();
                            }
                            OverlayOptions ooPolyline = new PolylineOptions().width(10).color(0xFF4CD964).points(points);
                            overlay=mBaiduMap.addOverlay(ooPolyline);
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
    private void showTrace(List<TrackPoint> points){
        if (points != null && points.size() > 0) {
            List<LatLng> pots=new ArrayList<>();
            for(TrackPoint point:points){
                com.baidu.trace.model.LatLng p=point.getLocation();
                pots.add(new LatLng(p.getLatitude(),p.getLongitude()));
            }
            OverlayOptions ooPolyline = new PolylineOptions().width(15).color(0xFF4CD964).points(pots);
            mBaiduMap.addOverlay(ooPolyline);
        }
    }
    /**
     * Applies only zooms from 5 to 21 inclusive. Values outside are ignored rather than clamped,
     * and the map keeps its zoom.
     */
    private void setZoomLever(float zoomLever){
        if(zoomLever<5){
            return;
        }
        if(zoomLever>21){
            return;
        }
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.zoomTo(zoomLever);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }
    private void setZoomLeverBig(){
        // Steps from zoomLever, which tracks the last finished map change, and clamps at 21, so
        // 20.6 becomes 21, not 21.6.
        zoomLever=zoomLever+1.0f;
        if(zoomLever>21){
            zoomLever=21;
        }
        L.v("zoomlever",zoomLever);
        setZoomLever(zoomLever);
    }
    private void setZoomLeverSmall(){
        // Clamps at 5, so 5.4 becomes 5 and not 4.4, which setZoomLever would ignore.
        zoomLever=zoomLever-1.0f;
        if(zoomLever<5){
            zoomLever=5;
        }
        setZoomLever(zoomLever);
    }
    private void setZoomLeverReset(){
        // Restores the zoom from the last track reply. For status "1" it reloads the driver
        // position, which centres and offsets itself; other statuses centre on the end or start
        // point.
        zoomLever=dfzoomLever;
        if(status.equals("1")){
            setDriverLoaction(true);

        }else{
            // Status "2" centres on the end point and any other status on the start point. Once
            // past the first load, the panel offset follows after 1 s.
            if(status.equals("2")){
                setDfCenter(end_lat, end_lng);
            }else{
                setDfCenter(begin_lat, begin_lng);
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
     * Moves the centre and the zoom in one animated update, using zoomLever as it is at call time.
     */
    private void setDfCenter(double lat,double lng){
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoomLever);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }
    /**
     * Hides all four buttons, then shows at most one by role and status. Any status outside the
     * handled ones hides the whole row and sets btnHeight 0. Nothing here sets layout_detail_btn
     * visible again once it is hidden.
     */
    private void setBtn(){
        btn_cancel.setVisibility(View.GONE);
        btn_commit.setVisibility(View.GONE);
        btn_begining.setVisibility(View.GONE);
        btn_begin.setVisibility(View.GONE);
        boolean canControlEnd= MapUtils.getBoolean(data,"canControlEnd",false);
        boolean canControlBegin=MapUtils.getBoolean(data,"canControlBegin",false);
        if (MainUtil.isAdmin()) {
            if (status.equals("1")) {
                // Admin with status "1": commit when canControlEnd, else cancel when
                // canControlBegin, else begining. Both flags default to false when absent.
                btnHeight= DensityUtil.dip2px(this,45);
                if(canControlEnd){
                    btn_commit.setVisibility(View.VISIBLE);
                }else if(canControlBegin){
                    btn_cancel.setVisibility(View.VISIBLE);
                    btn_begining.setVisibility(View.GONE);
                    btn_commit.setVisibility(View.GONE);
                }else{
                    btn_commit.setVisibility(View.GONE);
                    btn_cancel.setVisibility(View.GONE);
                    btn_begining.setVisibility(View.VISIBLE);
                }
            } else {
                // Admin with status "9" keeps the row height but shows no button.
                if(status.equals("9")){
                    btnHeight= DensityUtil.dip2px(this,45);
                    btn_commit.setVisibility(View.GONE);
                    btn_begining.setVisibility(View.GONE);
                    btn_begin.setVisibility(View.GONE);
                }else{
                    // btnHeight 0 lets the expanded panel reach closer to the bottom in
                    // animateOpen.
                    btnHeight=0;
                    layout_detail_btn.setVisibility(View.GONE);
                }
            }
        } else {
            if(status.equals("9")){
                btnHeight= DensityUtil.dip2px(this,45);
                btn_cancel.setVisibility(View.GONE);
                btn_commit.setVisibility(View.GONE);
                btn_begining.setVisibility(View.GONE);
                btn_begin.setVisibility(View.VISIBLE);
            }else if (status.equals("1")) {
                btnHeight=  DensityUtil.dip2px(this,45);
                btn_cancel.setVisibility(View.GONE);
                btn_commit.setVisibility(View.GONE);
                btn_begin.setVisibility(View.GONE);
                btn_begining.setVisibility(View.VISIBLE);
            } else {
                btnHeight=0;
                layout_detail_btn.setVisibility(View.GONE);
            }
        }
    }

    private void setDetail_ll_map(){
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) detail_ll_map.getLayoutParams();// 取控件当前的布局参数
        int l=p.leftMargin;
        int r=p.rightMargin;
        int t=p.topMargin;
        int b=p.bottomMargin;
        p.setMargins(l, t, r, btnHeight+b);// 这里要注意，因为传入的参数用的是像素，必须经过转换
        detail_ll_map.requestLayout();// 这里不可忽略，否则控件大小不会变化
    }
    private void reSetBtn(){
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) detail_map.getLayoutParams();// 取控件当前的布局参数
        int l=p.leftMargin;
        int r=p.rightMargin;
        int t=p.topMargin;
        p.setMargins(l,t,r,btnHeight);// 这里要注意，因为传入的参数用的是像素，必须经过转换
        detail_map.requestLayout();// 这里不可忽略，否则控件大小不会变化
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before the teardown below, so no BroadcastModel event reaches the destroyed
        // screen.
        eventBus.unregister(this);
        //还原状态
        if(locationListener!=null){
            // The listener exists only for admins, and then locationClient does too, so the client
            // is non-null in this branch.
            locationClient.unRegisterLocationListener(locationListener);
            locationListener=null;
        }
        // Stops updates if a finish was started but no location result arrived.
        if(locationClient!=null){
            if(locationClient.isStarted()){
                locationClient.stop();
            }
        }
        if(mMapView!=null) {
            // Forwards destroy to the map view, which the map SDK requires along with the resume
            // and pause calls.
            mMapView.onDestroy();
        }
        if(handler!=null) {
            // Drops a pending 60 s run so it cannot touch the map after destroy.
            handler.removeCallbacks(runnable);
        }
        // Last, since it clears the bound views, mMapView among them
        unbinder.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mMapView!=null) {
            // The map view follows the activity lifecycle only through these forwarded calls.
            mMapView.onResume();
        }
        // After the first load, each return to the screen reloads the track. Before it, the reply
        // chain started by initData is still pending.
        if(!isinit) {
            showMdd();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mMapView!=null) {
            mMapView.onPause();
        }
    }
    @OnClick(R.id.btn_changefull)
    void changeFull(){
        // Expands detail_info by moving its top margin down toward the bottom of the screen.
        animateOpen(detail_info);
    }
    @OnClick(R.id.btn_changenotfull)
    void changenoFull(){
        animateClose(detail_info);
    }
    @OnClick(R.id.detail_tv_shuaxin)
    void shuaxinMdd(){
        if(MainUtil.isNetworkConnected(this)) {
            // Resets count and isinit, so the reload repeats the first-load steps: one
            // driver-location load and one delayed offset.
            count=1;
            isinit = true;
            initData();
        }else{
            Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
        }
    }
    private void animateOpen(View view) {
        ViewWrapper viewWrapper = new ViewWrapper(view);
        // ofInt with a single target reads the start value through ViewWrapper.getTop. The map is
        // re-offset and isbig is set only when the 300 ms animation ends.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(viewWrapper, "top",  maxHeight-btnHeight-blHeight);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                btn_changefull.setVisibility(View.GONE);
                btn_changenotfull.setVisibility(View.VISIBLE);
                setMaxCenter();
                isbig=true;
            }
        });
        objectAnimator.setDuration(300).start();
    }
    private void animateClose(View view) {
        ViewWrapper viewWrapper = new ViewWrapper(view);
        // Animates the top margin back to minHeight, then offsets the map with setMinCenter and
        // clears isbig.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(viewWrapper, "top", minHeight);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                btn_changefull.setVisibility(View.VISIBLE);
                btn_changenotfull.setVisibility(View.GONE);
                setMinCenter();
                isbig=false;
            }
        });
        objectAnimator.setDuration(300).start();
    }
    @OnClick(R.id.btn_cancel)
    void doOrderCancel(){
        // Runs only after confirmation. A true reply marks the order status "0" locally through
        // changeInfo(boolean), without reloading from the server.
        showAppConfirm("是否确定要撤销该订单？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if(MainUtil.isNetworkConnected(activity)) {
                    showLoading("正在撤销...");
                    Observable<BaseEntity<Boolean>> observable = MainUtil.APIPROVIDER.cancelOrder(MainUtil.isAdmin(), UserRealmUtil.getToken(realm), id);
                    observable.compose(HttpBaseSchedulers.<BaseEntity<Boolean>>compose()).subscribe(new BaseHttpObserver<Boolean>() {
                        @Override
                        protected void onSuccess(BaseEntity<Boolean> t) {
                            if(!MainUtil.isActivityFishing(activity)) {
                                changeInfo(t.getData().booleanValue());

                            }
                        }

                        @Override
                        public void onComplete() {
                            dismissLoading();
                        }
                    });
                }else{
                    Toast.makeText(activity, "网络连接失败", Toast.LENGTH_LONG).show();
                }

            }
        });
    }
    @OnClick(R.id.btn_commit)
    void doOrderCommit(){
        if(MainUtil.isNetworkConnected(activity)) {
            // Finishing starts with a location request. The listener set up in onCreate passes the
            // first result to saveCommit, which asks for confirmation.
            locationClient.start();
        }else{
            Toast.makeText(activity, "网络连接失败", Toast.LENGTH_LONG).show();
        }

    }

    @OnClick(R.id.btn_begin)
    void doComfirmOrder(){
        // Begin request after confirmation. The reply's order map goes to changeInfo(Map), which
        // for status "1" posts an MQTTMessage and loads the track.
        showAppConfirm("是否确定要开始运输？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                showLoading("正在处理...");
                Observable<BaseEntity<Map<String,String>>> observable = MainUtil.APIPROVIDER.confirmOrder(MainUtil.isAdmin(),UserRealmUtil.getToken(realm),id);
                observable.compose(HttpBaseSchedulers.<BaseEntity<Map<String,String>>>compose()).subscribe(new BaseHttpObserver<Map<String,String>>() {
                    @Override
                    protected void onSuccess(BaseEntity<Map<String, String>> t) {
                        if(!MainUtil.isActivityFishing(activity)) {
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
    void closeAcitity(){
        finish();
    }
    @OnClick(R.id.detail_big)
    void setMapBig(){
        setZoomLeverBig();
    }

    @OnClick(R.id.detail_small)
    void setMapSmall(){
        setZoomLeverSmall();
    }

    @OnClick(R.id.detail_reset)
    void setMapReset(){
        setZoomLeverReset();
    }
    /**
     * Applies a cancel result locally: status "0" in both the field and the map, the timer
     * stopped, the adapter refreshed and the buttons reset. Map overlays are not redrawn.
     */
    private void changeInfo(boolean flag){
        if(flag){
            Toast.makeText(this, "订单撤销成功", Toast.LENGTH_SHORT).show();
            data.put("status","0");
            status="0";
            handler.removeCallbacks(runnable);
            detailAdapter.setData(data);
            detailAdapter.notifyDataSetChanged();
            setBtn();
        }else{
            Toast.makeText(this, "订单撤销失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Takes the server's map as the new data and re-reads status and the end coordinates only, so
     * the begin points, vid, vkey and site fields keep their values. A null or empty reply toasts
     * and changes nothing.
     */
    private void changeInfo(Map<String,String> data){
        if(data!=null&&!data.isEmpty()) {
            Toast.makeText(this, "订单处理成功", Toast.LENGTH_SHORT).show();
            this.data=data;
            status= MapUtils.getString(data,"status","");
            end_lat= MapUtils.getDoubleValue(data,"end_lat",0);
            end_lng= MapUtils.getDoubleValue(data,"end_lng",0);
            end_p_lat= MapUtils.getDoubleValue(data,"end_p_lat",0);
            end_p_lng= MapUtils.getDoubleValue(data,"end_p_lng",0);
            // Only stops the timer here. A chain already running for status "1" keeps running.
            if(!status.equals("1")){
                handler.removeCallbacks(runnable);
            }
            if(status.equals("2")){
                if(end_p_lat>0&&end_p_lng>0){
                    double endjl= DistanceUtil.getDistance(new LatLng(end_lat,end_lng),new LatLng(end_p_lat,end_p_lng));
                    String end_cy="";
                    if (endjl > 1000) {
                        end_cy += String.format("%.2f", endjl / 1000) + "公里";
                    } else {
                        end_cy += String.format("%.2f", endjl) + "米";
                    }
                    data.put("end_cy",end_cy);

                }else{
                    data.put("end_cy","未能获取实际结单点");
                }
            }else if(status.equals("0")){
                data.put("end_cy","订单已被撤销");
            }else if(status.equals("1")){
                data.put("end_cy","订单尚未结束");
            }
            changeData();
            setBtn();
            // For status "1", posts an MQTTMessage with an empty message to the default bus and
            // loads the track.
            if(status.equals("1")){
                MQTTMessage msg=new MQTTMessage();
                msg.setMessage("");
                EventBus.getDefault().post(msg);
                showMdd();
            }
        }else {
            Toast.makeText(this, "订单处理失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The event data must be JSON with "id" and "name". Parse errors or missing keys are caught
     * and ignored, and so is a null this.data before any order has loaded; no request is sent
     * then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BroadcastModel event) {
        String data = event.getData();
        if(!TextUtils.isEmpty(data)){
            try{
                JSONObject jsonObject=new JSONObject(data);
                confirm_end_siteid=jsonObject.getString("id");
                confirm_sitename=jsonObject.getString("name");
                String orderuuid=MapUtils.getString(this.data,"uuid","");
                // The new site is written into the local map before the request, so the list shows
                // it even if the server rejects it. A true reply reloads the order through
                // initData.
                this.data.put("confirm_sitename",confirm_sitename);
                this.data.put("end_siteid",confirm_end_siteid);
                this.data.put("end_sitename",confirm_sitename);
                Observable<BaseEntity<Boolean>> observable =MainUtil.APIPROVIDER.editOrder(MainUtil.isAdmin(),UserRealmUtil.getToken(realm),orderuuid,confirm_end_siteid);
                observable.compose(HttpBaseSchedulers.<BaseEntity<Boolean>>compose()).subscribe(new BaseHttpObserver<Boolean>() {
                    @Override
                    protected void onSuccess(BaseEntity<Boolean> t) {
                        boolean res=t.getData();
                        if(res){
                            Toast.makeText(activity,"终点修改成功",Toast.LENGTH_SHORT).show();
                            initData();
                        }else{
                            Toast.makeText(activity,"终点修改失败",Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                    }
                });
            }catch (Exception e){
            }
        }

    }
    /**
     * Pushes the current map into the existing adapter with setIschange(true) instead of building
     * a new one as initView does.
     */
    private void changeData(){
        detailAdapter.setData(data);
        detailAdapter.setIschange(true);
        detailAdapter.notifyDataSetChanged();
    }
    private void saveCommit(final double lat,final double lng){
        // Stops the client first, so one location result produces one confirm dialog.
        locationClient.stop();
        // Distance from the planned end to the device position, formatted like end_cy; 2345 m
        // gives "2.35公里". It is stored as end_cy before confirmation.
        double endjl= DistanceUtil.getDistance(new LatLng(end_lat,end_lng),new LatLng(lat,lng));
        String info_str="";
        if (endjl > 1000) {
            info_str += String.format("%.2f", endjl / 1000) + "公里";
        } else {
            info_str += String.format("%.2f", endjl) + "米";
        }
        if(StringUtils.isEmpty(info_str)){
            Toast.makeText(activity,"未能获取到定位信息，请检查定位权限是否开启",Toast.LENGTH_LONG).show();
        }else {
            data.put("end_cy",info_str);
            showAppConfirm("距离卸土点"+info_str+"，是否确定要结束该订单?", new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    if(MainUtil.isNetworkConnected(activity)) {
                        showLoading("正在结束订单...");
                        // Sends the position as decimal strings with confirm_end_siteid. The
                        // returned order map goes to changeInfo, which shows the success or
                        // failure toast.
                        Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.finishOrder(MainUtil.isAdmin(), UserRealmUtil.getToken(realm), id, String.valueOf(lat), String.valueOf(lng), confirm_end_siteid);
                        observable.compose(HttpBaseSchedulers.<BaseEntity<Map<String, String>>>compose()).subscribe(new BaseHttpObserver<Map<String, String>>() {
                            @Override
                            protected void onSuccess(BaseEntity<Map<String, String>> t) {
                                if (!MainUtil.isActivityFishing(activity)) {
                                    changeInfo(t.getData());
                                }
                            }

                            @Override
                            public void onComplete() {
                                dismissLoading();
                            }
                        });
                    }else{
                        Toast.makeText(activity, "网络连接失败", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
    }
    /**
     * Exposes the view's top margin as an int property "top" that ObjectAnimator finds through
     * getTop and setTop by reflection. The view's layout params must be MarginLayoutParams, or the
     * cast throws.
     */
    public class ViewWrapper {
        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        /**
         * Gives the animator its start value when only an end value is passed to ofInt.
         */
        public int getTop() {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();// 取控件当前的布局参数
            return p.topMargin;
        }

        /**
         * Keeps the other margins, and requests layout so each animation frame moves the panel.
         */
        public void setTop(int top) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();// 取控件当前的布局参数
            int l=p.leftMargin;
            int r=p.rightMargin;
            int b=p.bottomMargin;
            p.setMargins(l,top,r,b);// 这里要注意，因为传入的参数用的是像素，必须经过转换
            view.requestLayout();// 这里不可忽略，否则控件大小不会变化
        }
    }
    /**
     * @param locs
     *            谷歌坐标 0-纬度 1-经度
     * @return 百度坐标 0-纬度 1-经度
     */
    private static double[] googleToBaiDu(double[] locs) {
        // Works in polar form on x = longitude and y = latitude. The radius z and the angle theta
        // each get a small sine or cosine term of the scaled coordinate, and the result is
        // converted back with fixed offsets added. Index 0 is latitude and index 1 longitude in
        // both input and output.
        double x_pi = Math.PI * 3000.0 / 180.0;
        double[] res = new double[2];
        double x = locs[1];
        double y = locs[0];
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        res[1] = z * Math.cos(theta) + 0.0065;
        res[0] = z * Math.sin(theta) + 0.006;
        return res;
    }
}

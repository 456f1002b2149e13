/*
 * Shows one order's details as a list beside a map, loads them by the id in the launching intent,
 * and lets the user cancel, start or finish the order depending on role and status. Loading runs
 * initData, then initView, which sets the action buttons, places start and end markers and asks
 * for a driving route. The route callback draws the route and calls showMdd: drivers get their own
 * location fix and the recorded track, other users get the recorded track. The fields data and
 * status hold the last loaded order and are read by the later steps. The single RoutePlanSearch
 * holds one result listener at a time, so each search replaces the previous callback. Finishing an
 * order starts a location fix whose callback sends the request, and an end site picked on another
 * page comes back as an EventBus event.
 */
package com.brilarix.csht.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.baidu.location.BDLocation;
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
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.SupplementMode;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.ProcessOption;
import com.baidu.trace.model.TransportMode;
import com.brilarix.csht.R;
import com.brilarix.csht.adapter.DetailAdapter;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.entity.BroadcastModel;
import com.brilarix.csht.entity.MQTTMessage;
import com.brilarix.csht.http.BaseEntity;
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
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Screen for a single order; it reacts to both user taps and asynchronous callbacks from the
 * server, the location clients, the route search and the trace client, all of which end up
 * updating the map or the list on the UI thread.
 */
public class DetailActivityOld extends BaseActivity {

    private final static String DEBUG_TAG = "DetailActivity";

    @BindView(R.id.detail_mapview)
    TextureMapView mMapView;
    @BindView(R.id.detail_lv_info)
    ListView detail_lv_info;
    @BindView(R.id.detail_ll_map)
    LinearLayout detail_ll_map;
    @BindView(R.id.detail_tv_time)
    TextView detail_tv_time;
    @BindView(R.id.detail_tv_shuaxin)
    TextView detail_tv_shuaxin;
    @BindView(R.id.btn_cancel)
    Button btn_cancel;
    @BindView(R.id.btn_commit)
    Button btn_commit;
    @BindView(R.id.btn_begining)
    Button btn_begining;
    @BindView(R.id.btn_begin)
    Button btn_begin;
    @BindView(R.id.detail_map)
    FrameLayout detail_map;
    @BindView(R.id.detail_info)
    FrameLayout detail_info;
    @BindView(R.id.btn_changefull)
    ImageView btn_changefull;
    @BindView(R.id.btn_changenotfull)
    ImageView btn_changenotfull;
    @BindView(R.id.layout_detail_btn)
    RelativeLayout layout_detail_btn;
    /**
     * maxHeight is the display height in pixels, minHeight and blHeight are 200 dp and 65 dp in
     * pixels, and btnHeight is 45 dp while the button bar shows or 0 when setBtn hides it;
     * animateOpen and animateClose build the info panel's top margin from them.
     */
    private int maxHeight, minHeight, btnHeight;
    private DetailActivityOld activity;
    private int blHeight;
    /**
     * Read from the launching extras; when true an admin sees the finish button instead of cancel
     * for an order with status "1", and it is also handed to the list adapter.
     */
    private boolean issm = false;
    /**
     * Set from the extras in onCreate and again in onNewIntent.
     */
    private String id;
    /**
     * Camera zoom for the first positioning; the route callback replaces it with getZoom of the
     * route length, so 12 stays only when that route search fails.
     */
    private float zoomLever = 12.0f;
    /**
     * Last loaded order fields, always read through MapUtils with defaults; never null after
     * initView, and changed in place by the cancel path and by a picked end site.
     */
    private Map<String, String> data;
    RxPermissions rxPermissions;
    private BaiduMap mBaiduMap;
    private boolean isshowmdd = false;
    /**
     * Only one of the two clients is created per screen: locationClient for admins, whose fix
     * finishes the order, and locationClientss for other users, whose fix is drawn on the map.
     */
    private LocationClient locationClient = null, locationClientss = null;
    /**
     * Marker of the driver's own position, kept so that setDriverLoaction can remove it before
     * adding the next one.
     */
    Overlay drive;
    /**
     * Last estimated arrival clock time in HH:mm form, written by the route callback in gettime.
     */
    private String time;
    RoutePlanSearch mSearch;
    float mPosX;
    float mPosY;
    float mCurPosX;
    float mCurPosY;
    Unbinder unbinder;

    /**
     * Site the order will be finished at: taken from the order's confirm fields, falling back to
     * its end site, and replaced by a site picked on the selector page.
     */
    private String confirm_end_siteid, confirm_sitename;
    private String status;
    /**
     * Start and end coordinates of the order; each is 0 when the server leaves the field out.
     */
    double begin_lat, begin_lng, end_lat, end_lng;
    /**
     * Info window label, built on first use in showMddInfoWindow and reused for each later label.
     */
    TextView tv;
    /**
     * Set to false by the first showMddToMap call and never set back, so the camera is positioned
     * only once per screen instance.
     */
    private boolean isinit = true;
    private HistoryTrackRequest historyTrackRequest;
    // 轨迹
    private LBSTraceClient mTraceClient;
    /**
     * Passed as the first argument of every history track request.
     */
    int tag = 0;

    EventBus eventBus;
    private DetailAdapter detailAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only drivers keep the screen awake while the map is open.
        if (MainUtil.isDriver()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Window features have to be requested before setContentView, so this call comes ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        setContentView(R.layout.activity_detail);
        unbinder = ButterKnife.bind(this);
        eventBus = EventBus.getDefault();
        // Registration is what lets onEvent receive the end site picked on the selector page; it
        // is undone in onDestroy.
        eventBus.register(this);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        activity = this;
        rxPermissions = new RxPermissions(this);
        mTraceClient = new LBSTraceClient(getApplicationContext());
        // Full display height in pixels, the base for the expanded panel's top margin.
        maxHeight = wm.getDefaultDisplay().getHeight();
        Bundle bundle = this.getIntent().getExtras();
        // The order id is required in the extras; every server call on this screen is keyed by it.
        id = bundle.getString("id");
        // getBoolean returns false when the key is absent, so issm stays false by default.
        if (bundle.getBoolean("issm")) {
            issm = true;
        }

        // Admins get a client whose fix triggers saveCommit, i.e. finishing the order; other users
        // get one whose fix is drawn as their own position.
        if (MainUtil.isAdmin()) {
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
        } else {
            locationClientss = new LocationClient(getApplicationContext());
            locationClientss.setLocOption(LocationUtil.getOption());
            locationListenerss = new LocationListener(new LocationListener.LocationListenerCallback() {
                @Override
                public void getLatAndLng(double lat, double lng, String address) {
                    showMddToMap(lat, lng);
                }

                @Override
                public void onError() {
                    Toast.makeText(activity, "获取定位信息失败，请检查设置中是否开启定位权限", Toast.LENGTH_SHORT).show();
                }
            });
            locationClientss.registerLocationListener(locationListenerss);
        }
        // The map object is taken once here and shared by all drawing methods.
        mBaiduMap = mMapView.getMap();
        mMapView.showZoomControls(false);
        mSearch = RoutePlanSearch.newInstance();
        // The loading dialog is dismissed by initData's onComplete and again by setMinCenter after
        // the camera shift.
        showLoading("正在加载数据...");
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        id = intent.getExtras().getString("id");
        initData();
    }

    private LocationListener locationListener, locationListenerss;


    /**
     * Last fix of the non-admin client; it is null before the first fix arrives.
     */
    public BDLocation getLastLocation() {
        return locationClientss.getLastKnownLocation();
    }

    /**
     * Fetches the order by id; on success initView redraws the screen, and onComplete dismisses
     * the loading dialog.
     */
    private void initData() {
        Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.getOrderDetial(MainUtil.getOrderDetailUrl(realm, id));
        observable.compose(HttpBaseSchedulers.compose())
                .subscribe(new BaseHttpObserver<Map<String, String>>() {
                    @Override
                    protected void onSuccess(BaseEntity<Map<String, String>> t) {
                        initView(t.getData());
                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                    }
                });
    }

    private void initView(Map<String, String> data) {
        // A reload draws the markers and the route again, so the old ones go first
        mBaiduMap.clear();
        // Collapsed panel top and bottom strip heights, converted from dp to pixels for the
        // current screen density.
        minHeight = DensityUtil.dip2px(this, 200.0f);
        blHeight = DensityUtil.dip2px(this, 65.0f);
        // A missing or empty response becomes an empty map, so status reads "" and all coordinates
        // 0, and no status branch below matches.
        if (data == null || data.isEmpty()) {
            data = new HashMap<>();
        }
        this.data = data;
        status = MapUtils.getString(data, "status", "");
        begin_lat = MapUtils.getDoubleValue(data, "begin_lat", 0);
        begin_lng = MapUtils.getDoubleValue(data, "begin_lng", 0);
        end_lat = MapUtils.getDoubleValue(data, "end_lat", 0);
        end_lng = MapUtils.getDoubleValue(data, "end_lng", 0);
        // setBtn reads status and data, so both are assigned above before it runs; setQdZd reads
        // the coordinates and starts the route search chain.
        setBtn();
        setQdZd();
        //抽取数据
        detailAdapter = new DetailAdapter(this, data, issm);
        confirm_end_siteid = MapUtils.getString(data, "confirm_end_siteid", "");
        confirm_sitename = MapUtils.getString(data, "confirm_sitename", "");
        end_siteid = MapUtils.getString(data, "end_siteid", "");
        end_sitename = MapUtils.getString(data, "end_sitename", "");
        // With no confirmed site yet, the order's planned end site is used, so the finish dialog
        // always has a site name to show when the server sent either one.
        if (TextUtils.isEmpty(confirm_end_siteid)) {
            confirm_end_siteid = end_siteid;
        }
        if (TextUtils.isEmpty(confirm_sitename)) {
            confirm_sitename = end_sitename;
        }
        detail_lv_info.setAdapter(detailAdapter);
        detail_lv_info.setDivider(new ColorDrawable(getResources().getColor(R.color.detail_info_line)));
        detail_lv_info.setDividerHeight(1);
    }

    /**
     * Drivers draw their own position from the last fix, or start the client so its listener draws
     * the first fix, and then query the recorded track in both cases.
     */
    private void showMdd() {
        if (MainUtil.isDriver()) {
            isshowmdd = true;
            if (locationClientss.isStarted()) {
                BDLocation bd = getLastLocation();
                // Null until the first fix, which the listener then shows
                if (bd != null) {
                    double cur_lat = bd.getLatitude();
                    double cur_lng = bd.getLongitude();
                    showMddToMap(cur_lat, cur_lng);
                }
            } else {
                locationClientss.start();
            }
            // The track query runs whether or not a fix is available yet.
            queryTrack();
        } else {
            // 客户端 展示车辆信息
            showManageMdd();
        }

    }

    /**
     * Non-drivers see only the recorded track; for admins the track callback also places the
     * status label at the track's last point.
     */
    private void showManageMdd() {
        // 查询轨迹
        queryTrack();
    }

    private String end_siteid;
    private String end_sitename;

    /**
     * Keeps at most one own-position marker: the previous overlay is removed before the new one is
     * added.
     */
    private void setDriverLoaction(double lat, double lng) {
        if (drive != null) {
            drive.remove();
        }
        LatLng point1 = new LatLng(lat, lng);
        BitmapDescriptor bitmap1 = BitmapDescriptorFactory.fromResource(R.mipmap.icon_me);
        OverlayOptions option1 = new MarkerOptions().position(point1).icon(bitmap1);
        drive = mBaiduMap.addOverlay(option1);
    }

    private void showMddToMap(double lat, double lng) {
        LatLng point1 = new LatLng(lat, lng);
        // The view centres on the order's start unless a live position or the end point replaces
        // it below.
        LatLng center = new LatLng(begin_lat, begin_lng);
        // In transit: with a position, mark it and estimate the arrival from it and centre there;
        // 0,0 comes from a track without an end point, so the estimate then starts from the
        // order's start.
        if (status.equals("1")) {
            if (lat != 0 && lng != 0) {
                setDriverLoaction(lat, lng);
                gettime(lat, lng);
                center = point1;
            } else {
                // 说明没有数据
                gettime(begin_lat, begin_lng);
            }
        } else if (status.equals("9")) {
            // 尚未开始运输
            showMddInfoWindow("尚未开始运输", center);
        } else if (status.equals("2")) {
            // end_time is expected as yyyy-MM-dd HH:mm:ss, so characters 11 to 16 are HH:mm; a
            // value whose time part is 14:25:03 gives 已于14:25到达.
            String time = "";
            String end_time = MapUtils.getString(data, "end_time", "");
            if (!TextUtils.isEmpty(end_time)) {
                time = "已于" + end_time.substring(11, 16) + "到达";
            }
            center = new LatLng(end_lat, end_lng);
            showMddInfoWindow("已完成运输", center);
            if (!TextUtils.isEmpty(time)) {
                detail_tv_time.setText(time);
            }
        } else if (status.equals("0")) {
            showMddInfoWindow("运输已撤销", center);
        }
        // The arrival line only makes sense while in transit or finished, so it is hidden for the
        // other statuses.
        if (status.equals("1") || status.equals("2")) {
            detail_tv_time.setVisibility(View.VISIBLE);
        } else {
            detail_tv_time.setVisibility(View.GONE);
        }

        if (isinit) {
            isinit = false;
            mMapView.showZoomControls(false);
            mSearch = RoutePlanSearch.newInstance();
            // First positioning uses the zoom from the route length, centred on the point chosen
            // above.
            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(center)
                    .zoom(zoomLever)
                    .build();
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            mBaiduMap.setMapStatus(mMapStatusUpdate);
            // The shift waits a second off the main thread so the camera move has been applied
            // before setMinCenter reads the projection, then returns to the UI thread for the map
            // and view work.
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
                            setMinCenter();
                        }
                    });
                }
            }).start();

        }
    }

    private void showMddInfoWindow(String jlmdd, LatLng center) {
        // Only one label is on the map at a time: the old window is hidden before the new one is
        // shown.
        mBaiduMap.hideInfoWindow();
        if (tv == null) {
            tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.round_maptip);
            tv.setMinLines(2);
            tv.setWidth(250);
            tv.setHeight(130);
            tv.setTextSize(15.0f);
            tv.getPaint().setFakeBoldText(true);
            tv.setTextColor(getResources().getColor(R.color.textColorPrimary));
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(false);
        }
        tv.setText(jlmdd);
        // The y offset of -100 places the label above the point instead of over it.
        InfoWindow mInfoWindow = new InfoWindow(tv, center, -100);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    /**
     * Asks for a driving route from the given position to the order's end and turns its duration
     * and distance into the arrival line and a distance label.
     */
    private void gettime(double lat, double lng) {
        OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
            }

            @Override
            public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {
            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult result) {
                if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                    DateFormat df = new SimpleDateFormat("HH:mm");
                    DrivingRouteLine line = result.getRouteLines().get(0);
                    // Route duration is in seconds and is added to the current time; 5400 seconds
                    // at 14:10 gives an arrival of 15:40.
                    int miao = line.getDuration();
                    Calendar cl = Calendar.getInstance();
                    cl.add(Calendar.SECOND, miao);
                    time = df.format(cl.getTime());
                    // The label is anchored at the route's start, which is the position passed in.
                    LatLng begin = line.getStarting().getLocation();
                    int jl = line.getDistance();
                    // Status is checked again because it may have changed while the search was
                    // running.
                    if (status.equals("1")) {
                        detail_tv_time.setText("预计" + time + "到达");
                    }
                    // Distance comes in metres: 12345 is shown as 12.35 kilometres.
                    String jlmdd = "距离目的地\n" + String.format("%.2f", (float) jl / 1000) + "公里";
                    showMddInfoWindow(jlmdd, begin);
                }
            }

            @Override
            public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {
            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {
            }
        };
        // This replaces the listener set by setRunRoad on the same search object, so a route
        // result still pending there is handled by this callback instead.
        mSearch.setOnGetRoutePlanResultListener(listener);
        LatLng point1 = new LatLng(lat, lng);
        LatLng point2 = new LatLng(end_lat, end_lng);
        PlanNode stNode = PlanNode.withLocation(point1);
        PlanNode edNode = PlanNode.withLocation(point2);
        mSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(edNode));
    }

    /**
     * Adds the start and end markers in one batch, then requests the driving route between them,
     * whose callback carries the loading chain on to showMdd.
     */
    private void setQdZd() {
        List<OverlayOptions> options = new ArrayList<OverlayOptions>();
        LatLng point1 = new LatLng(begin_lat, begin_lng);
        LatLng point2 = new LatLng(end_lat, end_lng);
        BitmapDescriptor bitmap1 = BitmapDescriptorFactory.fromResource(R.mipmap.icon_begin);
        BitmapDescriptor bitmap2 = BitmapDescriptorFactory.fromResource(R.mipmap.icon_end);
        OverlayOptions option1 = new MarkerOptions().position(point1).icon(bitmap1);
        OverlayOptions option2 = new MarkerOptions().position(point2).icon(bitmap2);
        options.add(option1);
        options.add(option2);
        mBaiduMap.addOverlays(options);
        setRunRoad(point1, point2);

    }

    private void setRunRoad(LatLng point1, LatLng point2) {
        OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
            }

            @Override
            public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {
            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult result) {
                if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                    // Only the first suggested route line is drawn.
                    DrivingRouteLine line = result.getRouteLines().get(0);
                    int jl = line.getDistance();
                    // The zoom is derived from the route length, not the straight-line distance
                    // between the markers.
                    zoomLever = getZoom(jl);
                    // Each step's waypoints are appended in order, giving one continuous polyline
                    // for the whole route.
                    List<DrivingRouteLine.DrivingStep> drivingSteps = line.getAllStep();
                    List<LatLng> points = new ArrayList<>();
                    for (int i = 0; i < drivingSteps.size(); i++) {
                        List<LatLng> latLngList = drivingSteps.get(i).getWayPoints();
                        for (int j = 0; j < latLngList.size(); j++) {
                            LatLng point = latLngList.get(j);
                            points.add(point);
                        }
                    }
                    OverlayOptions ooPolyline = new PolylineOptions().dottedLine(true).width(15).color(0xFFF85049).points(points);
                    mBaiduMap.addOverlay(ooPolyline);
                    // 全部画完之后 展示
                    showMdd();
                }
            }

            @Override
            public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {
            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

            }
        };
        mSearch.setOnGetRoutePlanResultListener(listener);
        PlanNode stNode = PlanNode.withLocation(point1);
        PlanNode edNode = PlanNode.withLocation(point2);
        mSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(edNode));
    }

    /**
     * Picks a zoom from a distance in metres: the first bound larger than the distance, at index
     * i, gives level 21 minus i. 3000 m first fits under 5000 at index 6, giving 15; under 50 m
     * gives 21; 2,000,000 m or more matches no bound and keeps 12.
     */
    private float getZoom(double distance) {
        float zoomLevel = 12.0f;
        double[] distances = new double[]{50.0d, 100.0d, 200.0d, 500.0d, 1000.0d, 2000.0d, 5000.0d, 10000.0d, 20000.0d, 25000.0d, 50000.0d, 100000.0d, 200000.0d, 500000.0d, 1000000.0d, 2000000.0d};
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] - distance > 0.0d) {
                zoomLevel = 18 - i + 3;
                break;
            }
        }
        return zoomLevel;
    }


    /**
     * Moves the map target a quarter of the centre's screen height down, so the drawn content
     * rises above the info panel; with the centre at y 800 the new target is the point at y 1000,
     * and the old centre ends up at y 600.
     */
    private void setMinCenter() {
        // Also runs 1 s after a map move, when the screen may have been left meanwhile
        if (MainUtil.isActivityFishing(activity)) {
            return;
        }
        // The target is always drawn at the screen centre, so its projected point is the centre
        // pixel.
        LatLng mCenterLatLng = mBaiduMap.getMapStatus().target;
        Point p = mBaiduMap.getProjection().toScreenLocation(mCenterLatLng);
        int xc = p.x;
        int yc = p.y + p.y / 4;
        LatLng cp = mBaiduMap.getProjection().fromScreenLocation(new Point(xc, yc));
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(cp);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
        // The first call after loading is the end of the loading chain, so the loading dialog
        // closes here.
        dismissLoading();
    }

    /**
     * Reverse of setMinCenter: the target moves a quarter of the centre height up. Both use the
     * same centre pixel, so a shift up and a shift down of 200 px cancel out.
     */
    private void setMaxCenter() {
        LatLng mCenterLatLng = mBaiduMap.getMapStatus().target;
        Point p = mBaiduMap.getProjection().toScreenLocation(mCenterLatLng);
        int xc = p.x;
        int yc = p.y - p.y / 4;
        LatLng cp = mBaiduMap.getProjection().fromScreenLocation(new Point(xc, yc));
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(cp);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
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
                        if (((mCurPosY - mPosY) > 0.0f) && (Math.abs(mCurPosY - mPosY) > 25.0f)) {
                            //向下滑动
                        } else if (((mCurPosY - mPosY) < 0.0f) && (Math.abs(mCurPosY - mPosY) > 25.0f)) {
                            //向上滑动
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }


    /**
     * 查询历史轨迹
     */
    private void queryTrack() {
        historyTrackRequest = new HistoryTrackRequest(tag, UserRealmUtil.getServiceId(realm), id);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times go to the request as Unix seconds; a missing time means now, and an unparseable
        // one leaves 0.
        long startTime = 0;
        long endTime = 0;
        String begin_time = MapUtils.getString(data, "begin_time", "");
        String end_time = MapUtils.getString(data, "end_time", "");
        Calendar begin = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        if (begin_time != null && !begin_time.equals("")) {
            try {
                begin.setTime(df.parse(begin_time));
                startTime = begin.getTimeInMillis() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            startTime = begin.getTimeInMillis() / 1000;
        }


        if (end_time != null && !end_time.equals("")) {
            try {
                end.setTime(df.parse(end_time));
                endTime = end.getTimeInMillis() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            endTime = end.getTimeInMillis() / 1000;
        }
        // For an order without begin and end times both bounds are the current second.
        historyTrackRequest.setStartTime(startTime);
        historyTrackRequest.setEndTime(endTime);
        // 设置需要纠偏
        historyTrackRequest.setProcessed(true);
        // 设置纠偏选项
        ProcessOption processOption = new ProcessOption();
        // Denoising, thinning out and road matching are all switched on, with driving as the mode
        // of transport.
        processOption.setNeedDenoise(true);
        processOption.setNeedVacuate(true);
        processOption.setNeedMapMatch(true);
        processOption.setTransportMode(TransportMode.driving);
        historyTrackRequest.setProcessOption(processOption);
        // 设置里程填充方式为驾车
        historyTrackRequest.setSupplementMode(SupplementMode.driving);
        OnTrackListener mTrackListener = new OnTrackListener() {
            @Override
            public void onHistoryTrackCallback(HistoryTrackResponse response) {
                List<TrackPoint> points = response.getTrackPoints();
                com.baidu.trace.model.Point end = response.getEndPoint();
                // Without an end point, lat and lng stay 0, which showMddToMap treats as having no
                // position.
                double lat = 0.0, lng = 0.0;
                if (end != null) {
                    com.baidu.trace.model.LatLng endLocation = end.getLocation();
                    lat = endLocation.getLatitude();
                    lng = endLocation.getLongitude();
                }
                // Only admins have the label placed from the track; drivers get theirs from their
                // own location fix.
                if (MainUtil.isAdmin()) {
                    showMddToMap(lat, lng);
                }
                showTrace(points);
            }
        };
        mTraceClient.queryHistoryTrack(historyTrackRequest, mTrackListener);
    }

    /**
     * Draws the recorded track as a solid green line over the dotted planned route; a null or
     * empty list draws nothing.
     */
    private void showTrace(List<TrackPoint> points) {
        if (points != null && points.size() > 0) {
            List<LatLng> pots = new ArrayList<>();
            for (TrackPoint point : points) {
                com.baidu.trace.model.LatLng p = point.getLocation();
                pots.add(new LatLng(p.getLatitude(), p.getLongitude()));
            }
            OverlayOptions ooPolyline = new PolylineOptions().width(15).color(0xFF4CD964).points(pots);
            mBaiduMap.addOverlay(ooPolyline);
        }
    }

    /**
     * Shows at most one action button, chosen by role, status and issm; each case without a button
     * hides the whole bar and sets btnHeight to 0, so the expanded panel leaves no room for it.
     */
    private void setBtn() {
        String begin_adminuuid = MapUtils.getString(data, "begin_adminuuid", "");
        // Cancelling is offered only to the admin whose uuid matches the one the order was created
        // by.
        String useruuid = UserRealmUtil.getUseruuid(realm);
        if (MainUtil.isAdmin()) {
            // Admins with status "1" see finish when issm is true, otherwise cancel if they
            // created the order.
            if (status.equals("1")) {
                btnHeight = DensityUtil.dip2px(this, 45.0f);
                if (issm) {
                    btn_cancel.setVisibility(View.GONE);
                    btn_commit.setVisibility(View.VISIBLE);
                    btn_begining.setVisibility(View.GONE);
                    btn_begin.setVisibility(View.GONE);
                } else {
                    btn_commit.setVisibility(View.GONE);
                    btn_begining.setVisibility(View.GONE);
                    btn_begin.setVisibility(View.GONE);
                    if (begin_adminuuid.equals(useruuid)) {
                        btn_cancel.setVisibility(View.VISIBLE);
                    } else {
                        btnHeight = 0;
                        layout_detail_btn.setVisibility(View.GONE);
                    }
                }
            } else if (status.equals("9")) {
                btnHeight = DensityUtil.dip2px(this, 45.0f);
                btn_commit.setVisibility(View.GONE);
                btn_begining.setVisibility(View.GONE);
                btn_begin.setVisibility(View.GONE);
                if (begin_adminuuid.equals(useruuid)) {
                    btn_cancel.setVisibility(View.VISIBLE);
                } else {
                    btnHeight = 0;
                    layout_detail_btn.setVisibility(View.GONE);
                }
            } else {
                btnHeight = 0;
                layout_detail_btn.setVisibility(View.GONE);
            }
        } else {
            // Non-admins see the start button for status "9" and btn_begining for status "1".
            if (status.equals("9")) {
                btnHeight = DensityUtil.dip2px(this, 45.0f);
                btn_cancel.setVisibility(View.GONE);
                btn_commit.setVisibility(View.GONE);
                btn_begining.setVisibility(View.GONE);
                btn_begin.setVisibility(View.VISIBLE);
            } else if (status.equals("1")) {
                btnHeight = DensityUtil.dip2px(this, 45.0f);
                btn_cancel.setVisibility(View.GONE);
                btn_commit.setVisibility(View.GONE);
                btn_begin.setVisibility(View.GONE);
                btn_begining.setVisibility(View.VISIBLE);
            } else {
                btnHeight = 0;
                layout_detail_btn.setVisibility(View.GONE);
            }

        }
    }

    private void setDetail_ll_map() {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) detail_ll_map.getLayoutParams();
        int l = p.leftMargin;
        int r = p.rightMargin;
        int t = p.topMargin;
        int b = p.bottomMargin;
        p.setMargins(l, t, r, (b + btnHeight));
        detail_ll_map.requestLayout();
    }

    private void reSetBtn() {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) detail_map.getLayoutParams();
        int l = p.leftMargin;
        int r = p.rightMargin;
        int t = p.topMargin;
        p.setMargins(l, t, r, btnHeight);
        detail_map.requestLayout();
    }

    /**
     * Exposes a view's top margin as an int property named top, so ObjectAnimator can drive it
     * through getTop and setTop.
     */
    public class ViewWrapper {
        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        /**
         * ObjectAnimator given a single end value reads the start value through this getter.
         */
        public int getTop() {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            return p.topMargin;
        }

        /**
         * Only the top margin changes; the other margins are carried over and requestLayout
         * applies the new value.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops picked end sites from being delivered to a destroyed screen.
        eventBus.unregister(this);
        // Listeners are removed before the clients are stopped, so no late fix reaches this
        // screen.
        if (locationListener != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationListener = null;
        }
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }

        if (locationListenerss != null) {
            locationClientss.unRegisterLocationListener(locationListenerss);
            locationListenerss = null;
        }
        if (locationClientss != null && locationClientss.isStarted()) {
            locationClientss.stop();
        }

        // The map view has to receive the activity's lifecycle calls to release its resources.
        if (mMapView != null) {
            mMapView.onDestroy();
        }

        if (mSearch != null) {
            mSearch.destroy();
        }
        // Last, since it clears the bound views, mMapView among them
        unbinder.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            // Forwards resume and pause to the map view so its rendering follows the screen's
            // state.
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @OnClick(R.id.btn_changefull)
    void changeFull() {
        // Moves the info panel down to show more map; the button toggles to its collapse
        // counterpart when the animation ends.
        animateOpen(detail_info);
    }

    @OnClick(R.id.btn_changenotfull)
    void changenoFull() {
        animateClose(detail_info);
    }

    @OnClick(R.id.detail_tv_shuaxin)
    void shuaxinMdd() {
        // Redraws the current position, arrival estimate and track on demand.
        showMdd();
    }

    private void animateOpen(View view) {
        ViewWrapper viewWrapper = new ViewWrapper(view);
        // Expanded top margin: with a 1920 px display, a 135 px button bar and a 195 px strip, the
        // panel's top animates to 1590 px in 300 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(viewWrapper, "top", maxHeight - btnHeight - blHeight);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                btn_changefull.setVisibility(View.GONE);
                btn_changenotfull.setVisibility(View.VISIBLE);
                // After the panel moves, the map centre is shifted back up by setMaxCenter to keep
                // the content in view.
                setMaxCenter();
            }
        });
        objectAnimator.setDuration(300).start();
    }

    private void animateClose(View view) {
        ViewWrapper viewWrapper = new ViewWrapper(view);
        // Collapsed top margin is the 200 dp minHeight; setMinCenter then shifts the content up to
        // sit above the panel again.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(viewWrapper, "top", minHeight);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                btn_changefull.setVisibility(View.VISIBLE);
                btn_changenotfull.setVisibility(View.GONE);
                setMinCenter();
            }
        });
        objectAnimator.setDuration(300).start();
    }


    @OnClick(R.id.btn_cancel)
    void doOrderCancel() {
        showAppConfirm("是否确定要撤销该订单？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                showLoading("正在撤销...");
                Observable<BaseEntity<Boolean>> observable = MainUtil.APIPROVIDER.cancelOrder(MainUtil.isAdmin(), UserRealmUtil.getToken(realm), id);
                observable.compose(HttpBaseSchedulers.compose())
                        .subscribe(new BaseHttpObserver<Boolean>() {
                            @Override
                            protected void onSuccess(BaseEntity<Boolean> t) {
                                changeInfo(t.getData());
                            }

                            @Override
                            public void onComplete() {
                                dismissLoading();
                            }
                        });
            }
        });
    }

    @OnClick(R.id.btn_commit)
    void doOrderCommit() {
        showCofirmConfirm("是否确定要结束该订单，当前终点为" + confirm_sitename + "？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (which == DialogAction.NEUTRAL) {
                    //选择终点
                    Intent intent = new Intent(activity, OpenPageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "选择终点");
                    // The picked site comes back as a BroadcastModel event handled by onEvent.
                    bundle.putString("url", "selector?event=endsites");
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } else if (which == DialogAction.POSITIVE) {
                    locationClient.start();
                }
            }
        });
    }

    @OnClick(R.id.btn_begin)
    void doComfirmOrder() {
        showAppConfirm("是否确定要开始运输？", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                showLoading("正在处理...");
                Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.confirmOrder
                        (MainUtil.isAdmin(), UserRealmUtil.getToken(realm), id);
                observable.compose(HttpBaseSchedulers.compose())
                        .subscribe(new BaseHttpObserver<Map<String, String>>() {
                            @Override
                            protected void onSuccess(BaseEntity<Map<String, String>> t) {
                                changeInfo(t.getData());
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

    /**
     * Cancel result: on success the order is marked status "0" locally without reloading, and
     * setBtn then hides the button bar; the map is not redrawn.
     */
    private void changeInfo(boolean flag) {
        if (flag) {
            Toast.makeText(this, "订单撤销成功", Toast.LENGTH_SHORT).show();
            data.put("status", "0");
            status = "0";
            detailAdapter.setData(data);
            detailAdapter.notifyDataSetChanged();
            setBtn();
        } else {
            Toast.makeText(this, "订单撤销失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Start or finish result: a non-empty order replaces data and refreshes the list and buttons;
     * an empty or missing one is reported as a failure and changes nothing.
     */
    private void changeInfo(Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            Toast.makeText(this, "订单处理失败", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "订单处理成功", Toast.LENGTH_SHORT).show();
            this.data = data;
            status = MapUtils.getString(data, "status", "");
            detailAdapter.setData(data);
            detailAdapter.notifyDataSetChanged();
            setBtn();
            // Once the order is in transit, an MQTTMessage with an empty message is posted on the
            // default bus and the live position is drawn.
            if (status.equals("1")) {
                MQTTMessage msg = new MQTTMessage();
                msg.setMessage("");
                EventBus.getDefault().post(msg);
                showMdd();
            }
        }
    }

    /**
     * 通过注解订阅广播
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BroadcastModel event) {
        // The payload is a JSON object with "id" and "name" for the picked end site.
        String data = event.getData();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // If "name" is missing, getString throws after the id was already replaced, and
                // the empty catch leaves the id and name out of step.
                confirm_end_siteid = jsonObject.getString("id");
                confirm_sitename = jsonObject.getString("name");
                // Only the name goes into data, for the list to show; the id is kept in
                // confirm_end_siteid for saveCommit.
                this.data.put("confirm_sitename", confirm_sitename);
                detailAdapter.setData(this.data);
                detailAdapter.setIschange(true);
                detailAdapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }
    }

    private void saveCommit(double lat, double lng) {
        // The client is stopped first so later fixes don't send the finish request again.
        locationClient.stop();
        showLoading("正在处理...");
        // Finishes the order at the fix's position and the current end site; the result is handled
        // like the start result in changeInfo(Map).
        Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.finishOrder(MainUtil.isAdmin(), UserRealmUtil.getToken(realm), id, String.valueOf(lat), String.valueOf(lng), confirm_end_siteid);
        observable.compose(HttpBaseSchedulers.compose())
                .subscribe(new BaseHttpObserver<Map<String, String>>() {
                    @Override
                    protected void onSuccess(BaseEntity<Map<String, String>> t) {
                        changeInfo(t.getData());
                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                    }
                });
    }
}

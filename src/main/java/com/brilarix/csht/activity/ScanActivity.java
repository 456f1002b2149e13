/*
 * Runs a camera QR scanner screen that turns a scanned JSON payload into navigation: a recognised
 * code opens either an existing order's detail screen or an order-creation screen, and anything
 * else shows a toast and re-arms the scanner. ZXingScannerView hands each decoded code to
 * handleResult, which checks connectivity, parses the JSON and asks RxPermissions for location,
 * storage and internet permissions. For flatcar and truck codes it then asks the API whether an
 * order already exists. The failure paths call reSetScan, which resumes decoding after two
 * seconds, while the success paths start the next activity and finish this one.
 */
package com.brilarix.csht.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.brilarix.csht.R;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.util.L;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.UserRealmUtil;
import com.google.zxing.Result;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.apache.commons.collections4.MapUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ZXingScannerView.ResultHandler so the scanner view can pass each decoded Result to
 * handleResult; the view only delivers to a handler registered through setResultHandler or
 * resumeCameraPreview.
 */
public class ScanActivity extends BaseActivity implements ZXingScannerView.ResultHandler{

    public static final String TAG = ScanActivity.class.getSimpleName();
    /**
     * Created lazily on the first scan that reaches a permission request, then reused for later
     * scans.
     */
    RxPermissions rxPermissions;
    @BindView(R.id.scan_view) ZXingScannerView scannerView;
    @BindView(R.id.light) ImageView light;
    @BindView(R.id.no_network) RelativeLayout rl_no_network;
    /**
     * Lets the anonymous listeners, observers and Runnable below reach the activity, since inside
     * them this refers to the anonymous object.
     */
    private ScanActivity activity;
    Unbinder unbinder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // Binding has to come after setContentView and before any use of scannerView or light,
        // which ButterKnife fills from that layout.
        unbinder = ButterKnife.bind(this);
        activity = this;
        scannerView.setAutoFocus(true);
        scannerView.setShouldScaleToFill(true);
        // The flash is toggled first and changeBtn runs afterwards, so the icon shows the new
        // flash state; the call at the end of onCreate sets the icon for the initial state.
        light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannerView.toggleFlash();
                changeBtn();
            }
        });
        changeBtn();
    }

    /**
     * Reads the state from the scanner instead of keeping a separate flag, so calling it after
     * each toggle keeps the icon in step.
     */
    private void changeBtn(){
        if(scannerView.getFlash()){
            light.setImageResource(R.mipmap.icon_lightopen);
        }else{
            light.setImageResource(R.mipmap.icon_lightclose);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no network the handler is cleared, so the preview still runs but no decoded code
        // reaches handleResult, and the no-network layout is raised above the scanner view; the
        // check repeats on every resume.
        if(MainUtil.isNetworkConnected(this)){
            rl_no_network.setVisibility(View.GONE);
            scannerView.setResultHandler(this);
        }else{
            scannerView.setResultHandler(null);
            rl_no_network.setVisibility(View.VISIBLE);
            rl_no_network.bringToFront();
        }
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the screen leaves the foreground (a permission dialog
        // too); onResume starts it again.
        scannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // QR payload is JSON with "s":"cshtlbs"; "c":"fc" + "t" is a flatcar, "o" an order, "t" a truck
    @Override
    public void handleResult(final Result result) {
        // Example: the text {"s":"cshtlbs","t":"T7"} passes the network and empty checks, has no
        // "c" or "o", and so takes the truck branch with t = "T7".
        String val = result.getText();
        L.v("result-----:", val);
        // Connectivity can drop after onResume attached the handler, so it is checked again for
        // each scan before anything is parsed.
        if(!MainUtil.isNetworkConnected(this)){
            Toast.makeText(this,"网络连接失败",Toast.LENGTH_LONG).show();
            reSetScan();
            return;
        }
        if(TextUtils.isEmpty(val)){
            Toast.makeText(this,"无效二维码！",Toast.LENGTH_LONG).show();
            reSetScan();
            return;
        }else{
            try{
                JSONObject jsonObj = new JSONObject(val);
                // getString throws JSONException when "s" is absent, so such JSON ends in the
                // catch below with the invalid-code toast, as does text that is not JSON at all.
                String s = jsonObj.getString("s");
                if(!TextUtils.isEmpty(s) && s.equals("cshtlbs")){
                    // Branch order decides the kind: "c":"fc" is tested first, then "o", then "t".
                    // So {"s":"cshtlbs","o":"A1","t":"B2"} takes the order branch, and a "c" with
                    // any other value falls through to the "o" and "t" tests.
                    if(jsonObj.has("c") && jsonObj.getString("c").equals("fc")){
                        // If "t" is missing here, getString throws and the catch shows the
                        // invalid-code toast.
                        final String t = jsonObj.getString("t");
                        if(TextUtils.isEmpty(t)){
                            Toast.makeText(this,"无效二维码！",Toast.LENGTH_LONG).show();
                            reSetScan();
                            return;
                        }
                        if(rxPermissions == null){
                            rxPermissions = new RxPermissions(activity);
                        }
                        // RxPermissions emits true only when every listed permission is granted;
                        // any denial gives false, which shows the permission toast and re-arms the
                        // scanner.
                        rxPermissions.request(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.INTERNET
                        ).subscribe(new Consumer<Boolean>() {
                            @Override public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    Observable<BaseEntity<Map<String, Object>>> observable;
                                    // Sends the admin flag, the session token read from realm and
                                    // the scanned flatcar value; compose applies the schedulers
                                    // that HttpBaseSchedulers supplies.
                                    observable = MainUtil.APIPROVIDER.checkFlatcarOrder(MainUtil.isAdmin(), UserRealmUtil.getToken(realm), t);
                                    observable.compose(HttpBaseSchedulers.<BaseEntity<Map<String, Object>>>compose())
                                            .subscribe(new BaseHttpObserver<Map<String, Object>>() {
                                                @Override
                                                protected void onSuccess(BaseEntity<Map<String, Object>> data) {
                                                    // When MainUtil.isActivityFishing(activity) is true,
                                                    // the response is dropped without navigating and
                                                    // without re-arming the scanner.
                                                    if(MainUtil.isActivityFishing(activity)){
                                                        return;
                                                    }
                                                    Map<String, Object> res = data.getData();
                                                    // A missing "hasOrder" counts as false and a missing
                                                    // "orderUuid" gives an empty id. Example:
                                                    // {"hasOrder":true,"orderUuid":"U9"} opens
                                                    // FlatCarDetailActivity with id U9 and issm true,
                                                    // while {"hasOrder":false} opens
                                                    // CreateFlatCarOrderActivity with flatcaruuid set to
                                                    // the scanned t.
                                                    boolean hasOrder = MapUtils.getBoolean(res, "hasOrder", false);
                                                    if (hasOrder) {
                                                        String orderuuid = MapUtils.getString(res, "orderUuid", "");
                                                        Intent intent = new Intent(activity, FlatCarDetailActivity.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("id",orderuuid);
                                                        bundle.putBoolean("issm",true);
                                                        intent.putExtras(bundle);
                                                        activity.startActivity(intent);
                                                        // Both outcomes finish the scanner, so a successful
                                                        // response needs no reSetScan.
                                                        activity.finish();
                                                    }else{
                                                        Intent intent = new Intent(activity, CreateFlatCarOrderActivity.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("flatcaruuid",t);
                                                        intent.putExtras(bundle);
                                                        activity.startActivity(intent);
                                                        activity.finish();
                                                    }
                                                }

                                                @Override
                                                public void onComplete() {
                                                    // Dismisses the BaseActivity loading indicator once
                                                    // the request completes.
                                                    dismissLoading();
                                                }

                                                @Override
                                                protected void onError(int code, String msg) {
                                                    // The base observer handles the error first;
                                                    // reSetScan then lets the user scan again because
                                                    // this screen stays open.
                                                    super.onError(code, msg);
                                                    reSetScan();
                                                }
                                            });
                                } else {
                                    Toast.makeText(activity,"请授权手机定位相关权限！",Toast.LENGTH_SHORT).show();
                                    reSetScan();
                                }
                            }
                        });
                    }else if(jsonObj.has("o")){
                        // An order code needs no server check: once permissions are granted it
                        // opens DetailActivity directly, with the scanned value as id and issm
                        // true.
                        final String o = jsonObj.getString("o");
                        if(TextUtils.isEmpty(o)){
                            Toast.makeText(this,"无效二维码！",Toast.LENGTH_LONG).show();
                            reSetScan();
                            return;
                        }
                        if(rxPermissions == null){
                            rxPermissions = new RxPermissions(activity);
                        }
                        rxPermissions.request(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.INTERNET
                        ).subscribe(new Consumer<Boolean>() {
                            @Override public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    Intent intent = new Intent(activity, DetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id",o);
                                    bundle.putBoolean("issm",true);
                                    intent.putExtras(bundle);
                                    activity.startActivity(intent);
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity,"请授权手机定位相关权限！",Toast.LENGTH_SHORT).show();
                                    reSetScan();
                                }
                            }
                        });
                    } else if(jsonObj.has("t")) {
                        // Reached only when "c" is not "fc" and "o" is absent. It follows the
                        // flatcar flow but calls checkOrder, then opens DetailActivity for an
                        // existing order or CreateOrderActivity with truckuuid for a new one.
                        final String t = jsonObj.getString("t");
                        if(TextUtils.isEmpty(t)){
                            Toast.makeText(this,"无效二维码！",Toast.LENGTH_LONG).show();
                            reSetScan();
                            return;
                        }
                        if(rxPermissions == null){
                            rxPermissions = new RxPermissions(activity);
                        }
                        rxPermissions.request(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.INTERNET
                        ).subscribe(new Consumer<Boolean>() {
                            @Override public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    Observable<BaseEntity<Map<String, Object>>> observable;
                                    observable = MainUtil.APIPROVIDER.checkOrder(MainUtil.isAdmin(), UserRealmUtil.getToken(realm), t);
                                    observable.compose(HttpBaseSchedulers.<BaseEntity<Map<String, Object>>>compose())
                                            .subscribe(new BaseHttpObserver<Map<String, Object>>() {
                                                @Override
                                                protected void onSuccess(BaseEntity<Map<String, Object>> data) {
                                                    if(MainUtil.isActivityFishing(activity)){
                                                        return;
                                                    }
                                                    Map<String, Object> res = data.getData();
                                                    // Uses the same defaults as the flatcar branch: a
                                                    // missing hasOrder means a new order keyed by the
                                                    // scanned truck value.
                                                    boolean hasOrder = MapUtils.getBoolean(res, "hasOrder", false);
                                                    if (hasOrder) {
                                                        String orderuuid = MapUtils.getString(res, "orderUuid", "");
                                                        Intent intent = new Intent(activity, DetailActivity.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("id",orderuuid);
                                                        bundle.putBoolean("issm",true);
                                                        intent.putExtras(bundle);
                                                        activity.startActivity(intent);
                                                        activity.finish();
                                                    }else{
                                                        Intent intent = new Intent(activity, CreateOrderActivity.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("truckuuid",t);
                                                        intent.putExtras(bundle);
                                                        activity.startActivity(intent);
                                                        activity.finish();
                                                    }
                                                }

                                                @Override
                                                public void onComplete() {
                                                    dismissLoading();
                                                }

                                                @Override
                                                protected void onError(int code, String msg) {
                                                    super.onError(code, msg);
                                                    // Re-arms the scanner after a failed truck check so
                                                    // the same code can be tried again.
                                                    reSetScan();
                                                }
                                            });
                                } else {
                                    Toast.makeText(activity,"请授权手机定位相关权限！",Toast.LENGTH_SHORT).show();
                                    reSetScan();
                                }
                            }
                        });
                    } else {
                        // JSON with the right "s" but none of "c":"fc", "o" or "t" is rejected
                        // here.
                        Toast.makeText(this,"无效二维码！",Toast.LENGTH_LONG).show();
                        reSetScan();
                    }
                }else{
                    // Any other "s" value, including an empty one, is rejected.
                    Toast.makeText(this,"无效二维码！",Toast.LENGTH_LONG).show();
                    reSetScan();
                }
            }catch(JSONException e){
                Toast.makeText(this,"无效二维码！",Toast.LENGTH_LONG).show();
                reSetScan();
                return;
            }
        }
    }

    /**
     * ButterKnife binds this to clicks on the returns view; it only closes the scanner.
     */
    @OnClick(R.id.returns)
    void backAction(){
        finish();
    }

    /**
     * Waits 2000 ms, then calls resumeCameraPreview with this activity, which registers it as the
     * result handler again and restarts decoding. No new code is handled until two seconds after a
     * rejection.
     */
    final void reSetScan(){
        scannerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scannerView.resumeCameraPreview(activity);
            }
        }, 2000);
    }
}

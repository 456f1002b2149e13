/*
 * Retrofit declarations of the server calls. Each returns an RxJava Observable of the reply
 * wrapped in BaseEntity, except getGpsService, whose reply uses BaseGPSEntity. Most calls are form
 * POSTs carrying isadmin and the login token. updateimg sends a body built by the caller, and the
 * four @GET calls take their whole URL as an argument at call time.
 */
package com.brilarix.csht.http;

import com.brilarix.csht.entity.MenuModel;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * 服务端接口，路径相对于 MainUtil.getHost()
 */
public interface ApiProvider {

    /** 登录，返回token，未绑定设备时返回 [confirm]+提示 */
    @FormUrlEncoded
    @POST("login")
    Observable<BaseEntity<String>> login(@Field("isadmin") boolean isadmin, @Field("mobile") String mobile,
                                         @Field("password") String password, @Field("serialnum") String serialnum,
                                         @Field("mobileinfo") String mobileinfo);

    /** 申请绑定设备 */
    @FormUrlEncoded
    @POST("apply")
    Observable<BaseEntity<Boolean>> apply(@Field("isadmin") boolean isadmin, @Field("mobile") String mobile,
                                          @Field("password") String password, @Field("serialnum") String serialnum,
                                          @Field("model") String model);

    /**
     * Returns a map of user profile strings whose keys are whatever the server sends.
     */
    @FormUrlEncoded
    @POST("userinfo")
    Observable<BaseEntity<Map<String, String>>> userinfo(@Field("isadmin") boolean isadmin, @Field("token") String token);

    /** 刷新token，token无效时返回空 */
    @FormUrlEncoded
    @POST("refreshtoken")
    Observable<BaseEntity<String>> refreshtoken(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                @Field("mobileinfo") String mobileinfo);

    /** 忘记密码联系电话（无参数，不能用表单编码） */
    @POST("forgetphone")
    Observable<BaseEntity<String>> forgetphone();

    @FormUrlEncoded
    @POST("androidversion")
    Observable<BaseEntity<Map<String, String>>> androidversion(@Field("isadmin") boolean isadmin);

    /** 当前运行中的订单uuid */
    @FormUrlEncoded
    @POST("currorder")
    Observable<BaseEntity<String>> currorder(@Field("isadmin") boolean isadmin, @Field("token") String token);

    /**
     * Gson maps each element of data onto MenuModel by field name, so the JSON keys must match
     * name, icon, url, iswebview and hastitle.
     */
    @FormUrlEncoded
    @POST("querymenu")
    Observable<BaseEntity<List<MenuModel>>> querymenu(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                      @Field("type") String type);

    /** 上传头像，multipart: isadmin token file */
    @POST("updateimg")
    Observable<BaseEntity<Map<String, Object>>> updateimg(@Body RequestBody body);

    /**
     * Map<String, Object> lets Gson keep numbers, booleans and nested objects in data as their own
     * types (numbers arrive as Double), unlike the string maps of confirmOrder and finishOrder.
     */
    @FormUrlEncoded
    @POST("checkorder")
    Observable<BaseEntity<Map<String, Object>>> checkOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                           @Field("truckuuid") String truckuuid);

    /**
     * Flatcar twin of checkOrder, keyed by flatcaruuid instead of truckuuid.
     */
    @FormUrlEncoded
    @POST("checkflatcarorder")
    Observable<BaseEntity<Map<String, Object>>> checkFlatcarOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                                  @Field("flatcaruuid") String flatcaruuid);

    /**
     * The confirm, cancel, finish and edit calls all take the order's uuid. The flatcar confirm
     * and finish calls return Map<String, Object> where these return Map<String, String>, and
     * cancel and edit return Boolean in both kinds.
     */
    @FormUrlEncoded
    @POST("confirmorder")
    Observable<BaseEntity<Map<String, String>>> confirmOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                             @Field("uuid") String uuid);

    @FormUrlEncoded
    @POST("cancelorder")
    Observable<BaseEntity<Boolean>> cancelOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                @Field("uuid") String uuid);

    /**
     * lat and lng are sent as strings, so the caller chooses their format and precision; siteid is
     * sent with them.
     */
    @FormUrlEncoded
    @POST("finishorder")
    Observable<BaseEntity<Map<String, String>>> finishOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                            @Field("uuid") String uuid, @Field("lat") String lat,
                                                            @Field("lng") String lng, @Field("siteid") String siteid);

    /**
     * Sends only uuid and siteid besides the login fields; the reply data is a Boolean.
     */
    @FormUrlEncoded
    @POST("editorder")
    Observable<BaseEntity<Boolean>> editOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                              @Field("uuid") String uuid, @Field("siteid") String siteid);

    /**
     * Reply data keeps mixed value types, as in checkFlatcarOrder.
     */
    @FormUrlEncoded
    @POST("confirmflatcarorder")
    Observable<BaseEntity<Map<String, Object>>> confirmFlatcarOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                                    @Field("uuid") String uuid);

    @FormUrlEncoded
    @POST("cancelflatcarorder")
    Observable<BaseEntity<Boolean>> cancelFlatcarOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                       @Field("uuid") String uuid);

    /**
     * Same fields as finishOrder, posted to the flatcar path.
     */
    @FormUrlEncoded
    @POST("finishflatcarorder")
    Observable<BaseEntity<Map<String, Object>>> finishFlatcarOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                                   @Field("uuid") String uuid, @Field("lat") String lat,
                                                                   @Field("lng") String lng, @Field("siteid") String siteid);

    /**
     * Same fields as editOrder, posted to the flatcar path.
     */
    @FormUrlEncoded
    @POST("editflatcarorder")
    Observable<BaseEntity<Boolean>> editFlatcarOrder(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                                     @Field("uuid") String uuid, @Field("siteid") String siteid);

    /** 车队联系电话，逗号分隔 */
    @FormUrlEncoded
    @POST("querylxdhs")
    Observable<BaseEntity<String>> queryLxdhs(@Field("isadmin") boolean isadmin, @Field("token") String token,
                                              @Field("truckuuid") String truckuuid);

    /** url: MainUtil.getOrderDetailUrl */
    @GET
    Observable<BaseEntity<Map<String, String>>> getOrderDetial(@Url String url);

    /** url: MainUtil.getFlatCarOrderDetailUrl */
    @GET
    Observable<BaseEntity<Map<String, Object>>> getFlatCarOrderDetial(@Url String url);

    /** url: MainUtil.getZlPrintUrl */
    @GET
    Observable<BaseEntity<Map<String, Object>>> queryZlPrint(@Url String url);

    /** url: MainUtil.getGPSUrl */
    @GET
    Observable<BaseGPSEntity<List<Map<String, Object>>>> getGpsService(@Url String url);
}

/*
 * Stores the logged-in user as one UserRealm record in Realm. login and setUserInfo first delete
 * all existing records and then create a fresh one, and logout only deletes. The getters read the
 * first record and fall back to an empty string, or 0 for the service id, when there is no user or
 * the field is null or empty. refreshToken and setHeadImg change a field only when a record
 * already exists.
 */
package com.brilarix.csht.util;

import com.brilarix.csht.entity.UserRealm;

import io.realm.Realm;

import java.util.Map;

/**
 * 用于数据持久化的realm工具类
 */

public class UserRealmUtil {

    /**
     * @功能描述  获取引用简单统一调用
     */
    public static UserRealm getUserRealm(Realm mRealm){
        // Returns null when nobody has logged in.
        return mRealm.where(UserRealm.class).findFirst();
    }
    /**
     * Clears all user records in one transaction; login and setUserInfo call it first so that
     * findFirst sees only the new record.
     */
    public static void logout(Realm mRealm){
        mRealm.beginTransaction();
        mRealm.where(UserRealm.class).findAll().deleteAllFromRealm();
        mRealm.commitTransaction();
    }
    /**
     * @功能描述  刷新token
     */
    public static void refreshToken(Realm mRealm,String token){
        UserRealm userRealm = mRealm.where(UserRealm.class).findFirst();
        // With no stored user the new token is dropped silently, so login or setUserInfo must run
        // first.
        if(userRealm != null){
            mRealm.beginTransaction();
            userRealm.setToken(token);
            mRealm.commitTransaction();
        }
    }
    /**
     * @功能描述  刷新头像
     */
    public static void setHeadImg(Realm mRealm,String headimg){
        UserRealm userRealm = mRealm.where(UserRealm.class).findFirst();
        if(userRealm != null){
            mRealm.beginTransaction();
            userRealm.setHeadimg(headimg);
            mRealm.commitTransaction();
        }
    }
    /**
     * @功能描述  登录保存
     */
    public static void login(Realm mRealm,String token){
        logout(mRealm);
        mRealm.beginTransaction();
        // Only the token is set; every other field of the new record keeps its default.
        UserRealm userRealm = mRealm.createObject(UserRealm.class);
        userRealm.setToken(token);
        mRealm.commitTransaction();
    }
    /**
     * @功能描述  登录保存
     */
    public static void setUserInfo(Realm mRealm,Map<String, String> params){
        // Replaces the whole record rather than merging, so a key missing from params leaves that
        // field null instead of keeping the old value.
        logout(mRealm);
        mRealm.beginTransaction();
        UserRealm userRealm = mRealm.createObject(UserRealm.class);
        userRealm.setToken(params.get("token"));
        userRealm.setUuid(params.get("uuid"));
        userRealm.setName(params.get("name"));
        userRealm.setMobile(params.get("mobile"));
        userRealm.setHeadimg(params.get("headimg"));
        userRealm.setStatus(params.get("status"));
        userRealm.setCreate_time(params.get("create_time"));
        userRealm.setTruck_num(params.get("truck_num"));
        userRealm.setMotorcade_name(params.get("motorcade_name"));
        userRealm.setServiceid(params.get("serviceid"));
        mRealm.commitTransaction();
    }
    /**
     * @功能描述  token
     */
    public static String getToken(Realm mRealm){
        UserRealm userRealm = mRealm.where(UserRealm.class).findFirst();
        String token="";
        // Treats a null token and an empty token the same and returns "".
        if(userRealm != null&& userRealm.getToken()!=null&& !userRealm.getToken().equals("")){
            token = userRealm.getToken();
        }
        return token;
    }
    /**
     * @功能描述  uuid
     */
    public static String getUseruuid(Realm mRealm){
        UserRealm userRealm = mRealm.where(UserRealm.class).findFirst();
        String uuid="";
        if(userRealm != null&& userRealm.getUuid()!=null&& !userRealm.getUuid().equals("")){
            uuid = userRealm.getUuid();
        }
        return uuid;
    }

    /**
     * @功能描述  ServiceId
     */
    public static long getServiceId(Realm mRealm){
        UserRealm userRealm = mRealm.where(UserRealm.class).findFirst();
        // Default "0" makes a missing user or service id parse to 0.
        String serviceId="0";
        if(userRealm != null&& userRealm.getServiceid()!=null&& !userRealm.getServiceid().equals("")){
            serviceId = userRealm.getServiceid();
        }
        // A stored service id that is not a whole number, e.g. "abc", makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(serviceId);
    }
    /**
     * @功能描述  heading img
     */
    public static String getHeadImg(Realm mRealm){
        UserRealm userRealm = mRealm.where(UserRealm.class).findFirst();
        String headimg="";
        if(userRealm != null&& userRealm.getHeadimg()!=null&& !userRealm.getHeadimg().equals("")){
            headimg = userRealm.getHeadimg();
        }
        return headimg;
    }

}

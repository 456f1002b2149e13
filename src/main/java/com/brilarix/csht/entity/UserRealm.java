/*
 * Realm-stored user record whose eleven fields are all Strings with plain getters and setters,
 * including a login token and a service id. No field is marked as a primary key, so nothing in
 * this class stops two stored users from sharing the same uuid.
 */
package com.brilarix.csht.entity;

import io.realm.RealmObject;

public class UserRealm extends RealmObject {
    private String uuid;
    private String name;
    private String mobile;
    private String headimg;
    /**
     * Free text; no set of allowed values is enforced here.
     */
    private String status;
    /**
     * Kept as text; nothing here parses it or checks its format.
     */
    private String create_time;
    private String creator;
    private String truck_num;
    private String motorcade_name;
    /**
     * Stored as text alongside the profile fields in the same record.
     */
    private String token;
    /**
     * A String, unlike the long serviceId in RunningRealm, so comparing the two values needs a
     * conversion.
     */
    private String serviceid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHeadimg() {
        return headimg;
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getTruck_num() {
        return truck_num;
    }

    public void setTruck_num(String truck_num) {
        this.truck_num = truck_num;
    }

    public String getMotorcade_name() {
        return motorcade_name;
    }

    public void setMotorcade_name(String motorcade_name) {
        this.motorcade_name = motorcade_name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getServiceid() {
        return serviceid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }
}

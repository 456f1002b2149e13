/*
 * Realm-stored pair of a version string and an APK file name, both plain Strings with no format
 * check and no primary key.
 */
package com.brilarix.csht.entity;

import io.realm.RealmObject;

public class VersionRealm extends RealmObject{
    private String version;
    private String apkName;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }
}

/*
 * Handles the app version response for a LoadingActivity, following the same steps as the observer
 * built inside LoadingActivity.checkAppVersion. When the returned version differs from the literal
 * 1.9, it shows the update dialog through the activity. Otherwise, or after the neutral or
 * positive choice, it resumes startup with initView. Only the neutral and positive choices take a
 * step here.
 */
package com.brilarix.csht.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.update.UpdateService;
import com.brilarix.csht.util.L;
import com.brilarix.csht.util.MainUtil;

import java.util.Map;

class VersionCheckObserver extends BaseHttpObserver<Map<String, String>> {
    /**
     * Used through its activity field for the finishing check, the toast and the browser launch.
     * The dialog, the service and initView are reached on the object itself.
     */
    final LoadingActivity loadingActivity;
    final boolean isShowToast;
    VersionCheckObserver(LoadingActivity loadingActivity, boolean isShowToast){
        this.loadingActivity = loadingActivity;
        this.isShowToast = isShowToast;
    }
    @Override
    protected void onSuccess(BaseEntity<Map<String, String>> t) {
        // Does nothing once the activity is finishing, so no dialog or toast appears on a closing
        // screen.
        if (!MainUtil.isActivityFishing(loadingActivity.activity)) {
            final Map<String, String> data = t.getData();
            // 更新
            L.v("versionInfo", data);
            // Compares against the fixed string 1.9, not the build's version name. Any other
            // value, including a missing version, shows the dialog.
            if (!"1.9".equals(data.get("version"))) {
                loadingActivity.showUpdateConfirm("检测到新版本V"+data.get("version")+"，点击确定更新！\r\n【如果自动下载无法进行，请采用手动下载】！", new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (which == DialogAction.NEUTRAL) {
                            // 打开外部浏览器下载apk
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(MainUtil.getDownloadApkUrl());
                            intent.setData(content_url);
                            loadingActivity.activity.startActivity(intent);
                            loadingActivity.initView();
                        } else if (which == DialogAction.POSITIVE) {
                            loadingActivity.startService(new Intent(loadingActivity, UpdateService.class)
                                    .putExtra("url", data.get("apkName"))
                                    .putExtra("ver", data.get("version")));
                            loadingActivity.initView();
                        }
                    }
                });
            }else{
                if (isShowToast){
                    Toast.makeText(loadingActivity.activity, "当前已是最新版本！", Toast.LENGTH_SHORT).show();
                }
                loadingActivity.initView();
            }
        }
    }

    @Override
    public void onComplete() {
        // Hides the loading text the activity may have shown before the request.
        loadingActivity.dismissLoading();
    }

}

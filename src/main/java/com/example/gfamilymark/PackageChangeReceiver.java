/*
 * Keeps the game store and page in step with package broadcasts that JsBridge registers. An
 * install marks the game installed, tells the page and deletes the downloaded APK. A real
 * uninstall deletes the store record and tells the page.
 */
package com.example.gfamilymark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

/**
 * 应用安装、卸载广播接收器
 *
 */
class PackageChangeReceiver extends BroadcastReceiver {

    private final JsBridge jsBridge;

    PackageChangeReceiver(JsBridge jsBridge){
        this.jsBridge = jsBridge;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            // The data URI has the form package:<name>, so the scheme-specific part is the bare
            // package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            Log.i(JsBridge.TAG, "ACTION_PACKAGE_ADDED= " + packageName);
            jsBridge.webView.loadUrl("javascript:android.installOk(\"" + packageName + "\")");//网页回调
            jsBridge.gameStore.setStateByPackName(InstallStateCodes.STATE_INSTALLED, packageName);//更改数据库状态信息
            //安装完成后，删除安装包
            final String loadFileName = jsBridge.gameStore.getApkNameByPackName(packageName);
            // Null when no store record has this package; nothing is deleted then.
            if (loadFileName != null) {
                File file = new File(jsBridge.downloadDir, loadFileName);
                jsBridge.deleteFileAsync(file);
            }
        }
        // an update removes the old version with EXTRA_REPLACING before it adds the new one
        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            // The store record is deleted first, then the page's uninstallOk is called with the
            // same name.
            jsBridge.gameStore.deleteByPackName(packageName);
            jsBridge.webView.loadUrl("javascript:android.uninstallOk(\"" + packageName + "\")");
            Log.i(JsBridge.TAG, "ACTION_PACKAGE_REMOVED= " + packageName);
        }
    }
}

/*
 * Pauses every downloading game when connectivity is lost and resumes them when it returns.
 * JsBridge.pausedIds holds the games paused this way. Only ids in that list are resumed, so
 * downloads the user paused stay paused.
 */
package com.example.gfamilymark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络监听广播接收器
 *
 */
class NetworkChangeReceiver extends BroadcastReceiver {

    private final JsBridge jsBridge;

    NetworkChangeReceiver(JsBridge jsBridge){
        this.jsBridge = jsBridge;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            ConnectivityManager manager = (ConnectivityManager) jsBridge.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo(); // 获取活动网络连接信息
            // A null active network counts as disconnected. A network that is present but not yet
            // CONNECTED changes nothing.
            if (activeNetwork != null) { // 注意一：
                // NetworkInfo对象为空 则代表没有网络
                if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    // 注意二：
                    // 网络为连接状态则之后的状态为CONNECTED状态
                    Log.d("markjs", "网络状态已经改变  CONNECTED");

                    final List<Integer> downPause = new ArrayList<Integer>();// 已经暂停等待续联的下载列表
                    // The loop works on a copy, so removing ids from pausedIds inside it does not
                    // throw ConcurrentModificationException.
                    downPause.addAll(jsBridge.pausedIds);
                    // 处理
                    for (Integer i : downPause) {
                        Log.d("markjs", "getDownPause" + i);
                        // resumeDownload re-queues the game. The remove after it takes a boxed
                        // Integer, so it removes by value and not by index, one occurrence per
                        // pass.
                        jsBridge.resumeDownload(i);
                        // 删除暂停任务
                        jsBridge.pausedIds.remove(i);
                    }
                    return;
                }
            } else {
                Log.d("markjs", "网络状态已经改变  DISCONNECTED");

                // Each drop pauses every downloading game and adds its id, so repeated drops with
                // no reconnect between them can list an id twice. Both copies are cleared on
                // reconnect.
                final List<Integer> downActive = jsBridge.gameStore.getDownloadingGameIds();

                for (Integer i : downActive) {
                    Log.d("markjs", "setDownPause" + i);
                    // 暂停所有任务，网络恢复后续传
                    jsBridge.pausedIds.add(i);
                    jsBridge.pauseDownload(i);
                }
            }
        }
    }
}

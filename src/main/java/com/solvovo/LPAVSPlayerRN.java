/*
 * Exposes the shared audio player to JavaScript. The React methods forward playback controls and
 * queries straight to the player and answer through callbacks. A local broadcast receiver
 * registered in the constructor relays player state changes as LPVSPlayerStateChangeNotify events.
 * An idle state also clears the current music info held in MainApplication's companion, which is
 * the same value getCurrentMusicInfo returns and the account module clears on logout.
 */
package com.solvovo;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.util.HashMap;
import java.util.Map;

public class LPAVSPlayerRN extends ReactContextBaseJavaModule {
    private final LPAVSManager lpavsManager;
    private final LPAVSPlayer zentaLiaAVSPlayer;

    private final ReactApplicationContext mReactContext;
    /**
     * Both the receiver's filter and onReceive match against this one constant, so they stay in
     * step.
     */
    private final static String PLAYER_STATE_CHANGE_RECEIVER_ACTION = "com.zentalia.LPVSPlayerStateChangeNotify";

    public LPAVSPlayerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;

        {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
            // process reach the receiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction(PLAYER_STATE_CHANGE_RECEIVER_ACTION);
            filter.setPriority(Integer.MAX_VALUE);
            LocalBroadcastManager.getInstance(mReactContext).registerReceiver(
                    new PlayerStateReceiver(), filter);
        }

        lpavsManager = LPAVSManager.getInstance(mReactContext);
        zentaLiaAVSPlayer = lpavsManager.getPlayer();
    }

    // 播放状态变化监听
    class PlayerStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            if(PLAYER_STATE_CHANGE_RECEIVER_ACTION.equals(intent.getAction())) {
                // 播放状态通知广播
                int playerState = intent.getIntExtra("com.zentalia.lpvr.avslib.PLAYER_STATE", -1);
                // -1 is the default when the broadcast lacks the state extra; such broadcasts are
                // ignored.
                if(playerState != -1) {
                    sendEvent("LPVSPlayerStateChangeNotify", playerState);

                    // 空闲状态，清空当前音乐信息
                    if(playerState == LPAVSPlayer.STATE_IDLE) {
                        // After this, getCurrentMusicInfo stops answering until new info is
                        // stored.
                        MainApplication.Companion.setCurrentMusicInfo(null);
                    }
                }
            }
        }
    }

    @Override
    public Map<String, Object> getConstants() {//导出常值给js端
            // Gives JS names for player state numbers 0 to 5, so it can compare them against the
            // numbers in state-change events.
            Map<String, Object> constants = new HashMap<>();

            Map<String, Integer> playerStates = new HashMap<>();
            playerStates.put("lp_player_state_idle", 0);
            playerStates.put("lp_player_state_playing", 1);
            playerStates.put("lp_player_state_stopped", 2);
            playerStates.put("lp_player_state_paused", 3);
            playerStates.put("lp_player_state_bufferUnderrun", 4);
            playerStates.put("lp_player_state_finished", 5);

            constants.put("lp_player_state", playerStates);
            return constants;
    }

    @ReactMethod
    public void pause(){//暂停
        zentaLiaAVSPlayer.pause();
    }
    @ReactMethod
    public void play(){//播放
        zentaLiaAVSPlayer.play();
    }

    @ReactMethod
    public void next(){//下一首
        zentaLiaAVSPlayer.next();
    }
    @ReactMethod
    public void previous(){//上一首
        zentaLiaAVSPlayer.previous();
    }

    //设置音量
    @ReactMethod
    public void setVolume(int value){
        // The value is passed through unchanged; no range check is made here.
        zentaLiaAVSPlayer.setCurrentVolume(value);
    }
    //当前是否在播放
    @ReactMethod
    public void getIsPlaying(Callback callback){
        callback.invoke(zentaLiaAVSPlayer.isPlaying());
    }
    //当前音频时长
    @ReactMethod
    public void getDuration(Callback callback){
        callback.invoke(zentaLiaAVSPlayer.getDuration());
    }
    //当前音频进度时间
    @ReactMethod
    public void getCurrentTime(Callback callback){
        callback.invoke(zentaLiaAVSPlayer.getCurrentTime());
    }
    //当前音量
    @ReactMethod
    public void getVolume(Callback callback){
        callback.invoke(zentaLiaAVSPlayer.getVolume());
    }
    //获取当前播放状态
    @ReactMethod
    public void getState(Callback callback){
        callback.invoke(zentaLiaAVSPlayer.getState());
    }
    //返回最近一次播放的音乐响应信息
    @ReactMethod
    public void getCurrentMusicInfo(Callback callback){
        // With no stored info the callback is never invoked, so JS receives nothing rather than a
        // null value.
        if(null == MainApplication.Companion.getCurrentMusicInfo()) {
            return;
        }

        callback.invoke(MainApplication.Companion.getCurrentMusicInfo());
    }

    /**
     * Emits only while a JS instance is active; otherwise the state change is lost.
     */
    private void sendEvent(String eventName,  int params) {
        if(null != mReactContext && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    @Override
    public String getName() {
        return "LPAVSPlayerRN";
    }
}

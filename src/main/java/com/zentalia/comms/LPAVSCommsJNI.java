/*
 * Java side of a native comms library: a lazily created singleton that exposes the native entry
 * points and carries callbacks back out. Each comms… or handleComms… wrapper posts one native call
 * as a task on the executor from ThreadPoolUtil, returns at once and drops the native int result.
 * The void on… callbacks log their arguments and forward them to the single listener, if one is
 * set. The int callbacks always return the success code: two of them drive the phone through
 * PhoneUtil.
 */
package com.zentalia.comms;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

public class LPAVSCommsJNI {

    private final String TAG = this.getClass().getSimpleName();

    private LPAVSCommsListener mLPAVSCommsListener;
    /**
     * These native methods are bound in zentalia_comms. The static block loads it when the class
     * is initialized, before any of them can run.
     */
    public native int acceptCall();

    public native SipUserAgentStateContext getSipUserAgentStateContext();

    public native void stop();

    public native int handleDirective(String name, String payload);

    public native int handleNetworkConnectivityEvent(boolean connected, String ip);

    public native int handleAvsConnectivityEvent(boolean connected);

    public native int muteSelf();

    public native int unmuteSelf();

    public native int muteOther();

    public native int unmuteOther();

    public native int notifyNativeCallRinging(int callDirection, String number);

    public native int notifyNativeCallActivated();

    public native int notifyNativeCallTerminated();

    public native int startSipUserAgent(String ip);

    public native int stopCall();

    public native void initSipUserAgent(String certsPath, String clientDeviceType, String serverDomain);

    static {
        // If the library cannot be loaded, loadLibrary throws UnsatisfiedLinkError, class
        // initialization fails and get() cannot hand out an instance.
        System.loadLibrary("zentalia_comms");
    }

    // 必须是static 修饰
    private static class InstanceHolder {
        /**
         * The holder is initialized only when get() first reads INSTANCE, so the singleton is
         * created lazily, and class-initialization locking limits creation to one instance across
         * threads.
         */
        private static LPAVSCommsJNI INSTANCE = new LPAVSCommsJNI();
    }

    private LPAVSCommsJNI() {
    }

    //获取单例
    public static LPAVSCommsJNI get() {
        return LPAVSCommsJNI.InstanceHolder.INSTANCE;
    }

    /**
     * With no listener set, the event is only logged and then dropped.
     */
    public void onSendEvent(String nameSpace, String name, String payload) {
        Logger.info(TAG, "onSendEvent : interface = " + nameSpace + " , name = " + name + " , payload = " + payload);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onSendEvent(nameSpace, name, payload);
        }
    }

    /**
     * There is one listener slot, so each call replaces the previous listener, and passing null
     * turns off forwarding for every callback while logging continues.
     */
    public void setLPAVSCommsListener(LPAVSCommsListener lpavsCommsListener) {
        this.mLPAVSCommsListener = lpavsCommsListener;
    }
    public void onStateUpdated(SipUserAgentStateInfo sipUserAgentStateInfo) {
        Logger.info(TAG, "onStateUpdated  sipUserAgentStateInfo: " + sipUserAgentStateInfo);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onStateUpdated(sipUserAgentStateInfo);
        }
    }

    public  void onAcquireCommunicationsChannelFocus(int callType) {
        Logger.info(TAG, "onAcquireCommunicationsChannelFocus  callType: " + callType);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onAcquireCommunicationsChannelFocus(callType);
        }
    }

    public  void onReleaseCommunicationsChannelFocus(int callType) {
        Logger.info(TAG, "onReleaseCommunicationsChannelFocus  callType: " + callType);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onReleaseCommunicationsChannelFocus(callType);
    }
    }

    /**
     * Logs at debug level rather than info, then passes the level and message through unchanged.
     */
    public  void onLogWrite(int logLevel, String message) {
        Logger.debug(TAG, "onLogWrite logLevel: " + logLevel + "  logMessage: " + message);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onLogWrite(logLevel, message);
        }
    }

    /**
     * Returns the success code whether or not a listener is present to act on the number.
     */
    public int onNativeCallDial(String number) {
        Logger.info(TAG, "onNativeCallDial  phoneNumber: " + number);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onNativeCallDial(number);
        }
        return AlexaCommsErrorCode.AC_SUCCESS.getValue();
    }

    /**
     * Answers the ringing call on the calling thread and reports success even when PhoneUtil
     * returns early for a missing permission or a null TelecomManager.
     */
    public int onNativeCallAccept() {
        Logger.info(TAG, "onNativeCallAccept");
        PhoneUtil.acceptCall();
        return AlexaCommsErrorCode.AC_SUCCESS.getValue();
    }
    /**
     * Same pattern for hanging up: PhoneUtil.endCall chooses the API by platform release, and its
     * outcome does not change the returned code.
     */
    public int onNativeCallHangup() {
        Logger.info(TAG, "onNativeCallHangup");
        PhoneUtil.endCall();
        return AlexaCommsErrorCode.AC_SUCCESS.getValue();
    }
    /**
     * Only logs the context; nothing is stored or forwarded.
     */
    public int onNativeCallContextRequest(NativeCallContext context) {
        Logger.info(TAG, "onNativeCallContextRequest  =>  " + context);
        return AlexaCommsErrorCode.AC_SUCCESS.getValue();
    }

    /**
     * The arguments map in order to initSipUserAgent's certsPath, clientDeviceType and
     * serverDomain, and the caller gets no signal when the call completes.
     */
    public void initComms(final String certsPath, final String deviceTypeId, final String hostAddress){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        initSipUserAgent(certsPath,deviceTypeId,hostAddress);
                    }
                });
    }

    public void startComms(final String ipAddress){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        startSipUserAgent(ipAddress);
                    }
                });
    }

    /**
     * Returning from this method does not mean the native side has stopped, only that the task was
     * handed to the executor.
     */
    public void stopComms(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                });
    }

    /**
     * The direction code and the number reach notifyNativeCallRinging unchanged.
     */
    public void notifyCommsNativeCallRinging(final int nativeCallDirection, final String phoneNumber){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyNativeCallRinging(nativeCallDirection,phoneNumber);
                    }
                });
    }

    public void notifyCommsNativeCallActivated(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyNativeCallActivated();
                    }
                });
    }

    public void notifyCommsNativeCallTerminated(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyNativeCallTerminated();
                    }
                });
    }

    /**
     * Any failure code from handleDirective is lost because run() ignores the return value.
     */
    public void handleCommsDirective(final String name, final String payload){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        handleDirective(name,payload);
                    }
                });
    }

    public void handleCommsNetworkConnectivityEvent(final boolean connected, final String ipAddress){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        handleNetworkConnectivityEvent(connected,ipAddress);
                    }
                });
    }
    public void handleCommsAvsConnectivityEvent(final boolean connected){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        handleAvsConnectivityEvent(connected);
                    }
                });
    }

    /**
     * Acts only on the native side; unlike onNativeCallAccept, it does not call PhoneUtil.
     */
    public void acceptCommsCall(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        acceptCall();
                    }
                });
    }
    public void stopCommsCall(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        stopCall();
                    }
                });
    }

    /**
     * The four mute and unmute wrappers each post one call with no arguments as a separate task,
     * so the order in which they run depends on the executor returned by getCachedThread.
     */
    public void commsMuteOther(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        muteOther();
                    }
                });
    }

    public void commsUnmuteOther(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        unmuteOther();
                    }
                });
    }

    public void commsMuteSelf(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        muteSelf();
                    }
                });
    }

    public void commsUnmuteSelf(){
        ThreadPoolUtil.getInstance().getCachedThread().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        unmuteSelf();
                    }
                });
    }
}

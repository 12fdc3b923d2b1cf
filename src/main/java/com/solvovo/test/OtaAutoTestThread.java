/*
 * Test thread that takes OTA test commands from messages received through its MqttTestThread base
 * and publishes a JSON result for each one. onMessageArrived finds the command name in the text
 * and posts a Message whose what is that command's index in COMMAND_NAMES. handleCommand parses
 * the JSON, reads its tid and calls the matching LPBTOTATestRN method with a callback. The push
 * methods publish a result only if its tid directly follows the last published one, tracked in
 * lastTid.
 */
package com.solvovo.test;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.mqtt.view.MqttTestThread;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaAutoTestThread extends MqttTestThread {

    /**
     * Array order matters: each index is the what code used in onMessageArrived and in the switch
     * of handleCommand.
     */
    private static String[] COMMAND_NAMES = {"testBTOTACheck", "testBTOTAStart", "testBTOTAGetResult", "testBTOTAReconnect"};
    private StringBuilder jsonBuilder = new StringBuilder();
    /**
     * tid of the last published result; the next result is published only if its tid equals this
     * plus one.
     */
    private int lastTid = 0;

    public OtaAutoTestThread(Context ctx) {
        super(ctx);
    }

    @Override
    public void onMessageArrived(String topic, String message) {
        super.onMessageArrived(topic, message);
        if (!isTestEnabled())
            return;
        if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(message))
            return;

        // Commands are found by substring in the raw text and checked in array order, so only the
        // first name found is dispatched.
        if (message.contains(COMMAND_NAMES[0])) {
            Message.obtain(getHandler(), 0, message).sendToTarget();
        } else if (message.contains(COMMAND_NAMES[1])) {
            Message.obtain(getHandler(), 1, message).sendToTarget();
        } else if (message.contains(COMMAND_NAMES[2])) {
            Message.obtain(getHandler(), 2, message).sendToTarget();
        } else if (message.contains(COMMAND_NAMES[3])) {
            Message.obtain(getHandler(), 3, message).sendToTarget();
        }
    }

    @Override
    public void log(String message) {
        Logger.info("OTAAutoTest", message);
    }

    @Override
    public void handleCommand(int what, String message) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // optInt gives 0 when tid is absent or not numeric.
        int tid = jsonObject.optInt("tid");
        log("handleMessage:  tid: " + tid + "  name: " + COMMAND_NAMES[what] + "   --> this.lastTid: " + lastTid);
        // A tid below lastTid is taken as a restarted sequence: with lastTid 7 and tid 3, lastTid
        // becomes 2, so the result for 3 is published. A tid that skips ahead, such as 6 after 3,
        // is never published.
        if (lastTid > tid) {
            lastTid = tid - 1;
        }
        switch (what) {
            case 0:
                long otaCheckStartTime = System.currentTimeMillis();
                // The start time and tid are captured in the lambda, so the published duration is
                // the time in milliseconds from receiving the command until the result callback.
                LPBTOTATestRN.getInstance().check((code, result) -> pushCheckResult(tid, otaCheckStartTime, code, result));
                break;
            case 1:
                long otaStartStartTime = System.currentTimeMillis();
                LPBTOTATestRN.getInstance().start((code, result) -> pushStartResult(tid, otaStartStartTime, code, result));
                break;
            case 2:
                long otaGetResultStartTime = System.currentTimeMillis();
                LPBTOTATestRN.getInstance().getResult((code, result) -> pushGetResultResult(tid, otaGetResultStartTime, code, result));
                break;
            case 3:
                long otaReconnectStartTime = System.currentTimeMillis();
                LPBTOTATestRN.getInstance().testReconnect((code, result) -> pushReconnectResult(tid, otaReconnectStartTime, code, result));
                break;
        }

    }

    private void pushCheckResult(int tid, long startTime, int code, String result) {
        // A result that arrives out of order or twice for the same tid fails this test and is
        // dropped without publishing.
        if (this.lastTid != tid - 1) return;
        lastTid = tid;
        String json = buildResultJson(tid, System.currentTimeMillis() - startTime, code, result);
        log("push --->  check:  " + json);
        publish(json);
    }

    private void pushStartResult(int tid, long startTime, int code, String result) {
        if (this.lastTid != tid - 1) return;
        lastTid = tid;
        String json = buildResultJson(tid, System.currentTimeMillis() - startTime, code, result);
        log("push --->  start:  " + json);
        publish(json);
    }

    private void pushGetResultResult(int tid, long startTime, int code, String result) {
        if (this.lastTid != tid - 1) return;
        lastTid = tid;
        String json = buildResultJson(tid, System.currentTimeMillis() - startTime, code, result);
        log("push --->  getResult:  " + json);
        publish(json);
    }

    private void pushReconnectResult(int tid, long startTime, int code, String result) {
        if (this.lastTid != tid - 1) return;
        lastTid = tid;
        String json = buildResultJson(tid, System.currentTimeMillis() - startTime, code, result);
        log("push --->  reconnect:  " + json);
        publish(json);
    }

    /**
     * One StringBuilder is reused and cleared on each call. The output looks like
     * {"tid":5,"cid":"<client id>","data":{"duration":120,"state":0,"description":"..."}}.
     */
    private String buildResultJson(int tid, long costTime, int resultCode, String detail) {
        jsonBuilder.setLength(0);
        return jsonBuilder.append("{\"tid\":").append(String.valueOf(tid)).append(",")
                .append("\"cid\":\"").append(getClientId()).append("\",")
                .append("\"data\":{")
                .append("\"duration\":").append(String.valueOf(costTime)).append(",")
                .append("\"state\":").append(String.valueOf(resultCode)).append(",")
                // escape the description so messages with quotes stay valid JSON
                .append("\"description\":").append(JSONObject.quote(detail))
                .append("}}")
                .toString();
    }
}

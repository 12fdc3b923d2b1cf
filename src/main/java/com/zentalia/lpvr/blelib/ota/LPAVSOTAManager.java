/*
 * Runs a firmware update as a small state machine on the main looper, with mStage -1 idle, 0
 * download, 1 transfer and 2 reboot. start queries and downloads on a pool thread, then sends the
 * subclass's start frame. The chip's replies come back through onStartAcked, onBlockAcked,
 * onRebooting and onTransferFailed. finish or fail ends every path and clears mUpgrading, which
 * also silences progress. The static sUpgrading lets the manager created after the reboot pass new
 * device information to the one still running.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Firmware update of the car kit, the flow that all chips share: check the cloud's OTA endpoint (the
 * OTA_URL setting) for the device's project, hardware and version; download the image (stage 0); hand it
 * to the chip in blocks, in the framing of the subclass (stage 1); let the kit reboot (stage 2) and
 * confirm its new version through deviceinfoReceived. Errors: 0 connect timeout, 1 download, 2 upgrade,
 * 3 reboot timeout, 4 disconnected.
 */
public abstract class LPAVSOTAManager {
    private static final String TAG = "LPAVSOTAManager";
    /**
     * A preference key whose stored value replaces DEFAULT_OTA_URL.
     */
    public static final String OTA_URL = "ota_url";
    private static final String DEFAULT_OTA_URL = "https://api.vendor.example/apiv1/ota/check";
    /**
     * Once the chip says it is rebooting, device information with the target version must arrive
     * within 30 seconds or the update fails with error 3.
     */
    private static final long REBOOT_TIMEOUT_MS = 30000;
    /**
     * Image bytes per block frame; block n covers bytes n*128 up to (n+1)*128.
     */
    protected static final int BLOCK_SIZE = 128;
    /** The manager whose update runs: a reboot makes a new manager for the device, which hands it on. */
    private static LPAVSOTAManager sUpgrading;

    protected final Context mContext;
    protected final LPAVSBTManager mBtManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mClient = new OkHttpClient();
    private LPAVSOTAManagerCallback mCallback;
    private DeviceInformation mDeviceInformation;
    private OtaEntity mTarget;
    private byte[] mImage;
    /**
     * -1 idle, 0 download, 1 transfer, 2 reboot; replies from the chip are acted on only in the
     * stage they belong to.
     */
    private int mStage = -1;
    protected boolean mUpgrading;
    private final Runnable mRebootTimeout = new Runnable() {
        @Override
        public void run() {
            fail(3);
        }
    };

    protected LPAVSOTAManager(Context context, LPAVSBTManager btManager) {
        mContext = context;
        mBtManager = btManager;
    }

    public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback) {
        mCallback = callback;
    }

    public LPAVSOTAManagerCallback getLPAVSOTAManagerCallback() {
        return mCallback;
    }

    public boolean isUpgrading() {
        return mUpgrading;
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    static int compareVersions(String a, String b) {
        // A null version counts as having no parts, and each missing part reads as "0", so "1.2"
        // equals "1.2.0". "1.10" is newer than "1.9" because 10 > 9. A non-numeric pair such as
        // "1a" and "1b" falls back to string order.
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Integer.compare(Integer.parseInt(p.trim()), Integer.parseInt(q.trim()));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static boolean isNewer(OtaEntity ota, DeviceInformation info) {
        int main = compareVersions(ota.getMainVersion(), info.getMainVersion());
        // The sub-version decides only when the main versions are equal.
        return main > 0 || (main == 0 && compareVersions(ota.getSubVersion(), info.getSubVersion()) > 0);
    }

    /** Asks the OTA endpoint for the newest firmware of the device; throws with the server's message. */
    private OtaEntity query(DeviceInformation info) throws IOException {
        String url = Uri.parse(AvsUtil.getPreferences(mContext).getString(OTA_URL, DEFAULT_OTA_URL)).buildUpon()
                .appendQueryParameter("project", info.getProject())
                .appendQueryParameter("hardware", info.getHardware())
                .appendQueryParameter("mainVersion", info.getMainVersion())
                .appendQueryParameter("subVersion", info.getSubVersion()).build().toString();
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            // The body is parsed before the status check so that a refusal can carry the server's
            // message; otherwise the message falls back to the HTTP code. A code other than 0, or
            // no result, also counts as failure.
            OtaAnswer answer = GsonCore.fromJson(response.body().string(), OtaAnswer.class);
            if (!response.isSuccessful() || answer == null || answer.code != 0 || answer.result == null) {
                throw new IOException(answer == null || answer.message == null ? "OTA check failed: " + response.code() : answer.message);
            }
            return answer.result;
        }
    }

    private static class OtaAnswer {
        int code;
        String message;
        OtaEntity result;
    }

    public void check(final CheckOTACallback callback) {
        // Captured now; without device information the check reports an IllegalStateException
        // through onError, on the main thread.
        final DeviceInformation info = mDeviceInformation;
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (info == null) {
                        throw new IllegalStateException("no device information");
                    }
                    final OtaEntity ota = query(info);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // null tells the caller that no newer firmware is available.
                            callback.onSuccess(isNewer(ota, info) ? new OtaNotifyEntity(info.getMainVersion(), info.getSubVersion(), ota) : null);
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    public void start() {
        final DeviceInformation info = mDeviceInformation;
        // An update already running, or no device information yet, makes start do nothing, without
        // any callback.
        if (mUpgrading || info == null) {
            return;
        }
        mUpgrading = true;
        sUpgrading = this;
        mStage = 0;
        progress(0, 0f);
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The endpoint is queried again instead of reusing an earlier check; firmware
                    // that is not newer ends the update with error 1.
                    OtaEntity ota = query(info);
                    if (!isNewer(ota, info)) {
                        throw new IOException("no newer firmware");
                    }
                    final byte[] image = download(ota.getUrl());
                    mTarget = ota;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // stop or fail may have run during the download; the image is then
                            // dropped.
                            if (mUpgrading && mStage == 0) {
                                mImage = image;
                                mStage = 1;
                                progress(1, 0f);
                                // Only the start frame goes now; the first block follows the
                                // chip's start acknowledgement.
                                mBtManager.sendData(frameStart(image.length));
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, "download failed: " + e.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mUpgrading && mStage == 0) {
                                fail(1);
                            }
                        }
                    });
                }
            }
        });
    }

    private byte[] download(String url) throws IOException {
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("download: " + response.code());
            }
            long length = response.body().contentLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            InputStream in = response.body().byteStream();
            int n;
            // stop clears mUpgrading and ends the loop early; the partial image is then dropped by
            // the stage check in start.
            while ((n = in.read(buffer)) > 0 && mUpgrading) {
                out.write(buffer, 0, n);
                // contentLength is -1 when the server gives no length, and then no download
                // progress is reported.
                if (length > 0) {
                    progress(0, (float) out.size() / length);
                }
            }
            return out.toByteArray();
        }
    }

    private void progress(final int stage, final float progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, so progress queued before finish is not delivered.
                if (mCallback != null && mUpgrading) {
                    mCallback.lpavsOTAUpgrading(stage, progress);
                }
            }
        });
    }

    private int blocks() {
        // Rounds up: a 300-byte image gives (300 + 127) / 128 = 3 blocks of 128, 128 and 44 bytes.
        return (mImage.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
    }

    /** The chip took the start of the transfer: the first block goes. */
    protected void onStartAcked() {
        // -1 makes the next block 0.
        onBlockAcked(-1);
    }

    /** The chip took block seq: the next block goes, or the end of the transfer after the last. */
    protected void onBlockAcked(int seq) {
        if (!mUpgrading || mStage != 1) {
            return;
        }
        // With 3 blocks: the start ack sends block 0 with no progress, ack 0 reports 1/3 and sends
        // block 1, and ack 2 reports 1.0 and sends the end frame. An ack repeated for the same seq
        // sends the same block again.
        int next = seq + 1;
        if (next > 0) {
            progress(1, (float) next / blocks());
        }
        if (next < blocks()) {
            mBtManager.sendData(frameBlock(next, Arrays.copyOfRange(mImage, next * BLOCK_SIZE, Math.min(mImage.length, (next + 1) * BLOCK_SIZE))));
        } else {
            mBtManager.sendData(frameEnd());
        }
    }

    /** The chip took the image and reboots; the update ends when it is back with the new version. */
    protected void onRebooting() {
        // Only valid after the transfer; the timeout then waits for deviceinfoReceived to confirm
        // the version.
        if (!mUpgrading || mStage != 1) {
            return;
        }
        mStage = 2;
        progress(2, 1f);
        mHandler.postDelayed(mRebootTimeout, REBOOT_TIMEOUT_MS);
    }

    protected void onTransferFailed() {
        if (mUpgrading && mStage == 1) {
            fail(2);
        }
    }

    /**
     * Subclasses give the chip-specific frames; all three go out through mBtManager.sendData.
     */
    protected abstract byte[] frameStart(int size);

    protected abstract byte[] frameBlock(int seq, byte[] data);

    protected abstract byte[] frameEnd();

    /**
     * Ends the update without calling any callback.
     */
    public void stop() {
        if (mUpgrading) {
            finish();
        }
    }

    private void finish() {
        // Removes the reboot timeout so it cannot fail an update that has already ended.
        mHandler.removeCallbacks(mRebootTimeout);
        mUpgrading = false;
        mStage = -1;
        mImage = null;
        // Only the manager that owns the update clears the static link.
        if (sUpgrading == this) {
            sUpgrading = null;
        }
    }

    private void fail(int error) {
        finish();
        if (mCallback != null) {
            mCallback.lpavsOTAUpgradeFailedError(error);
        }
    }

    public void deviceDisconnect() {
        // Disconnects in stage 2 are the expected reboot and do not fail the update; the reboot
        // timeout covers those.
        if (mUpgrading && (mStage == 0 || mStage == 1)) {
            fail(4);
        }
    }

    public void deviceinfoReceived(final DeviceInformation deviceInformation) {
        // Stored even when forwarded, so this manager has current information for its own check or
        // start.
        mDeviceInformation = deviceInformation;
        if (sUpgrading != null && sUpgrading != this) {
            sUpgrading.deviceinfoReceived(deviceInformation);
            return;
        }
        if (mUpgrading && mStage == 2) {
            // Success needs both versions to equal the downloaded target exactly; any other
            // version after the reboot gives error 2.
            boolean updated = compareVersions(mTarget.getMainVersion(), deviceInformation.getMainVersion()) == 0
                    && compareVersions(mTarget.getSubVersion(), deviceInformation.getSubVersion()) == 0;
            if (!updated) {
                fail(2);
                return;
            }
            finish();
            if (mCallback != null) {
                mCallback.lpavsOTAUpgradeSuccess();
            }
        } else if (!mUpgrading) {
            // When idle, each new device information triggers a check, and only newer firmware
            // reaches the callback. During stages 0 and 1 nothing happens here.
            check(new CheckOTACallback() {
                @Override
                public void onSuccess(OtaNotifyEntity otaNotifyEntity) {
                    if (otaNotifyEntity != null && mCallback != null) {
                        mCallback.lpavsOTAManagerCanUpgradeNotify(otaNotifyEntity);
                    }
                }

                @Override
                public void onError(Exception error) {
                    Logger.debug(TAG, "OTA check: " + error.getMessage());
                }
            });
        }
    }

    /** OTA replies in the A1 80 / A2 80 or 01 FE framing. */
    public void onReceive(byte[] data) {
    }

    /** DSP OTA replies, commands 0x33 to 0x36. */
    public void onReceivedDspOtaData(byte[] data) {
    }

    /** A frame of the car kit's framing: prefix, length of what follows, then the body. */
    protected static byte[] frame(byte first, byte second, byte[] body) {
        byte[] out = new byte[4 + body.length];
        out[0] = first;
        out[1] = second;
        // The body length goes in two bytes, low byte first, so only its low 16 bits are kept; a
        // 131-byte body gives 0x83, 0x00.
        out[2] = (byte) body.length;
        out[3] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, out, 4, body.length);
        return out;
    }

    protected static byte[] withSeq(int code, int seq, byte[] data) {
        byte[] body = new byte[3 + data.length];
        body[0] = (byte) code;
        // The sequence number goes in two bytes, low byte first, so only its low 16 bits are sent.
        body[1] = (byte) seq;
        body[2] = (byte) (seq >> 8);
        System.arraycopy(data, 0, body, 3, data.length);
        return body;
    }

    protected static byte[] withSize(int code, int size) {
        // The size goes in four bytes, low byte first: 300 becomes 2C 01 00 00.
        return new byte[]{(byte) code, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)};
    }

    protected static int seqOf(byte[] data, int offset) {
        // Reads a two-byte sequence, low byte first, matching withSeq.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }
}

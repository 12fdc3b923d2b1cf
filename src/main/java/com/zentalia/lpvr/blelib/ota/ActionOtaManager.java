package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

/**
 * The transfer to an Actions chip: control frames A2 80 (01 start with the size, 03 end), data frames
 * A1 80 (02, sequence, data). The chip answers A2 80 01 ready, A1 80 02 with the sequence it took,
 * A2 80 04 rebooting, A2 80 FF failed.
 */
public class ActionOtaManager extends LPAVSOTAManager {
    private static final byte CONTROL = (byte) 0xA2;
    private static final byte DATA = (byte) 0xA1;

    public ActionOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }

    @Override
    protected byte[] frameStart(int size) {
        return frame(CONTROL, (byte) 0x80, withSize(0x01, size));
    }

    @Override
    protected byte[] frameBlock(int seq, byte[] data) {
        return frame(DATA, (byte) 0x80, withSeq(0x02, seq, data));
    }

    @Override
    protected byte[] frameEnd() {
        return frame(CONTROL, (byte) 0x80, new byte[]{0x03});
    }

    @Override
    public void onReceive(byte[] data) {
        if (data.length < 5) {
            return;
        }
        if (data[0] == DATA && data.length >= 7) {
            onBlockAcked(seqOf(data, 5));
        } else if (data[0] == CONTROL && data[4] == 0x01) {
            onStartAcked();
        } else if (data[0] == CONTROL && data[4] == 0x04) {
            onRebooting();
        } else {
            onTransferFailed();
        }
    }
}

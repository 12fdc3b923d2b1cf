package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

/**
 * The transfer to a BES chip, in 01 FE frames: 80 start with the size, 82 a block (sequence, data),
 * 84 end. The chip answers 81 ready, 83 with the sequence it took, 85 rebooting, FF failed.
 */
public class BESOtaManager extends LPAVSOTAManager {
    private static final byte FIRST = 0x01;
    private static final byte SECOND = (byte) 0xFE;

    public BESOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }

    @Override
    protected byte[] frameStart(int size) {
        return frame(FIRST, SECOND, withSize(0x80, size));
    }

    @Override
    protected byte[] frameBlock(int seq, byte[] data) {
        return frame(FIRST, SECOND, withSeq(0x82, seq, data));
    }

    @Override
    protected byte[] frameEnd() {
        return frame(FIRST, SECOND, new byte[]{(byte) 0x84});
    }

    @Override
    public void onReceive(byte[] data) {
        if (data.length < 5) {
            return;
        }
        switch (data[4] & 0xFF) {
            case 0x81:
                onStartAcked();
                break;
            case 0x83:
                if (data.length >= 7) {
                    onBlockAcked(seqOf(data, 5));
                }
                break;
            case 0x85:
                onRebooting();
                break;
            default:
                onTransferFailed();
                break;
        }
    }
}

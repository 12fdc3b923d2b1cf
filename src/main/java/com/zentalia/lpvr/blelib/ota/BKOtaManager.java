package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

import java.util.Arrays;

/**
 * The transfer to a Beken chip, as DSP OTA commands of the kit's request framing (00 80 len len cmd 80):
 * 0x33 start with the size, 0x34 a block (sequence, data), 0x35 end. The chip answers 0x33 and 0x35
 * with a status (0 ok), 0x34 with the sequence it took, and 0x36 when it reboots.
 */
public class BKOtaManager extends LPAVSOTAManager {
    public BKOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }

    private static byte[] command(int command, byte[] data) {
        byte[] body = new byte[2 + data.length];
        body[0] = (byte) command;
        body[1] = (byte) 0x80;
        System.arraycopy(data, 0, body, 2, data.length);
        return frame((byte) 0x00, (byte) 0x80, body);
    }

    @Override
    protected byte[] frameStart(int size) {
        return command(0x33, Arrays.copyOfRange(withSize(0, size), 1, 5));
    }

    @Override
    protected byte[] frameBlock(int seq, byte[] data) {
        byte[] withSeq = withSeq(0, seq, data);
        return command(0x34, Arrays.copyOfRange(withSeq, 1, withSeq.length));
    }

    @Override
    protected byte[] frameEnd() {
        return command(0x35, new byte[0]);
    }

    @Override
    public void onReceivedDspOtaData(byte[] data) {
        switch (data[4]) {
            case 0x33:
            case 0x35:
                if (data.length < 7 || data[6] != 0) {
                    onTransferFailed();
                } else if (data[4] == 0x33) {
                    onStartAcked();
                }
                break;
            case 0x34:
                if (data.length >= 8) {
                    onBlockAcked(seqOf(data, 6));
                }
                break;
            case 0x36:
                onRebooting();
                break;
        }
    }
}

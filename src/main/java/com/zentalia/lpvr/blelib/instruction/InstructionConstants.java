package com.zentalia.lpvr.blelib.instruction;

/**
 * The requests the phone sends to the car kit, framed as its replies are: byte 0 the channel (0x00
 * requests, 0x01 commands, 0x04 trigger, 0xFF audio), byte 1 0x80, bytes 2..3 the length that follows
 * (little-endian), then the command (low byte, 0x80) and its data.
 */
public class InstructionConstants {
    /** Tells the kit the phone's platform (1 Android); the kit answers 0x08 with a status, 0 for accepted. */
    public static final byte[] SET_DEVICE_INFO = {0x00, (byte) 0x80, 0x03, 0x00, 0x07, (byte) 0x80, 0x01};
    /** Asks for the kit's device information; it answers 0x06 with its JSON from byte 10. */
    public static final byte[] GET_DEVICE_INFO = {0x00, (byte) 0x80, 0x02, 0x00, 0x05, (byte) 0x80};
    /** Answers a command packet (channel 0x01). */
    public static final byte[] COMMAND_ACK = {0x01, (byte) 0x80, 0x01, 0x00, 0x00};
    /** Answers a trigger, for the normal mode, mode 1 and the alternative instruction set. */
    public static final byte[] TRIGGER_ACK = {0x04, (byte) 0x80, 0x01, 0x00, 0x00};
    public static final byte[] TRIGGER_ACK_MODE_1 = {0x04, (byte) 0x80, 0x01, 0x00, 0x01};
    public static final byte[] TRIGGER_ACK_ALT = {0x04, (byte) 0x80, 0x01, 0x00, 0x02};
    /** Answers an audio frame, for kits that pace their audio by it. */
    public static final byte[] AUDIO_DATA_ACK = {(byte) 0xFF, (byte) 0x80, 0x00, 0x00};
}

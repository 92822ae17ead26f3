/*
 * Shared static protocol state and constants. A six-byte command buffer, order, is patched in
 * place by the setters: power byte at index 1, channel byte at 2, lightness at 3 plus channel.
 * setChannel also writes the channel into the status query frame. The getters return these arrays
 * themselves, so a caller sees every later change and any write it makes lands in the shared
 * buffer. The remaining fields are GATT UUIDs, intent and preference keys, and per-channel
 * drawable ids.
 */
package com.dorvadex.yn300iii_support;

import com.dorvadex.yn300iii.R;

import java.util.UUID;

@SuppressWarnings("CanBeFinal")
public class Protocol {
    /**
     * 协议部分
     */
    private static byte[] order = {(byte) 0xae, (byte) 0xaa, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x56};
    /**
     * Indexed by a zero-based channel: setChannel(0) writes 0x01 and setChannel(7) writes 0x08;
     * any index outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    private static final byte[] chooseChannel = {(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06
            , (byte) 0x07, (byte) 0x08};
    /**
     * setPower indexes this with 0..3; a larger value throws.
     */
    private static final byte[] power = {(byte) 0xaa, (byte) 0xee, (byte) 0x33, (byte) 0x55};
    private static final byte[] connectSuccess = {(byte) 0xae, (byte) 0x33, 0x00, 0x00, 0x00, (byte) 0x56};
    private static byte[] getSituation = {(byte) 0xae, (byte) 0x55, 0x00, 0x00, 0x00, (byte) 0x56};

    private static final int POWER_POSITION = 1;
    private static final int CHANNEL_POSITION = 2;
    private static final int LIGHT_POSITION = 3;

    /**
     * Writes any index 0..5 with no check on what that byte means.
     */
    public static void setOrder(int position, byte content) {
        order[position] = content;
    }

    public static void setChannel(int channel) {
        order[CHANNEL_POSITION] = chooseChannel[channel];
        // Keeps the status query on the same channel as the command.
        getSituation[CHANNEL_POSITION] = chooseChannel[channel];
    }

    public static void setPower(int powerSwitch) {
        order[POWER_POSITION] = power[powerSwitch];
    }

    /**
     * Channels 0, 1 and 2 land at indexes 3, 4 and 5; channel 3 or higher throws.
     */
    public static void setLightness(byte data, int channel) {
        order[channel + LIGHT_POSITION] = data;
    }

    /**
     * Returns the live array, so a send reflects all setter calls made so far.
     */
    public static byte[] getOrder() {
        return order;
    }

    public static byte[] getConnectSuccess() {
        return connectSuccess;
    }

    public static byte[] getSituation() {
        return getSituation;
    }

    public enum ChChoose {
        CH1, CH2, CH3, CH4, CH5, CH6, CH7, CH8
    }

    public static final UUID serviceUUID = UUID.fromString("f000aa60-0451-4000-b000-000000000000");
    public static final UUID sendUUID = UUID.fromString("f000aa61-0451-4000-b000-000000000000");
    public static final UUID receiveUUID = UUID.fromString("f000aa63-0451-4000-b000-000000000000");
    /**
     * 0x2902 on the Bluetooth base UUID is the standard Client Characteristic Configuration
     * descriptor, written to turn on notifications.
     */
    public static final UUID desUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 蓝牙部分
     */
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final String DEVICE_NAME1 = "YONGNUO";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * 保存开关机状态
     */
    public static final String POWER = "power";
    /**
     * 通道选中
     */
    public static final String CH_CHOOSE = "ch_choose";
    /**
     * 远程页面
     */
    public static final String REMOTECONTROL = "RemoteControl";
    public static final String ADDRESS = "address";
    public static final String isConSuccess = "isConSuccess";

    /**
     * 通道总数
     */
    public static final int CH_LENGTH = 8;

    public static final int SELECT_DEVICE = 3;

    /**
     * 提示页面
     */
    public static final String HINTFLAG = "HintFlag";
    /**
     * These keys differ from the private "Hint_flag"/"First" pair that HintActivity reads and
     * writes.
     */
    public static final String FIRST = "first";
    /**
     * 选中的通道
     */
    public static int[] selected = {R.drawable.ch1_selected, R.drawable.ch2_selected, R.drawable.ch3_selected
            , R.drawable.ch4_selected, R.drawable.ch5_selected, R.drawable.ch6_selected, R.drawable.ch7_selected
            , R.drawable.ch8_selected};

    /**
     * normal and selected are parallel arrays with one entry per channel index 0..7, matching
     * CH_LENGTH.
     */
    public static int[] normal = {R.drawable.ch1_normal, R.drawable.ch2_normal, R.drawable.ch3_normal
            , R.drawable.ch4_normal, R.drawable.ch5_normal, R.drawable.ch6_normal, R.drawable.ch7_normal
            , R.drawable.ch8_normal};

    /**
     * One flag per channel, all false until set.
     */
    public static boolean[] powerOn = new boolean[CH_LENGTH];

    public static final int LEFT_BUTTON = 0;
    public static final int RIGHT_BUTTON = 1;
    /**
     * LIGHT_ON/LIGHT_OFF and LIGHT_32/LIGHT_55 reuse 0 and 1, so a stored int alone doesn't show
     * which pair it belongs to.
     */
    public static final int LIGHT_ON = 0;
    public static final int LIGHT_OFF = 1;
    public static final int LIGHT_32 = 1;
    public static final int LIGHT_55 = 0;
    /**
     * 成功连接次数
     */
    public static final int SUCCESS_TIMES = 3;
    /**
     * 定义手动的范围
     */
    public static final int touchMoveTime = 40;

    /**
     * 写入的时间
     */
    public static final int writeTime = 150;

    /**
     * 选择button
     */
    public static final int[] buttonLayout = {R.layout.button1, R.layout.button2};

    /**
     * 保存孔数的值
     */
    public static final String VALUE32 = "value32";
    /**
     * Preference keys, one per hole-count value.
     */
    public static final String VALUE55 = "value55";
}

package com.fendarel.massage.massager.command;

import android.content.Context;

import com.fendarel.massage.R;
import com.fendarel.massage.massager.model.DIYProgramBean;
import com.fendarel.massage.util.BleDataUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The massager's wire protocol (the app's own) and the commands built from it.
 * <p>
 * Frames are written to and notified from the massager's GATT service (BleUUIDS) as bytes; the app
 * handles them as upper-case hex text, two digits a byte. Constants the app sends may hold spaces
 * between bytes (they are removed before writing and before comparing); constants it compares
 * device replies with hold none. SUM is the low byte of the sum of the bytes before it.
 * <pre>
 * Control frames, 4 bytes: A5 CMD ARG SUM
 *   app -> device   CHECK_POWER A5 01 00 A6   device answers POWER + battery, then AFFIX or DROP
 *                   PAUSE       A5 02 00 A7   output stops, program and level kept
 *                   RESUME      A5 03 00 A8   runs the received program
 *                   STOP        A5 04 00 A9   output stops, program and level dropped
 *                   OPEN_WARM   A5 05 01 AB   heating on;  echoed back when switched
 *                   CLOSE_WARM  A5 05 00 AA   heating off; echoed back when switched
 *                   level       A5 06 LL SUM  getWavePowerCommand(0..40), LL = 00..28
 *   device -> app   POWER       A5 81 00 26 + one byte: the battery in percent (the last byte)
 *                   AFFIX       A5 90 01 36   electrodes on the skin
 *                   DROP        A5 90 00 35   electrodes came off (output paused)
 *                   LOW_POWER   A5 91 00 36   battery low
 *                   SHUTDOWN    A5 92 00 37   device switches itself off, then the link drops
 *                   ERROR       A5 93 00 38   the program upload was malformed; send it again
 * Program upload (getLocalComm / getDiyComm), one frame per write, the next after the write ack:
 *   begin  A5 A0 NN + yy MM dd HH mm ss + CK   BleDataUtils.getCommondData: NN steps, the time,
 *                                              CK = low byte of (2 + the first 9 bytes)
 *   step   A5 A1 II MO TT SUM                  step II (1..NN): waveform MO (1..8), TT minutes
 *   end    A5 A2 NN SUM                        the device echoes this frame once the whole
 *                                              program arrived; that echo means "initialised"
 * Newer firmware with built-in programs, 8 bytes ending in 0D 0A (compared on the first 4):
 *   device -> app   NEW_DROP A5 5A E0 01 00 00 0D 0A   electrodes came off, program lost
 *   app -> device   NEW_CHU  A5 5A E1 01 PC 00 0D 0A   run built-in program PC (01..08, by
 *                                                      position); echoed once loaded ("initialised")
 * </pre>
 * Every write is acknowledged by the BLE stack with the bytes written (LeProxy/MyBleService).
 */
public class Command {
    public static final String CHECK_POWER = "A5 01 00 A6";
    public static final String PAUSE = "A5 02 00 A7";
    public static final String RESUME = "A5 03 00 A8";
    public static final String STOP = "A5 04 00 A9";
    public static final String OPEN_WARM = "A5 05 01 AB";
    public static final String CLOSE_WARM = "A5 05 00 AA";

    public static final String POWER = "A5810026";
    public static final String AFFIX = "A5900136";
    public static final String DROP = "A5900035";
    public static final String LOW_POWER = "A5910036";
    public static final String SHUTDOWN = "A5920037";
    public static final String ERROR = "A5930038";

    public static final String NEW_DROP = "A55AE001";
    public static final String NEW_CHU = "A55AE101";

    /** Strength command for level 0..40. */
    public static String getWavePowerCommand(int level) {
        return frame(0xA5, 0x06, level);
    }

    /**
     * The preset program of a position (1..10), read from the app's string-array
     * ble_position_programs: item position-1 lists the steps as "waveform:minutes,...".
     */
    public static List<String> getLocalComm(Context context, int positionId) {
        String program = context.getResources().getStringArray(R.array.ble_position_programs)[positionId - 1];
        List<DIYProgramBean.Info> infos = new ArrayList<>();
        for (String step : program.split(",")) {
            String[] parts = step.trim().split(":");
            DIYProgramBean.Info info = new DIYProgramBean.Info();
            info.setMode(Integer.parseInt(parts[0]));
            info.setMin(Integer.parseInt(parts[1]));
            infos.add(info);
        }
        return getDiyComm(infos);
    }

    /** Upload frames (begin, one step per info, end) for a list of steps. */
    public static List<String> getDiyComm(List<DIYProgramBean.Info> infos) {
        List<String> comms = new ArrayList<>();
        comms.add(BleDataUtils.getCommondData("A5A0" + hex(infos.size())));
        for (int i = 0; i < infos.size(); i++) {
            DIYProgramBean.Info info = infos.get(i);
            comms.add(frame(0xA5, 0xA1, i + 1, info.getMode(), info.getMin()));
        }
        comms.add(frame(0xA5, 0xA2, infos.size()));
        return comms;
    }

    /** Upload frames for steps saved as JSON (a Gson list of DIYProgramBean.Info). */
    public static List<String> getDiyCommByJson(String json) {
        List<DIYProgramBean.Info> infos = new Gson().fromJson(json, new TypeToken<List<DIYProgramBean.Info>>() {
        }.getType());
        return getDiyComm(infos);
    }

    /** The bytes as spaced hex followed by their SUM byte. */
    private static String frame(int... bytes) {
        StringBuilder sb = new StringBuilder();
        int sum = 0;
        for (int b : bytes) {
            sb.append(hex(b)).append(' ');
            sum += b;
        }
        return sb.append(hex(sum)).toString();
    }

    private static String hex(int b) {
        String s = Integer.toHexString(b & 0xFF).toUpperCase();
        return s.length() < 2 ? "0" + s : s;
    }
}

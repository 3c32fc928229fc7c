/*
 * Runs a Bluetooth massage device session: a program chosen through sticky EventBus events is
 * turned into a list of device commands, and the start button scans through MyBleService, checks
 * the device's activation over HTTP, connects, reads the battery and then sends the command list.
 * Replies come back as local broadcasts to mReceive, which hands them to onConnect, onDataRead and
 * showPower. The init reply starts CountDownService, and the countdown's events end the session
 * through stop and onEnd. Level taps send wave power commands, and pause or resume ramps the level
 * through resume() and a CountDownTimer. Unexpected disconnects restart an LE scan with
 * isAutoConnect set, timed out by scanRunnable. Many boolean fields share the session state across
 * all of these callbacks.
 */
package com.fendarel.massage.massager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.littlejie.circleprogress.DialProgress;
import com.fendarel.massage.BuildConfig;
import com.fendarel.massage.MainActivity;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.bean.ADBean;
import com.fendarel.massage.bean.PositionBean;
import com.fendarel.massage.massager.command.Command;
import com.fendarel.massage.massager.help.MassagerHelpActivity;
import com.fendarel.massage.massager.model.DIYProgramBean;
import com.fendarel.massage.massager.model.ProgramBean;
import com.fendarel.massage.massager.program.ProgramActivity;
import com.fendarel.massage.receiver.BleConnectReceiver;
import com.fendarel.massage.service.MyBleService;
import com.fendarel.massage.service.ServiceUtils;
import com.fendarel.massage.service.VoiceService;
import com.fendarel.massage.util.ClientManager;
import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.MyLogUtil;
import com.fendarel.massage.util.QQUtils;
import com.fendarel.massage.util.TimeUtil;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.fendarel.massage.util.eventbus.EventBusUtil;
import com.fendarel.massage.view.CountDownTextView;
import com.fendarel.massage.view.MassagerDeviceListPopupWindow;
import com.fendarel.massage.view.RedBagPopupWindow;
import com.fendarel.massage.view.VideoPopupWindow;
import com.fendarel.massage.view.adview.VerticalADView;

import fenrolix.com.taxilibrary.activitys.BaseFragment;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 按摩器页面
 */
public class MassagerFragment4 extends BaseFragment implements MassagerContract.View {

    /**
     * Request code used when tvProgram's click listener opens ProgramActivity for a result.
     */
    private int REQUEST_CODE = 0x1000;
    private int RESULT_CODE = 0x1001;

    /**
     * Row holding the dial and the level controls; it is shown once the device is initialised and
     * hidden whenever the start button is shown instead.
     */
    private LinearLayout mLlLevel;              //强度

    private TextView mTvDeviceConnect;          //设备连接状态
    private LinearLayout mLlBatteryDeviceState; //电量状态
    private ImageView mIvStartUse;              //开始使用
    private TextView mTvStartUse, mTvLevelName; //开始使用、强度
    private LinearLayout llNoProgram, mLlTime, mLlStar;
    private ImageView mIvSub, mIvPlus, mIvBattery, mIvPlay, mIvDisconnect;      //减强度、加强度、电量

    private TextView mTvLevel, mTvBattery, mTvDisconnect;           //强度值、电量值、断开值
    private CountDownTextView countDownTextView;                    //倒计时
    private DialProgress mDialProgress;                             //仪表盘
    private TextView tvProgram, tv_symptoms;                        //程序、强度标识
    private ImageView iv_use;

    /**
     * The plus and minus buttons keep this within 0..40, and the voice add and decrease handlers
     * clamp it while a ramp is running. onLevelChange persists it as MASSAGER_LAST_LEVEL and sends
     * it to the device.
     */
    private int level = 0;              //强度级别，范围0~40
    /**
     * Set to 1 for position, body-part and voice selections and to 2 for DIY programs; startScan
     * passes it to the presenter's saveLog together with nameFlag and refId.
     */
    private int category = 0;      //点击类别 程序 or 穴位
    /**
     * For DIY programs this is parsed from the bean's getBuwei() string, and for preset programs
     * it is the bean id. onDataRead also uses it to pick the code byte sent back on NEW_DROP.
     */
    private int nameFlag = 0;
    private int refId = 0;

    /**
     * -1 marks a preset program, for which CountDownService.start() runs without a duration. For
     * DIY programs it is the sum of the info minutes times 60; for example, infos of 5 and 10
     * minutes give 15 * 60 = 900.
     */
    private float time = -1; //单位：秒

    /**
     * scanRunnable posts one message per second, so the handler reaches this count and calls
     * scanTimeOut roughly 15 seconds after scanning started.
     */
    private int SCAN_TIME = 15; // 扫描超时次数，每秒计数一次
    private int scanCount = 0;

    //开启handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the once-per-second tick from scanRunnable; other message codes are
            // ignored.
            if (msg.what == 0) {
                scanCount++;
                if (scanCount >= SCAN_TIME) {       //扫描超出时间 未找到设备
                    scanTimeOut();
                }
            }
        }
    };

    /**
     * Reposts itself every 1000 ms until removeCallbacks is called. onError starts it;
     * scanTimeOut, the device-list click and dismiss, a matching auto-connect sighting, the end
     * event and onDestroy stop it and zero scanCount.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Posted 20 seconds after the command list is sent on electrode contact. The init reply or an
     * ERROR reply removes it, and if it is still pending when it fires, onEnd ends the session.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            onEnd();
        }
    };

    private VoiceService voiceService;
    private CountDownService countDownService;
    private MyBleService myBleService;                              //蓝牙service
    private BluetoothAdapter mBluetoothAdapter;                     //蓝牙适配器
    private MassagerContract.Presenter mPresenter;                  //获取presenter
    private MassagerDeviceListPopupWindow mDeviceListPopupWindow;   //设备列表弹窗
    private RedBagPopupWindow redBagPopupWindow;
    private VideoPopupWindow videoPopupWindow;
    private CountDownTimer powerTimer;
    private TextView tvTest;

    private AlertDialog powerDialog;

    private String connectStr;     //连接状态
    private String connectErrStr;  //未连接状态
    private String startUse;       //开始使用
    private String tipsPause;      //暂停按摩
    private String continueStr;    //继续按摩
    private int lastUse = 0;       //保存上次使用的界面
    private boolean isFirstOpen = true;

    //绑定语音
    private ServiceConnection voiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyLogUtil.e("绑定服务");
            voiceService = ((VoiceService.VoiceBinder) service).getService();
            voiceService.startListening();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * 绑定倒计时服务，恢复正在进行的任务
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            countDownService = ((CountDownService.CountDownBinder) service).getService();
            if (countDownService.isStart() && isConnect) {//当前有启动任务
                onProgramSelected(true);
                tvProgram.setText(lastProgram);
                // 10001 and 10002 are the markers written by selectDiyProgram and
                // selectDefaultProgram, so they name DIY and preset programs respectively.
                if (lastUse == 10001) {//自定义程序
                    String json = PreferencesUtils.getString("MASSAGER_LAST_IINFOS");
                    getCommByJson(json);
                    getTimeByJson(json);
                } else if (lastUse == 10002) {
                    getCommById(lastId);//预设的程序
                }
                // With isFirst set, setUse2Pause only changes the start text and icon, because its
                // resume and pause branches require !isFirst. onLevelChange then sends the
                // restored level once, and isFirst is cleared afterwards.
                isFirst = true;
                level = PreferencesUtils.getInt("MASSAGER_LAST_LEVEL", 0);
                isUse = true;
                setClickEnable(true);
                isPause = countDownService.isPause();
                if (isPause) {
                    // A paused countdown does not tick, so the remaining time saved under
                    // MASSAGER_PAUSE_TIME is shown instead.
                    countDownTextView.setValue(PreferencesUtils.getLong("MASSAGER_PAUSE_TIME"));
                }
                mTvDeviceConnect.setText(connectStr);
                mTvDisconnect.setVisibility(View.VISIBLE);
                isCheckPower = true;
                mLlLevel.setVisibility(View.VISIBLE);
                mIvStartUse.setVisibility(View.GONE);
                isInit = true;
                setUse2Pause(!isPause);
                onLevelChange();
                isFirst = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * 绑定蓝牙服务
     */
    private ServiceConnection bleConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyLogUtil.e("蓝牙service服务绑定");
            myBleService = ((MyBleService.LocalBinder) service).getService();
            if (isFirstOpen) {
                startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private String lastProgram, lastDevice, lastLevelComm;
    private int diyId, lastId;

    /**
     * 接收广播，本次为接受数据
     */
    BroadcastReceiver mReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DEVICE_SCAN":
                    initFindDevice(intent);
                    break;
                case "GATT_SERVICE_DISCOVERED":
                    // Uses the address stored by the earlier CONNECT_SUCCESS broadcast, because
                    // this broadcast carries no address of its own.
                    onConnect(address);
                    break;
                case "NOTIFY":
                    String data = intent.getStringExtra("NOTIFY");
                    // Power replies end in two hex digits that are parsed base 16; for example, a
                    // reply ending in "4B" gives 75, which showPower draws with the 60–79 icon.
                    // All other notifications go to onDataRead.
                    if (data.contains(Command.POWER)) {
                        MyLogUtil.e("返回的电量---->>>     " + data);
                        String power = data.substring(data.length() - 2, data.length());
                        showPower(Integer.valueOf(power, 16));
                    } else {
                        MyLogUtil.e("返回的数据---->>>     " + data);
                        onDataRead(data);
                    }
                    break;
                // Re-enables the start controls that startUse or a voice start disabled, and tells
                // the user the scan found nothing.
                case "SCAN_FAIL":
                    dismissProgressDialog();

                    isFirstOpen = false;
                    mLlStar.setClickable(true);
                    mTvStartUse.setClickable(true);
                    mIvStartUse.setClickable(true);

                    if (!isFirstOpen) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(getResources().getString(R.string.tips_scan_timeout))
                                .setMessage(getResources().getString(R.string.tips_scan_timeout_msg))
                                .setPositiveButton(getResources().getString(R.string.tips_sure), null)
                                .create().show();
                    }
                    break;
                case "WRITE":
                    // Each level change disables plus and minus until the device's write echo
                    // matches lastLevelComm with spaces removed. This keeps at most one level
                    // change in flight at a time.
                    String written = intent.getStringExtra("WRITE");
                    written = written.replace(" ", "");
                    MyLogUtil.e("-------------->>>>>  " + written);

                    if (lastLevelComm != null && written.equals(lastLevelComm.replace(" ", ""))) {
                        setClickEnable(true);
                    }

                    break;
                // A failed connection goes through onDisconnect, which either ends the session or
                // starts the reconnect scan depending on autoDisconn.
                case "CONNECT_FAIL":
                    MyLogUtil.e("-----连接失败--------");
                    dismissProgressDialog();
                    onDisconnect();
                    break;
                case "CONNECT_SUCCESS":
                    MyLogUtil.e("-----连接成功--------");
                    // Only the address is recorded here; the connected-state work waits for
                    // GATT_SERVICE_DISCOVERED.
                    address = intent.getStringExtra("CONNECT_SUCCESS");
                    break;
                case "TIME":
                    intent.getStringExtra("TIME");

                    break;
            }
        }
    };
    private String address;
    /**
     * Devices already listed in the popup. It is cleared before each new scan in startScan, and
     * entries are matched by name in initFindDevice.
     */
    private List<MassagerDeviceListPopupWindow.Device> devices = new ArrayList<>();

    /**
     * Set while reconnecting after an unexpected drop. The LE scan callback connects only in this
     * mode, and only to the stored address. onConnect uses it to restore the views without
     * re-initialising the device.
     */
    private boolean isAutoConnect = false;
    /**
     * 蓝牙扫描回调
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            Log.e("onLeScan------", "  name " + deviceName + "  getAddress  " + device.getAddress() + "    " + rssi + "    " + scanRecord);
            if (deviceName != null && deviceName.contains("IM")) {
                if (isTimeEnd) {
                    MyLogUtil.e("时间到");
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    return;
                }
                if (isAutoConnect) {
                    MyLogUtil.e("自动连接设备        " + isAutoConnect);
                    if (device.getAddress().equals(address)) {
                        MyLogUtil.e("开始自动连接设备");
                        // One sighting is enough: the scan and its timeout end here, and a failed
                        // connect starts them again through onError.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        handler.removeCallbacks(scanRunnable);
                        scanCount = 0;
                        onConnectDevice(device.getAddress());
                    }
                }
            }
        }
    };

    private boolean isUse = false;          //是否已开始使用设备、APP
    /**
     * Set by onDataRead when the device confirms the program commands, and cleared by onEnd and by
     * the final branch of onError. It decides whether a reconnect restores the views or restarts
     * initialisation.
     */
    private boolean isInit = false;         //是否已完成设备初始化
    private boolean isScanTimeOut = false;  //扫描是否超时
    private boolean isPause = false;        //是否已暂停
    private boolean isEnd = false;          //是否已结束
    private boolean isConnect = false;      //是否已连接
    /**
     * Becomes true in onConnect, and stop() clears it before disconnecting. onDisconnect and
     * onError therefore treat a drop with this set as unexpected and start reconnecting, and one
     * without it as the end of the session.
     */
    private boolean autoDisconn = false;    //是否自动断开连接
    private boolean isSelectProgram = false;//是否已选择程序
    /**
     * Holds the latest program selection from onEvent until dealEvent turns it into commands, in
     * onResume or right away for a voice start.
     */
    private EventBusEvent selectEvent = null;    //选择的程序事件
    private boolean isUseVoice = false;
    private boolean isTimeEnd = false;
    /**
     * The program's device commands, in sending order. sendNext walks them by lastIndex, and
     * onDataRead treats an echo of the last entry as the end of initialisation.
     */
    private List<String> commands = new ArrayList<>();  //需要发送的指令
    /**
     * The ramp sequence built by resume(). Clearing it and cancelling powerTimer is how level taps
     * and voice commands interrupt a ramp.
     */
    private List<String> powers = new ArrayList<>();    //电流强度指令，开始使用用到的
    private boolean isDiy = false;          //是否是自定义
    /**
     * Ensures the command list is sent only once per session on the first electrode contact; onEnd
     * clears it.
     */
    private boolean isSendData = false;
    private boolean isPhoneBleClose = false;
    /**
     * lastIndex is the position in commands used by sendNext, and lastPower is the lowest non-zero
     * battery value seen so far, with 0 meaning no reading yet.
     */
    private int lastIndex = 0, powerIndex = 0, lastPower = 0;
    /**
     * Updated on every ramp tick, so a tap during a ramp starts from the level the device has
     * actually reached rather than from the target.
     */
    private int nowLevel;   //当按摩器还在渐强或渐弱过程中，只记录当前级别
    private boolean isLowPower = false; //是否已低电量
    private boolean isCheckPower = false;//是否已开始检测电量
    /**
     * True while a running session is being restored; it keeps setUse2Pause from sending pause or
     * resume commands during the restore.
     */
    private boolean isFirst = true;
    private boolean isDrop = false;
    private int count = 0;

    /**
     * 扫描到设备后处理广播逻辑
     *
     * @param intent
     */
    private void initFindDevice(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra("DEVICE_SCAN");
        String deviceName = device.getName();

        // When MyApplication.isUseXiaomei() holds and the scan was not started by the start button
        // (isClickForUser is false), the found device is connected at once without being listed.
        if (MyApplication.isUseXiaomei() && !MyApplication.isClickForUser()) {
            onConnectDevice(device.getAddress());
            return;
        }

        // Duplicates are matched by name, so two devices with the same name show up in the list
        // only once.
        for (MassagerDeviceListPopupWindow.Device mDevice : devices) {
            if (deviceName.equals(mDevice.getName())) {
                return;
            }
        }

        final String address = device.getAddress();
        // While isFirstOpen is set, only a device whose address equals the saved
        // MASSAGER_LAST_DEVICE triggers the prompt; any other device is skipped and not listed.
        // The scan stops once the prompt is shown.
        if (isFirstOpen) {
            String lastDevice = PreferencesUtils.getString("MASSAGER_LAST_DEVICE", "");
            if (lastDevice.equals(address)) {
                new AlertDialog.Builder(mContext).setMessage("是否连接上次使用的设备" + deviceName)
                        .setTitle("提示")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mDeviceListPopupWindow.isShowing()) {
                                    mDeviceListPopupWindow.dismiss();
                                }
                                onConnectDevice(address);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDeviceListPopupWindow.isShowing()) {
                            mDeviceListPopupWindow.dismiss();
                        }
                    }
                })
                        .create().show();
                myBleService.stopScan();
                isFirstOpen = false;
            }
            return;
        }

        MassagerDeviceListPopupWindow.Device lastDevice = new MassagerDeviceListPopupWindow.Device();
        lastDevice.setAddress(address);
        lastDevice.setName(deviceName);
        devices.add(lastDevice);
        mDeviceListPopupWindow.setDeviceList(devices);
        if (!mDeviceListPopupWindow.isShowing()) {
            dismissProgressDialog();
            mDeviceListPopupWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * 扫描超时未找到设备
     */
    private void scanTimeOut() {
        isScanTimeOut = true;
        handler.removeCallbacks(scanRunnable);
        scanCount = 0;
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mDeviceListPopupWindow.dismiss();
        dismissProgressDialog();
        ToastUtils.show(MyApplication.getmContext().getResources().getString(R.string.not_found_massager));
        if (isAutoConnect) {
            MyLogUtil.e("未扫描到设备---> " + isAutoConnect);
            isEnd = true;
            isPause = false;
            isAutoConnect = false;
            if (mTvDeviceConnect != null) {
                mTvDeviceConnect.setText(connectErrStr);
                mTvLevel.setText("0");
                mDialProgress.setValue(0);
                countDownTextView.setText("--:--");
            }
            mTvDisconnect.setVisibility(View.GONE);
            isConnect = false;
            setUse2Pause(false);
            mIvStartUse.setVisibility(View.VISIBLE);
            mLlLevel.setVisibility(View.GONE);
            setClickEnable(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtil.register(this);
        mBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        connectStr = getActivity().getResources().getString(R.string.device_connect_nor);
        connectErrStr = getActivity().getResources().getString(R.string.device_connect_no);
        tipsPause = getActivity().getResources().getString(R.string.tips_pause);
        startUse = getActivity().getResources().getString(R.string.massager_start);
        continueStr = getActivity().getResources().getString(R.string.tips_continue);
        MyApplication.getmContext().bindService(new Intent(MyApplication.getmContext(), CountDownService.class)
                , connection, Context.BIND_AUTO_CREATE);
        if (ServiceUtils.isServiceWork(MyApplication.getmContext(), "com.fendarel.massage.service.MyBleService")) {
            MyApplication.getmContext().stopService(new Intent(MyApplication.getmContext(), MyBleService.class));
        }

        MyApplication.getmContext().bindService(new Intent(MyApplication.getmContext(), MyBleService.class), bleConn, Context.BIND_AUTO_CREATE);
        if (MyApplication.language >= 1 && MyApplication.language <= 3) {
            MyApplication.getmContext().bindService(new Intent(MyApplication.getmContext(), VoiceService.class), voiceConn, Context.BIND_AUTO_CREATE);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceive, initFilter());
    }

    /**
     * Needs myBleService to be bound. The selection is logged through the presenter first, with a
     * DIY program also reported by id. If the BLE service is already connected, scanning is
     * skipped and onConnect runs with the stored address.
     */
    private void startScan() {
        if (mPresenter != null) {
            mPresenter.saveLog(category, nameFlag, refId);
            if (isDiy) {
                mPresenter.diyAdd(diyId);
            }
        }

        if (!myBleService.isConnect()) {
            devices.clear();
            myBleService.startLeScan();
        } else {
            onConnect(address);
        }
    }

    /**
     * 根据强度值获取对应文字描述
     *
     * @param level
     * @return
     */
    private String getLevelName(int level) {
        if (level < 10) {         // 0~9
            return getResources().getString(R.string.massage_power_1);
        } else if (level < 20) {  // 10~19
            return getResources().getString(R.string.massage_power_2);
        } else if (level < 35) {  // 20~34
            return getResources().getString(R.string.massage_power_3);
        } else {                  // 35~
            return getResources().getString(R.string.massage_power_4);
        }
    }

    /**
     * 强度变化后触发逻辑
     */
    private void onLevelChange() {
        mTvLevelName.setText(getLevelName(level));
        mDialProgress.setValue(level);
        mTvLevel.setText("" + level);
        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
        sendLevel();
    }

    /**
     * 根据强度值获取指令并发送
     */
    private void sendLevel() {
        String comm = Command.getWavePowerCommand(level);
        lastLevelComm = comm;
        send(address, comm, false);
    }

    private void onConnectDevice(String address) {
        checkJihuo(address);
    }

    /**
     * Asks the server whether the device is activated, using the MAC address with its colons
     * removed. A code of 1 caches activation under the address key and connects, and -49 caches
     * non-activation. On a network error, the cached flag for that address decides whether to
     * connect anyway or show a failure dialog.
     */
    private void checkJihuo(final String address) {
        showProgressDialog("正在检测设备...");
        HttpService.getInstance().checkActivate(address.replaceAll(":", ""), new NetworkCallback() {
            @Override
            public void onResponse(Object response, ResponseCommonParamsBean params) {
                dismissProgress();
                if (params.getCode() == 1) {
                    PreferencesUtils.putBoolean(address, true);
                    showProgressDialog(getResources().getString(R.string.connecting));
                    myBleService.connect(address);
                } else {
                    showJiHuoDialog();
                }
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean params) {
                dismissProgress();
                if (params.getCode() == -49) {
                    //未激活
                    PreferencesUtils.putBoolean(address, false);
                    showJiHuoDialog();
                } else {
                    ToastUtils.show(params.getErrorStr());
                }
            }

            @Override
            public void onErrorNetwork(String tip) {
                dismissProgress();
                if (PreferencesUtils.getBoolean(address, false)) {
                    showProgressDialog(getResources().getString(R.string.connecting));
                    myBleService.connect(address);
                } else {
                    new AlertDialog.Builder(mContext).setTitle("提示")
                            .setMessage("该设备未激活或网络连接失败，请稍后使用！")
                            .setPositiveButton(getResources().getString(R.string.tips_sure), null).create().show();
                }
            }
        });
    }

    public void showJiHuoDialog() {
        new AlertDialog.Builder(mContext).setTitle("提示")
                .setMessage("该设备未激活，请激活后使用！")
                .setPositiveButton(getResources().getString(R.string.tips_sure), null).create().show();
    }

    /**
     * Also passes the presenter to the BleConnectReceiver singleton so it can report connection
     * changes to the same presenter.
     */
    @Override
    public void setPresenter(MassagerContract.Presenter mPresenter) {
        this.mPresenter = mPresenter;
        BleConnectReceiver.getInstance().setPresent(this.mPresenter);
    }

    @Override
    protected void initView(View rootView) {
        tvTest = rootView.findViewById(R.id.tv_test);
        rootView.findViewById(R.id.iv_title_back).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_help).setVisibility(View.VISIBLE);

        Switch switchs = rootView.findViewById(R.id.sw_warm);
        switchs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    myBleService.send(Command.OPEN_WARM);
                } else {
                    myBleService.send(Command.CLOSE_WARM);
                }
            }
        });

        tvProgram = rootView.findViewById(R.id.tv_program);
        tv_symptoms = rootView.findViewById(R.id.tv_symptoms);
        // Marks the page as used and opens the program picker; the picked program comes back as a
        // sticky EventBus event handled in onEvent.
        tvProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtils.putBoolean("MASSAGE_USE_4", true);
                Intent intent = new Intent(mContext, ProgramActivity.class);
                mContext.startActivityForResult(intent, REQUEST_CODE);
            }
        });

        countDownTextView = rootView.findViewById(R.id.tv_countdown);

        mDialProgress = rootView.findViewById(R.id.dial_progress);
        mDialProgress.setDial(true);

        mTvLevelName = rootView.findViewById(R.id.tv_level_name);
        mTvLevel = rootView.findViewById(R.id.tv_level);
        mIvSub = rootView.findViewById(R.id.iv_sub);
        mIvPlus = rootView.findViewById(R.id.iv_plus);
        mIvBattery = rootView.findViewById(R.id.iv_battery);
        mTvBattery = rootView.findViewById(R.id.tv_power);
        mIvDisconnect = rootView.findViewById(R.id.iv_disconnect);
        mTvDisconnect = rootView.findViewById(R.id.tv_disconnect);
        iv_use = rootView.findViewById(R.id.iv_use);

        mIvStartUse = rootView.findViewById(R.id.iv_start_use);
        mLlBatteryDeviceState = rootView.findViewById(R.id.ll_battery_device_state);
        mLlTime = rootView.findViewById(R.id.ll_time);
        mLlLevel = rootView.findViewById(R.id.ll_level);
        llNoProgram = rootView.findViewById(R.id.ll_no_program);
        mLlStar = rootView.findViewById(R.id.ll_start);
        mIvPlay = rootView.findViewById(R.id.iv_play);
        mTvStartUse = rootView.findViewById(R.id.tv_start_use);
        mTvDeviceConnect = rootView.findViewById(R.id.tv_device_connect);

        onProgramSelected(false);
        // Built once and reused: onDataRead shows it when an electrode drops, and resume events
        // and stop() dismiss it.
        powerDialog = new AlertDialog.Builder(mContext)
                .setTitle(getResources().getString(R.string.tips_title))
                .setMessage(getResources().getString(R.string.massge_device_drop))
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .create();

        initPopupWindow();
        final View kefu = rootView.findViewById(R.id.iv_kefu);
        kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QQUtils.jumpQQ(mContext, "10000001");
            }
        });

        // Builds flagged isGoogle hide the contact button and the advertisement row.
        if (BuildConfig.isGoogle) {
            kefu.setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_ad).setVisibility(View.GONE);
        }

        final ImageView ivVideo = rootView.findViewById(R.id.iv_video);
        Glide.with(mContext).asGif().load(R.drawable.ic_video).into(ivVideo);
        ivVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup exists only for languages 1 and 2 (see initPopupWindow).
                if (videoPopupWindow != null) {
                    videoPopupWindow.showAtLocation(MassagerFragment4.this.getView(), Gravity.CENTER, 0, 0);
                }
            }
        });
    }

    /**
     * Switches between the "no program" placeholder and the battery, time and level controls.
     */
    private void onProgramSelected(boolean isSelected) {
        if (isSelected) {
            mLlBatteryDeviceState.setVisibility(View.VISIBLE);
            mIvSub.setVisibility(View.VISIBLE);
            mIvPlus.setVisibility(View.VISIBLE);
            mLlTime.setVisibility(View.VISIBLE);
            llNoProgram.setVisibility(View.GONE);
        } else {
            mLlBatteryDeviceState.setVisibility(View.INVISIBLE);
            mIvSub.setVisibility(View.GONE);
            mIvPlus.setVisibility(View.GONE);
            mLlTime.setVisibility(View.GONE);
            llNoProgram.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView.findViewById(R.id.ll_guide).setVisibility(View.GONE);

        lastProgram = PreferencesUtils.getString("MASSAGER_LAST_PROGRAM");
        lastId = PreferencesUtils.getInt("MASSAGER_LAST_ID");
        lastUse = PreferencesUtils.getInt("MASSAGER_LAST_USE");
        level = 0;
        //判断当前是否有启动任务
        if (countDownService != null) {
            if (countDownService.isStart() && isConnect) {
                tvProgram.setText(lastProgram);
                if (lastUse == 10001) {
                    time = 0F;
                    String json = PreferencesUtils.getString("MASSAGER_LAST_IINFOS");
                    getCommByJson(json);
                    getTimeByJson(json);
                } else if (lastUse == 10002) {
                    getCommById(lastId);
                }
                level = PreferencesUtils.getInt("MASSAGER_LAST_LEVEL", 0);
                isUse = true;
                setClickEnable(true);
                isPause = countDownService.isPause();
                if (isPause) {
                    countDownTextView.setValue(PreferencesUtils.getLong("MASSAGER_PAUSE_TIME"));
                }
                mTvDeviceConnect.setText(connectStr);
                mTvDisconnect.setVisibility(View.VISIBLE);
                isCheckPower = true;
                mLlLevel.setVisibility(View.VISIBLE);
                mIvStartUse.setVisibility(View.GONE);
                isInit = true;
                setUse2Pause(!isPause);
            } else {
                isUse = false;
                isCheckPower = false;
                setClickEnable(false);
                mLlLevel.setVisibility(View.GONE);
                mIvStartUse.setVisibility(View.VISIBLE);
            }
        } else {
            isUse = false;
            isCheckPower = false;
            setClickEnable(false);
            mLlLevel.setVisibility(View.GONE);
            mIvStartUse.setVisibility(View.VISIBLE);
        }

        isFirst = false;
        mTvLevel.setText("" + level);
        mDialProgress.setValue(level);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isSelectProgram) {
            startActivity(new Intent(mContext, MainActivity.class));
            getActivity().finish();
        }

        if (voiceService != null) {
            voiceService.startListening();
        }
        onProgramSelected(isSelectProgram);
        if (!MyApplication.isMassagaRun() && isSelectProgram) {
            dealEvent();
        }
        initRolling();
    }

    /**
     * Loads the rolling advertisement texts and parses the response as a JSON list of ADBean;
     * error responses leave the view unchanged.
     */
    private void initRolling() {
        final VerticalADView adView = mRootView.findViewById(R.id.adview);
        HttpService.getInstance().getRollingWords(new NetworkCallback() {
            @Override
            public void onResponse(Object response, ResponseCommonParamsBean params) {
                MyLogUtil.e("initRolling\r\n" + response.toString());
                List<ADBean> list = new Gson().fromJson(response.toString(), new TypeToken<List<ADBean>>() {
                }.getType());
                adView.setList(list);
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean params) {

            }

            @Override
            public void onErrorNetwork(String tip) {

            }
        });
    }

    /**
     * DIY selections become DIY commands; position, body-part and voice-start selections all go
     * through selectDefaultProgram, which casts the data to PositionBean.
     */
    private void dealEvent() {
        if (selectEvent != null && selectEvent.getData() != null) {
            if (selectEvent.getData() instanceof DIYProgramBean) {
                selectDiyProgram(selectEvent);
            } else if (selectEvent.getData() instanceof ProgramBean.DataBean.BuweiBean || (selectEvent.getData() instanceof PositionBean && selectEvent.getCode() != EventType.TYPE_VOICE_START)) {
                selectDefaultProgram(selectEvent);
            } else if (selectEvent.getCode() == EventType.TYPE_VOICE_START) {
                selectDefaultProgram(selectEvent);
            }
        }
    }

    /**
     * Clicking a listed device stops every scan and the timeout counter before connecting, so the
     * timeout cannot fire during activation and connection. Dismissing the list also stops the
     * service scan.
     */
    private void initPopupWindow() {
        mDeviceListPopupWindow = new MassagerDeviceListPopupWindow(mContext);
        mDeviceListPopupWindow.setOnDeviceClickListener(new MassagerDeviceListPopupWindow.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(MassagerDeviceListPopupWindow.Device bean) {
                ClientManager.getClient().stopSearch();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                handler.removeCallbacks(scanRunnable);
                scanCount = 0;
                //连接设备
                onConnectDevice(bean.getAddress());
            }
        });
        mDeviceListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ClientManager.getClient().stopSearch();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                myBleService.stopScan();
                handler.removeCallbacks(scanRunnable);
                scanCount = 0;
            }
        });

        if (MyApplication.language == 1 || MyApplication.language == 2) {
            mRootView.findViewById(R.id.iv_red_bag).setVisibility(View.GONE);

            redBagPopupWindow = new RedBagPopupWindow(mContext);
            videoPopupWindow = new VideoPopupWindow(mContext);
            redBagPopupWindow.registerReceiver(mContext);
            videoPopupWindow.registerReceiver(mContext);
        } else {
            mRootView.findViewById(R.id.iv_red_bag).setVisibility(View.GONE);
            mRootView.findViewById(R.id.iv_kefu).setVisibility(View.GONE);
            mRootView.findViewById(R.id.ll_ad).setVisibility(View.GONE);
        }
    }

    /**
     * 暂停、继续、强度加减需置灰，不可点击
     *
     * @param flag
     */
    private void setClickEnable(boolean flag) {
        mIvPlus.setClickable(flag);
        mIvSub.setClickable(flag);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_massager;
    }

    @Override
    protected int getTitleStringId() {
        return R.string.massager_title;
    }

    @Override
    protected boolean lightTheme() {
        return false;
    }

    @OnClick({R.id.iv_sub, R.id.iv_plus, R.id.iv_title_back, R.id.tv_start_use, R.id.tv_disconnect
            , R.id.tv_help, R.id.iv_start_use, R.id.ll_start, R.id.iv_red_bag})
    public void onClick(View view) {
        PreferencesUtils.putBoolean("MASSAGE_USE_4", true);
        switch (view.getId()) {
            case R.id.iv_title_back:
                ((MassagerActivity) mContext).onback();
                break;
            case R.id.iv_sub:
                // During a ramp the new level starts from nowLevel and the ramp is dropped; for
                // example, while ramping to 12 with nowLevel at 5, minus gives 4 and plus gives 6.
                // The buttons stay disabled until the WRITE echo of the new level arrives.
                if (level <= 0) {
                    return;
                }
                if (powerTimer == null) {
                    level -= 1;
                } else {
                    level = nowLevel - 1;
                    powers.clear();
                    powerTimer.cancel();
                    powerTimer = null;
                    if (level < 0)
                        level = 0;
                }
                mDialProgress.setValue(level);
                mTvLevel.setText("" + level);
                PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                onLevelChange();
                setClickEnable(false);
                break;
            case R.id.iv_plus:
                if (level >= 40) {
                    return;
                }
                if (powerTimer == null) {
                    level += 1;
                } else {
                    level = nowLevel + 1;
                    powers.clear();
                    powerTimer.cancel();
                    powerTimer = null;
                }
                mDialProgress.setValue(level);
                mTvLevel.setText("" + level);
                PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                onLevelChange();
                setClickEnable(false);
                break;
            case R.id.tv_start_use:
            case R.id.ll_start:
            case R.id.iv_start_use:
                startUse();
                break;
            case R.id.tv_help:
                startActivity(new Intent(mContext, MassagerHelpActivity.class));
                break;
            // Asks for confirmation before stop(), which sends STOP and ends the session as a
            // deliberate disconnect.
            case R.id.tv_disconnect:
                new AlertDialog.Builder(mContext).setCancelable(true)
                        .setTitle(getResources().getString(R.string.tips_title))
                        .setMessage(getResources().getString(R.string.disconnect_massage))
                        .setPositiveButton(getResources().getString(R.string.tips_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stop();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .create().show();
                break;

            case R.id.iv_red_bag:
                initRedBagData();
                break;
        }
    }

    /**
     * Fetches the task list before showing the red bag popup. A successful response and error code
     * -43 both open it, and error code -45 shows a sign-in hint instead.
     */
    private void initRedBagData() {
        HttpService.getInstance().getRedTaskList(new NetworkCallback() {
            @Override
            public void onResponse(Object response, ResponseCommonParamsBean params) {
                MyLogUtil.e(response.toString());

                if (redBagPopupWindow != null) {
                    redBagPopupWindow.initData();
                    redBagPopupWindow.showAtLocation((View) mRootView.findViewById(R.id.main), Gravity.CENTER, 0, 0);
                }
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean params) {
                if (params.getCode() == -43) {
                    if (redBagPopupWindow != null) {
                        redBagPopupWindow.initData();
                        redBagPopupWindow.showAtLocation((View) mRootView.findViewById(R.id.main), Gravity.CENTER, 0, 0);
                    }
                } else if (params.getCode() == -45) {
                    ToastUtils.show("非微信登录，请使用微信登录才能使用红包功能");
                }
            }

            @Override
            public void onErrorNetwork(String tip) {

            }
        });
    }

    /**
     * 开始使用
     */
    private void startUse() {
        myBleService.stopScan();
        isFirstOpen = false;
        PreferencesUtils.putBoolean("MASSAGE_USE_4", true);
        mRootView.findViewById(R.id.ll_guide).setVisibility(View.GONE);

        isScanTimeOut = false;
        count = 0;
        if (isUse) {
            setUse2Pause(isPause);
            isPause = !isPause;
        } else {
            if (isSelectProgram) {
                mLlStar.setClickable(false);
                mTvStartUse.setClickable(false);

                // The start controls stay disabled for 300 ms so that a double tap cannot start
                // two scans.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLlStar.setClickable(true);
                                mTvStartUse.setClickable(true);
                            }
                        });
                    }
                }, 300);

                MyApplication.setIsClickForUser(true);
                isTimeEnd = false;
                if (!isAutoConnect) {
                    showProgressDialog(getResources().getString(R.string.seach_bluetooth));
                }
                isAutoConnect = false;

                startScan();
            } else {
                ToastUtils.show(getResources().getString(R.string.program_no_select));
            }
        }
    }

    /**
     * 事件处理，主要包括选择程序、选择设备
     *
     * @param eventBusEvent
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvent eventBusEvent) {
        isSelectProgram = true;
        if (eventBusEvent.getCode() == EventType.TYPE_MASSAGE_PASUE) {
            if (!isPause) {
                setUse2Pause(false);
                isPause = true;
            }
        } else if (eventBusEvent.getCode() == EventType.TYPE_MASSAGE_RESUME) {
            if (getActivity() != null && !getActivity().isDestroyed()
                    && powerDialog.isShowing()) {
                powerDialog.dismiss();
            }

            if (isPause) {
                setUse2Pause(true);
                isPause = false;
            }
        } else if (eventBusEvent.getCode() == EventType.TYPE_MASSAGE_STOP) {
            stop();
        } else if (eventBusEvent.getData() instanceof DIYProgramBean) {
            if (!MyApplication.isMassagaRun()) {
                category = 2;
                selectEvent = eventBusEvent;
            } else {
                ToastUtils.show(getResources().getString(R.string.tips_select_other));
            }

        } else if (eventBusEvent.getData() instanceof PositionBean && eventBusEvent.getCode() != EventType.TYPE_VOICE_START) {
            if (!MyApplication.isMassagaRun()) {
                category = 1;
                selectEvent = eventBusEvent;
            } else {
                ToastUtils.show(getResources().getString(R.string.tips_select_other));
            }
        } else if (eventBusEvent.getData() instanceof ProgramBean.DataBean.BuweiBean) {
            if (!MyApplication.isMassagaRun()) {
                category = 1;
                selectEvent = eventBusEvent;
            } else {
                ToastUtils.show(getResources().getString(R.string.tips_select_other));
            }
        } else if (eventBusEvent.getCode() == EventType.TYPE_VOICE_START) {
            // A voice start disables the start controls, closes the device list, converts the
            // selection and starts scanning immediately, without the start button.
            if (!MyApplication.isMassagaRun()) {
                mLlStar.setClickable(false);
                mTvStartUse.setClickable(false);
                mIvStartUse.setClickable(false);

                category = 1;
                isScanTimeOut = false;
                isTimeEnd = false;
                selectEvent = eventBusEvent;
                if (mDeviceListPopupWindow.isShowing()) {
                    mDeviceListPopupWindow.dismiss();
                    ClientManager.getClient().stopSearch();
                }
                showProgressDialog(getResources().getString(R.string.seach_bluetooth));
                isUseVoice = true;
                dealEvent();
                startScan();
            } else {
                ToastUtils.show(getResources().getString(R.string.tips_select_other));
            }
        } else if (eventBusEvent.getCode() == EventType.TYPE_MASSAGER_TIME) {
            // The value is treated as remaining milliseconds, so dividing by 1000 and comparing
            // with 2 matches 2000–2999.
            long time = (long) eventBusEvent.getData();
            countDownTextView.setValue(time);
            //剩余2秒时统计使用时长
            if (time / 1000 == 2) {
                long startTime = PreferencesUtils.getLong(TimeUtil.getStartTimeKey());
                long useTime = PreferencesUtils.getLong(TimeUtil.getUseTimeKey(), 0);
                long currTime = System.currentTimeMillis();
                // The accumulated use time is the time since the saved start plus the stored
                // total. The threshold is 18 * 60 * 1000 + 22 * 1000 = 1,102,000 ms; for example,
                // 10 minutes of this run plus 9 stored minutes exceed it, so the total resets to 0
                // and the red bag popup is notified.
                long lastTime = currTime - startTime + useTime;
                if (lastTime >= 18 * 60 * 1000 + 22 * 1000) {
                    PreferencesUtils.putLong(TimeUtil.getUseTimeKey(), 0);
                    if (redBagPopupWindow != null) {
                        redBagPopupWindow.onMassageComplete();
                    }
                } else {
                    PreferencesUtils.putLong(TimeUtil.getUseTimeKey(), lastTime);
                }
            }
        } else if (eventBusEvent.getCode() == EventType.TYPE_MASSAGER_END) {
            // The countdown has ended: all scanning stops, and isTimeEnd makes onConnect and the
            // LE callback refuse any reconnect that is still pending.
            dismissProgressDialog();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            handler.removeCallbacks(scanRunnable);
            scanCount = 0;
            mDeviceListPopupWindow.dismiss();

            isTimeEnd = true;
            stop();
        } else if (eventBusEvent.getCode() == EventType.TYPE_MASSAGER_SEND_DATAS) {
            send(address, (String) eventBusEvent.getData(), true);
        } else if (eventBusEvent.getCode() == EventType.TYPE_VOICE_LEVEL) {
            // Voice level commands are ignored while paused; otherwise the spoken level replaces
            // the current level and any ramp in progress is dropped.
            if (isPause) return;
            level = (int) eventBusEvent.getData();
            if (powerTimer != null) {
                powers.clear();
                powerTimer.cancel();
                powerTimer = null;
            }
            onLevelChange();
            MyLogUtil.e("收到强度：" + level);
        } else if (eventBusEvent.getCode() == EventType.TYPE_VOICE_LEVEL_ADD) {
            if (isPause) return;
            level = (int) eventBusEvent.getData();
            if (powerTimer != null) {
                // During a ramp the event's value is ignored and the step is taken from nowLevel
                // instead; for example, nowLevel 7 gives 9, capped at 40.
                level = Math.min(40, nowLevel + 2);
                powers.clear();
                powerTimer.cancel();
                powerTimer = null;
            }
            onLevelChange();
            MyLogUtil.e("收到强度：" + level);
        } else if (eventBusEvent.getCode() == EventType.TYPE_VOICE_LEVEL_DEC) {
            if (isPause) return;
            level = (int) eventBusEvent.getData();
            if (powerTimer != null) {
                level = Math.max(0, nowLevel - 2);
                powers.clear();
                powerTimer.cancel();
                powerTimer = null;
            }
            onLevelChange();
            MyLogUtil.e("收到强度：" + level);
        }

    }

    /**
     * autoDisconn is cleared before STOP is sent so that onDisconnect takes its end-session branch
     * instead of starting a reconnect.
     */
    private void stop() {
        if (getActivity() != null && !getActivity().isDestroyed()
                && powerDialog.isShowing()) {
            powerDialog.dismiss();
        }

        autoDisconn = false;
        send(address, Command.STOP, false);
        onDisconnect();
    }

    /**
     * 选择DIY程序并生成需发送的指令
     *
     * @param event
     */
    private void selectDiyProgram(EventBusEvent event) {//选择DIY程序
        time = 0F;
        isDiy = true;
        DIYProgramBean bean = (DIYProgramBean) event.getData();
        diyId = bean.getId();
        nameFlag = Integer.parseInt(bean.getBuwei());
        refId = bean.getId();
        tvProgram.setText(bean.getName());
        commands.clear();
        commands.addAll(Command.getDiyComm(bean.getInfos()));
        for (DIYProgramBean.Info info : bean.getInfos()) {
            time += info.getMin();
        }
        time = time * 60F;
        PreferencesUtils.putString("MASSAGER_LAST_PROGRAM", bean.getName());
        PreferencesUtils.putString("MASSAGER_LAST_IINFOS", new Gson().toJson(bean.getInfos()));
        PreferencesUtils.putInt("MASSAGER_LAST_USE", 10001);
    }

    /**
     * time is set to -1 so that the countdown uses its default duration. The preset's commands
     * come from Command.getLocalComm by bean id; the id and marker 10002 are saved for restoring,
     * and the remote image is used when present, otherwise the bundled resource.
     */
    private void selectDefaultProgram(EventBusEvent event) {//选择系统预设程序
        time = -1;
        isDiy = false;
        PositionBean bean = (PositionBean) event.getData();
        nameFlag = bean.getId();
        refId = bean.getRefId();
        tvProgram.setText(bean.getName());
        tv_symptoms.setText(bean.getSymptoms());
        commands.clear();
        commands.addAll(Command.getLocalComm(mContext, bean.getId()));

        PreferencesUtils.putString("MASSAGER_LAST_PROGRAM", bean.getName());
        PreferencesUtils.putInt("MASSAGER_LAST_ID", bean.getId());
        PreferencesUtils.putInt("MASSAGER_LAST_USE", 10002);

        if (TextUtils.isEmpty(bean.getPasteimg())) {
            Glide.with(mContext).load(bean.getPasteimgRes()).into(iv_use);
        } else {
            Glide.with(mContext).load(bean.getPasteimg()).into(iv_use);
        }
    }

    private void getCommByJson(String json) {
        List<String> comms = Command.getDiyCommByJson(json);
        commands.clear();
        commands.addAll(comms);
    }

    /**
     * Recomputes the DIY duration from the saved infos JSON in the same way as selectDiyProgram:
     * total minutes times 60 seconds.
     */
    private void getTimeByJson(String json) {
        time = 0F;
        Gson gson = new Gson();
        List<DIYProgramBean.Info> infos = gson.fromJson(json, new TypeToken<List<DIYProgramBean.Info>>() {
        }.getType());
        for (DIYProgramBean.Info info : infos) {
            time += info.getMin();
        }
        time = time * 60F;
    }

    private void getCommById(int id) {
        List<String> comms = Command.getLocalComm(mContext, id);
        commands.clear();
        commands.addAll(comms);
    }

    private void enableClick(boolean flag) {
        setClickEnable(flag);
    }

    @Override
    public void onError(String msg) {
        MyLogUtil.e(TAG, "连接失败");
        if (!isInit && !isScanTimeOut) {
            handler.post(scanRunnable);

            mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
            isAutoConnect = true;

            mBluetoothAdapter.startLeScan(mLeScanCallback);
            return;
        }

        if (isTimeEnd) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if ((isUse && autoDisconn && !isTimeEnd)) {
            handler.post(scanRunnable);

            mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
            mTvDeviceConnect.setText(connectErrStr);
            isAutoConnect = true;

            mBluetoothAdapter.startLeScan(mLeScanCallback);
            return;
        }

        dismissProgressDialog();
        if (autoDisconn && !isPhoneBleClose) {
            enableClick(false);
            return;
        }
        if (mTvDeviceConnect != null) {
            mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
            if (TextUtils.isEmpty(msg)) {
                mTvDeviceConnect.setText(connectErrStr);
            } else {
                mTvDeviceConnect.setText(msg);
            }

            mTvLevel.setText("0");
            mDialProgress.setValue(0);
            mTvBattery.setText(getResources().getString(R.string.nopower));
        }

        isConnect = false;
        isAutoConnect = false;
        isInit = false;
        isUse = false;
        setUse2Pause(false);
        countDownService.stop();
        mTvDisconnect.setVisibility(View.GONE);
        mIvStartUse.setVisibility(View.VISIBLE);
        mLlLevel.setVisibility(View.GONE);
        setClickEnable(false);
    }

    /**
     * 初始化广播监听
     *
     * @return
     */
    private IntentFilter initFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DEVICE_SCAN");
        intentFilter.addAction("CONNECT_SUCCESS");
        intentFilter.addAction("GATT_SERVICE_DISCOVERED");
        intentFilter.addAction("WRITE");
        intentFilter.addAction("SCAN_FAIL");
        intentFilter.addAction("NOTIFY");
        intentFilter.addAction("TIME");
        intentFilter.addAction("CONNECT_FAIL");
        return intentFilter;
    }

    @Override
    public void onConnect(String address) {
        MyApplication.setIsMassagaRun(true);
        mLlStar.setClickable(true);
        mTvStartUse.setClickable(true);
        dismissProgressDialog();
        if (isTimeEnd) {
            autoDisconn = false;
            myBleService.disconnect(address);
            return;
        }

        if (!autoDisconn)
            autoDisconn = true;
        if (isAutoConnect && isInit) {
            mTvDeviceConnect.setTextColor(getResources().getColor(R.color.white));
            mTvDeviceConnect.setText(connectStr);
            mTvBattery.setText(getResources().getString(R.string.battery_power));

            enableClick(true);
            mTvDisconnect.setVisibility(View.VISIBLE);
            isAutoConnect = false;
            return;
        }

        if (!isAutoConnect) {
            mTvLevel.setText("0");
            mDialProgress.setValue(0);
        }
        level = 0;

        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
        PreferencesUtils.putString("MASSAGER_LAST_DEVICE", address);
        if (isInit) {
            mIvStartUse.setVisibility(View.GONE);
            mLlLevel.setVisibility(View.VISIBLE);
            mTvDisconnect.setVisibility(View.VISIBLE);
        }

        MyLogUtil.e(TAG, "连接成功");
        mTvDeviceConnect.setTextColor(getActivity().getResources().getColor(R.color.white));
        mTvDeviceConnect.setText(connectStr);
        dismissProgressDialog();
        showProgressDialog(getResources().getString(R.string.massge_device_init));
        if (lastPower != 0 && lastPower < 15) {
            dismissProgressDialog();
            showTipDialog(getResources().getString(R.string.massge_power_little));
            stop();
        } else {
            checkPower();
        }
    }

    /**
     * 初始化设备连接
     *
     * @param address
     */
    private void initDevice(String address) {
        lastIndex = 0;
        send(address, Command.CHECK_POWER, false);
    }

    @Override
    public void onDataRead(String data) {
        data = data.replace(" ", "").trim();
        mLlStar.setClickable(true);
        mTvStartUse.setClickable(true);
        if (!(commands.size() > 0 && data.equals(commands.get(commands.size() - 1).replace(" ", ""))) && !data.substring(0, 8).equals(Command.NEW_CHU)) {
            // An electrode drop outside a running session is ignored. Otherwise the drop dialog is
            // shown and the session pauses.
            if (data.equals(Command.DROP)) {
                MyLogUtil.e("电极脱落");
                if (!MyApplication.isMassagaRun())
                    return;

                dismissProgressDialog();
                isDrop = true;
                if (getActivity() != null && !getActivity().isDestroyed()
                        && !powerDialog.isShowing()) {
                    powerDialog.show();
                }

                if (!isPause) {
                    MyLogUtil.e("电极脱落11111");
                    setUse2Pause(false);
                    isPause = true;
                }

                return;
            }

            // Before initialisation, the first electrode contact sends the whole program and arms
            // the 20-second init timeout. After initialisation, the device and countdown resume
            // unless the session has ended or is being restored.
            if (data.equals(Command.AFFIX)) {
                MyLogUtil.e("电极贴上");
                isDrop = false;
                if (!isInit) {
                    if (!isSendData) {
                        MyLogUtil.e("电极贴上1111");
                        showProgressDialog(getResources().getString(R.string.massge_device_init));
                        myBleService.sendComm(commands);
                        handler.postDelayed(initRunnable, 20 * 1000);
                        isSendData = true;
                    }
                } else {
                    if (countDownService != null && !isEnd && !isFirst) {
                        MyLogUtil.e("电极贴上22222");
                        send(address, Command.RESUME, false);
                        countDownService.resume();
                    }
                }
                return;
            }

            // Answers a new-style drop with NEW_CHU, a code chosen by nameFlag and a fixed tail.
            // For example, nameFlag 7 sends NEW_CHU + "03" + "000D0A", and values not listed use
            // "01".
            if (data.substring(0, 8).equals(Command.NEW_DROP)) {
                MyLogUtil.e("新的电极贴脱落指令");

                String startCode = Command.NEW_CHU;
                String stopCode = "000D0A";
                String code = "01";
                if (nameFlag == 2 || nameFlag == 6) {
                    code = "05";
                } else if (nameFlag == 3 || nameFlag == 5) {
                    code = "02";
                } else if (nameFlag == 4) {
                    code = "06";
                } else if (nameFlag == 7) {
                    code = "03";
                } else if (nameFlag == 8) {
                    code = "07";
                } else if (nameFlag == 9) {
                    code = "04";
                } else if (nameFlag == 10) {
                    code = "08";
                }
                send(address, startCode + code + stopCode, false);
                return;
            }

            if (data.equals(Command.LOW_POWER)) {
                isLowPower = true;
                mIvBattery.setImageResource(R.mipmap.icon_battery_0);
            } else if (data.equals(Command.ERROR)) {
                handler.removeCallbacks(initRunnable);
                MyLogUtil.e("初始化失败");
                dismissProgressDialog();
                lastIndex = 0;
                showProgressDialog(getResources().getString(R.string.massge_device_init));
                ToastUtils.show(getResources().getString(R.string.massge_device_init_fail));
                myBleService.sendComm(commands);
            } else if (data.equals(Command.SHUTDOWN)) {
                dismissProgressDialog();
                if (getActivity() != null && !getActivity().isDestroyed())
                    showTipDialog(getResources().getString(R.string.massge_shutdown));
                autoDisconn = false;
                if (myBleService.isConnect()) {
                    myBleService.disconnect(address);
                    myBleService.setConnect(false);

                }
                mTvDeviceConnect.setText(connectErrStr);
                mIvBattery.setVisibility(View.GONE);
                mTvBattery.setText(getResources().getString(R.string.nopower));
                onEnd();
            } else if (data.equals(Command.OPEN_WARM.replaceAll(" ", ""))) {
                ToastUtils.show("加热功能打开");
            } else if (data.equals(Command.CLOSE_WARM.replaceAll(" ", ""))) {
                ToastUtils.show("加热功能关闭");
            }
            return;
        }
        // Initialisation succeeded. A local ACTION_DEVICE_INITED broadcast is sent, the timeout is
        // cancelled and the level restarts at 0 before RESUME is sent. Any drop-induced pause is
        // cleared, and the countdown starts with the DIY duration or, for presets (time -1), its
        // default.
        Intent broadIntent = new Intent();
        broadIntent.setAction(".LeProxy.ACTION_DEVICE_INITED");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadIntent);

        setClickEnable(true);
        handler.removeCallbacks(initRunnable);
        MyLogUtil.e("初始化完成");

        isInit = true;
        mIvStartUse.setVisibility(View.GONE);
        mLlLevel.setVisibility(View.VISIBLE);
        mTvDisconnect.setVisibility(View.VISIBLE);
        level = 0;

        ToastUtils.show(getResources().getString(R.string.massge_device_init_success));
        send(address, Command.RESUME, false);
        dismissProgressDialog();
        if (isPause) {
            MyLogUtil.e("电极脱落11111");
            setUse2Pause(true);
            isPause = false;
        }

        mLlLevel.setVisibility(View.VISIBLE);
        mIvStartUse.setVisibility(View.GONE);
        if (time != -1) {
            countDownService.start((int) time);
        } else {
            countDownService.start();
        }
    }

    @Override
    public void onDisconnect() {
        if (!autoDisconn && isConnect) {
            countDownService.stop();
            isUse = false;
            onEnd();
        } else if (autoDisconn && isInit && !isTimeEnd) {
            mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
            mTvDeviceConnect.setText(connectErrStr);
            isAutoConnect = true;

            mBluetoothAdapter.startLeScan(mLeScanCallback);
            setClickEnable(false);
            mLlStar.setClickable(false);
            mTvStartUse.setClickable(false);
        }
    }

    @Override
    public void initState() {
        isPhoneBleClose = true;
        mLlStar.setClickable(true);
        mTvStartUse.setClickable(true);
        onEnd();
    }

    @Override
    public void autoConnect() {
        lastDevice = PreferencesUtils.getString("MASSAGER_LAST_DEVICE");
        myBleService.disconnect(address);
        isAutoConnect = true;
        startScan();
    }

    @Override
    public void sendNext(String btMsg) {
        if (commands.size() > 0 && btMsg.equals(commands.get(lastIndex).replace(" ", ""))) {
            if (lastIndex < commands.size() - 1) {
                String content = commands.get(++lastIndex);
                send(address, content, false);
            }
        }
    }

    @Override
    public void showPower(int power) {
        if (getActivity() != null) {
            mTvBattery.setText(getResources().getString(R.string.battery_power));
            mIvBattery.setVisibility(View.VISIBLE);
        }
        if (isLowPower) {
            mIvBattery.setImageResource(R.mipmap.icon_battery_0);
        } else {
            // The displayed value never rises above the lowest reading so far; for example, 70
            // followed by 75 still shows 70.
            if (lastPower == 0) {
                lastPower = power;
            } else {
                if (lastPower < power) {
                    power = lastPower;
                } else {
                    lastPower = power;
                }
            }
            // Bands: 80 and above, 60–79, 31–59, and 30 or below; the last band also sets
            // isLowPower.
            if (power >= 80) {
                mIvBattery.setImageResource(R.mipmap.icon_battery_3);
            } else if (power >= 60) {
                mIvBattery.setImageResource(R.mipmap.icon_battery_2);
            } else if (power > 30) {
                mIvBattery.setImageResource(R.mipmap.icon_battery_1);
            } else {
                isLowPower = true;
                mIvBattery.setImageResource(R.mipmap.icon_battery_0);
            }
        }

        // While the device is not yet initialised, a power reading during use runs checkPower
        // again; isCheckPower makes it act only once per session.
        if (!isInit && isUse) {
            checkPower();
        }
    }

    /**
     * Runs once per session. With no reading yet (0) or more than 15, the session is marked in use
     * and initialisation starts; a reading from 1 to 15 stops the session, so exactly 15 stops
     * too.
     */
    private void checkPower() {
        if (!isCheckPower && (lastPower == 0 || lastPower > 15)) {
            isEnd = false;
            isPhoneBleClose = false;
            isConnect = true;
            isUse = true;
            setUse2Pause(true);
            initDevice(address);
            isCheckPower = true;
        } else if (!isCheckPower && (lastPower != 0 && lastPower <= 15)) {
            dismissProgressDialog();

            showTipDialog(getResources().getString(R.string.massge_power_little));
            stop();
        }
    }

    /**
     * 发送完成指令后触发，包括超时、电量不足、用户手动点击结束等
     */
    private void onEnd() {
        MyLogUtil.e("结束");
        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", 0);

        MyApplication.setIsMassagaRun(false);
        MyApplication.setIsClickForUser(false);

        mLlStar.setClickable(true);
        mIvStartUse.setClickable(true);
        level = 0;
        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", 0);
        isAutoConnect = false;
        send(address, Command.STOP, false);
        if (countDownService != null && countDownService.isStart()) {
            countDownService.stop();
        } else {
            isCheckPower = false;
            isEnd = true;
            isPause = false;
            isAutoConnect = false;
            isUseVoice = false;
            isLowPower = false;
            if (!myBleService.isConnect())
                mIvBattery.setVisibility(View.GONE);
            if (powerTimer != null) {
                powerTimer.cancel();
                powerTimer = null;
            }

            if (mTvDeviceConnect != null) {
                if (!myBleService.isConnect()) {
                    mTvDeviceConnect.setText(connectErrStr);
                }
                mTvLevel.setText("0");
                mDialProgress.setValue(0);
                countDownTextView.setText("--:--");
            }
            if (!myBleService.isConnect()) {
                mTvBattery.setText(getResources().getString(R.string.nopower));
            }
            mTvDisconnect.setVisibility(View.GONE);
            isInit = false;
            isConnect = false;
            setUse2Pause(false);
            mIvStartUse.setVisibility(View.VISIBLE);
            mLlLevel.setVisibility(View.GONE);
            setClickEnable(false);
            isSendData = false;
        }
    }

    /**
     * 根据是否暂停获取需展示信息及动画
     *
     * @param isPause
     */
    private void setUse2Pause(boolean isPause) {
        if (isUse) {
            if (isPause) {
                mTvStartUse.setText(tipsPause);
                mIvPlay.setImageResource(R.mipmap.ic_pause);
                // After an electrode drop before initialisation, resuming asks for the battery
                // again, which feeds back into checkPower through showPower.
                if (!isInit && isDrop) {
                    send(address, Command.CHECK_POWER, false);
                }
                // Resuming an initialised session ramps the level back up through resume() and
                // restarts the countdown.
                if (isInit && countDownService != null && !isEnd && !isFirst) {
                    resume();
                    countDownService.resume();
                    mLlLevel.setVisibility(View.VISIBLE);
                    mIvStartUse.setVisibility(View.GONE);
                }
            } else {
                mTvStartUse.setText(continueStr);
                mIvPlay.setImageResource(R.mipmap.icon_start_use);
                if (countDownService != null && !isEnd && !isFirst) {
                    // Level 0 is sent first and PAUSE one second later, on a worker thread so the
                    // sleep does not block the UI. The start controls stay disabled until PAUSE
                    // has been sent.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLlStar.setClickable(false);
                                    mIvStartUse.setClickable(false);
                                }
                            });
                            send(address, Command.getWavePowerCommand(0), false);
                            try {
                                Thread.sleep(1 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            send(address, Command.PAUSE, false);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mIvStartUse.setClickable(true);
                                    mLlStar.setClickable(true);
                                }
                            });
                        }
                    }).start();

                    // A ramp cut short by the pause keeps the level it actually reached, so a
                    // later resume ramps only up to that level.
                    if (powerTimer != null) {
                        powerTimer.cancel();
                        powerTimer = null;
                        level = nowLevel;
                        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                    }
                    countDownService.pause();
                    mTvLevelName.setText(getLevelName(0));
                    mDialProgress.setValue(0);
                    mTvLevel.setText("0");
                    setClickEnable(false);
                    mLlLevel.setVisibility(View.GONE);
                    mIvStartUse.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mTvStartUse.setText(startUse);
            mIvPlay.setImageResource(R.mipmap.icon_start_use);
        }
    }

    /**
     * 恢复按摩时强度逐级递增到原强度
     */
    private void resume() {
        powers.clear();
        // At level 0 there is nothing to ramp, so RESUME alone restarts the device.
        if (level == 0) {
            send(address, Command.RESUME, false);
            setClickEnable(true);
        } else {
            powers.add(Command.getWavePowerCommand(0));
            powers.add(Command.RESUME);
            for (int i = 1; i <= level; i++) {
                powers.add(Command.getWavePowerCommand(i));
            }

            final long time = powers.size() * 1000 + 30;
            powerTimer = new CountDownTimer(time, 1000) {
                int stepIndex = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    MyLogUtil.e("强度    " + stepIndex + "      " + level + "       " + millisUntilFinished);

                    // The timer may tick once more than there are steps; extra ticks send nothing.
                    if (stepIndex >= powers.size()) {
                        return;
                    }

                    send(address, powers.get(stepIndex), false);
                    if (stepIndex <= 0) {
                        mTvLevelName.setText(getLevelName(stepIndex));
                        mDialProgress.setValue(stepIndex);
                        mTvLevel.setText("" + stepIndex);
                        nowLevel = stepIndex;
                    } else {
                        if (stepIndex == 1) {
                            setClickEnable(true);
                        }
                        mTvLevelName.setText(getLevelName(stepIndex - 1));
                        mDialProgress.setValue(stepIndex - 1);
                        mTvLevel.setText("" + (stepIndex - 1));
                        nowLevel = stepIndex - 1;
                    }

                    stepIndex++;
                }

                // When the ramp completes, the target level is sent again and shown, and clearing
                // powerTimer makes later taps use level instead of nowLevel.
                @Override
                public void onFinish() {
                    MyLogUtil.e("powerTimer结束");
                    if (powers.size() == 2) {
                        send(address, Command.RESUME, false);
                        setClickEnable(true);
                    } else {
                        send(address, Command.getWavePowerCommand(level), false);

                        mTvLevelName.setText(getLevelName(level));
                        mDialProgress.setValue(level);
                        mTvLevel.setText("" + level);
                    }
                    powers.clear();
                    powerTimer = null;
                }
            }.start();
        }
    }

    /**
     * 根据设备地址发送指令
     *
     * @param address    设备地址
     * @param comm       需要发送的指令
     * @param needReplay 是否需要响应
     * @return 是否发送成功
     */
    private boolean send(String address, String comm, boolean needReplay) {
        return myBleService.send(comm);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (voiceService != null) {
            voiceService.stopListening();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (redBagPopupWindow != null) {
            redBagPopupWindow.unRegisterRecericver(mContext);
        }
        if (videoPopupWindow != null) {
            videoPopupWindow.unRegisterRecericver(mContext);
        }
        handler.removeCallbacks(scanRunnable);
        scanCount = 0;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceive);
        EventBusUtil.unRegister(this);
        MyApplication.getmContext().unbindService(bleConn);
        MyApplication.getmContext().unbindService(connection);
        if (MyApplication.language == 1
                || MyApplication.language == 2
                || MyApplication.language == 3) {
            MyApplication.getmContext().unbindService(voiceConn);
        }
    }
}

/*
 * Runs the remote-control screen for a Bluetooth LE light controller with up to eight channels,
 * four per page. Each channel has a power state and two brightness levels shown as percentages.
 * Lifecycle methods register for the BLE service's broadcasts and scan for or connect to a device.
 * The receiver sends connection events to setService, which finds the send and receive
 * characteristics and starts a handshake; displayData uses the device's reply to adopt its
 * channel, power and brightness. Channel buttons, the power button and touches on the screen
 * halves change state held in Protocol and in static fields shared with the nested pager classes,
 * then send Protocol's frames through sendData.
 */
package com.dorvadex.yn300iii_android;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import com.dorvadex.yn300iii.R;
import com.dorvadex.yn300iii_support.Protocol;

import ygledward.hardware.bluetooth.ble.BleGattCharacteristic;
import ygledward.hardware.bluetooth.ble.BleGattService;
import ygledward.hardware.bluetooth.ble.BleService;
import ygledward.hardware.bluetooth.ble.IBle;
import ygledward.hardware.bluetooth.ble.IBleRequestHandler;

public class BluetoothActivity extends FragmentActivity implements View.OnClickListener{

    //远程控制界面，主要管理两个面板

    private static String TAG = BluetoothActivity.class.getSimpleName();  //日志标签
    private TextView Title;  //头部蓝牙标题提示
    private static TextView percent55;  //小灯显示
    private static TextView percent32;  //大灯显示
    private static ImageView power;  //电源开关
    private ImageView leftUp,rightUp,leftDown,rightDown;  //箭头状态指示灯
    private ImageView arrowImageView = null;  //由类变量，获取触摸箭头状态
    private ImageView lastImageView = null;  //由类变量，存在上一次的选中箭头状态

    private ViewPager mViewPager;  //通道按钮页面
    private HelpPagerAdapter mHelpPagerAdapter;

    private int wholeWidth;  //全窗体宽度
    private int wholeHeight;  //全窗体高度
    private int startY;  //亮度条区域Y起始位置
    private int endY;  //亮度条区域Y结束位置
    private int currentX;  //当前滑动触摸点X
    private int currentY;  //当前滑动触摸点Y

    private long waitTime = 2000;  //退出等待提示时间
    private long touchTime= 0;     //退出显示时间
    private boolean mode = false;  //触摸是否在亮度调节区域
    private long changeTouchTime = 0;  //选中调整时间

    private static Handler mHandler;
    private static Context mContext;
    private static String mDeviceAddress = null;  //地址信息

    private static boolean mConnected = false;  //连接状态
    private static int mChChoose = 0;  //配置界面按钮用
    /**
     * Level of the left-half light, kept within 0..100 by light55Add and light55Del and
     * overwritten by device frames in displayData; value32 is the same for the right half.
     */
    private static int value55 = 0;
    private static int value32 = 0;
    /**
     * Set when the handshake is sent. While it is set, the next well-formed frame is taken as the
     * device's initial state and clears it, and a bad frame repeats the handshake instead of
     * asking for status.
     */
    private boolean successOver = false;
    /**
     * Marks a press in progress, so a second ACTION_DOWN before ACTION_UP is handled as a move
     * instead of restarting the gesture.
     */
    private boolean touchDown = false;
    /**
     * Set just before this screen requests a disconnect itself, so doWhenDisconnected skips the
     * rescan for the broadcast that follows and clears the flag.
     */
    private boolean isActive = false;
    private static Button lastButton = null;  //上一次选中按钮，改变背景图
    private static int channelPager = 0;  //当前通道区域，用于Pager

    /**
     * Static so the static send helpers and the nested pager classes can reach the BLE link;
     * assigned from the application in onCreate.
     */
    private static IBle mBle;
    /** The mGatt send characteristic. */
      private static BleGattCharacteristic mSendCharacteristic;
    /** The mGatt receive characteristic. */
      private static BleGattCharacteristic mReceiveCharacteristic;

    /**
     * Public and shared; each start or stop of scanning updates it, which keeps startScan and
     * stopScan calls paired.
     */
    public static boolean isScan = false;  //SCAN状态


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
        setContentView(R.layout.remote_control);
        mContext = this;
        mHandler = new Handler();
        initView();
        mBle = ((BleApplication) getApplication()).getIBle();
        // Only the first creation takes the device address from the launching intent; later
        // creations keep the static address already held.
        if (HintActivity.isFirst) {
            HintActivity.isFirst = false;
            mDeviceAddress = getIntent().getStringExtra(
                    Protocol.EXTRAS_DEVICE_ADDRESS);
        }
    }

    private void initView(){
        Title = findViewById(R.id.BlueToothTitle);
        RelativeLayout mRel = findViewById(R.id.Title);
        percent55 = findViewById(R.id.Percent5500);
        percent32 = findViewById(R.id.Percent3200);
        power = findViewById(R.id.ControlPower);
        power.setOnClickListener(this);

        // 箭头图片
        leftUp = findViewById(R.id.LeftUp);
        rightUp = findViewById(R.id.RightUp);
        leftDown = findViewById(R.id.LeftDown);
        rightDown = findViewById(R.id.RightDown);

        Button mButton = findViewById(R.id.ConBluetooth);  //转到Scan
        mButton.setOnClickListener(this);
        Title.setOnClickListener(this);
        mRel.setOnClickListener(this);

        mViewPager = findViewById(R.id.ButtonPager);

        power.setImageBitmap(initImageLoad(R.drawable.power_normal));  //power

        // 获取亮度调节范围
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        wholeWidth = metrics.widthPixels;
        wholeHeight = metrics.heightPixels;
        // The brightness band runs from 9/40 to 7/8 of the screen height. On a 1920-pixel-high
        // screen that is 432 to 1680, with its midline at 1056, which equals the 11/20 split used
        // by onTouchMove.
        startY = metrics.heightPixels * 9/40;
        endY = metrics.heightPixels * 7/8;

        // For Pager调整
        mHelpPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mHelpPagerAdapter);
        mViewPager.setCurrentItem(0);
    }


    @Override
    public void onClick(View v) {
        // The title bar, its text and the connect button all open the device scan screen.
        switch (v.getId()){
            case R.id.Title:
            case R.id.BlueToothTitle:
            case R.id.ConBluetooth:
                scanDevice();
                break;  //Scan
            case R.id.ControlPower:
                powerOnClick();
                break;  //Power
            default:
                break;
        }
    }

    /**
     * Acts only while connected: flips the selected channel's power flag, sets Protocol and the
     * button image to match, and sends the resulting order frame twice.
     */
    private void powerOnClick(){
        if(mConnected){
            // Switches the pager back to the page holding the selected channel before its power
            // state is flipped.
            if(mViewPager.getCurrentItem() != channelPager)
                mViewPager.setCurrentItem(channelPager);
            Protocol.powerOn[mChChoose] = !Protocol.powerOn[mChChoose];  //取反
            if(Protocol.powerOn[mChChoose]) {
                Protocol.setPower(Protocol.LIGHT_ON);
                power.setImageBitmap(initImageLoad(R.drawable.power_selected));
            }
            else {
                Protocol.setPower(Protocol.LIGHT_OFF);
                power.setImageBitmap(initImageLoad(R.drawable.power_normal));
            }
            sendData(Protocol.getOrder());  //发送状态
            sendData(Protocol.getOrder());  //再发一次
        }
    }

    /**
     * 扫描新蓝牙设备
     */
    private void scanDevice(){
        //扫描其他设备
        Intent serverIntent = new Intent(this, DeviceScanActivity.class);
        // The request code must match the check in onActivityResult.
        startActivityForResult(serverIntent, Protocol.SELECT_DEVICE);  //请求码：连接设备
    }

    private static View.OnClickListener wholeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Restores the previous button's normal image using the old mChChoose, so this must
            // run before mChChoose is overwritten below.
            HelpPagerShow.resetLastButton();
            // This needs the eight channel button ids to be consecutive from ControlCh1. Page 1
            // wires ControlCh5 + i into chButton[i + 4], and ControlCh5 is ControlCh1 + 4, so
            // those buttons give 4..7.
            mChChoose = v.getId() - R.id.ControlCh1;  //对应数目(0-7)
            if(mChChoose < 4)  //前四个通道在第一页
                channelPager = 0;
            else
                channelPager = 1;  //后四个通道在第二页

            v.setBackground(mContext.getResources().getDrawable(Protocol.selected[mChChoose]));
            lastButton = (Button)v;  //更改背景
            Protocol.setChannel(mChChoose);  //更改频道
            sendData(Protocol.getSituation());
            sendData(Protocol.getSituation());  //发送两次预查询

            //动画
            Animation wholeAnim = AnimationUtils.loadAnimation(mContext,R.anim.button_shake);
            wholeAnim.reset();
            wholeAnim.setFillAfter(true);
            v.startAnimation(wholeAnim);
        }

    };

    /**
     * 初始化按比例图片
     * @return 返回Bitmap*/
    private static Bitmap initImageLoad(int ressourceId){
        //填充图片缓存至内存
        InputStream is = mContext.getResources().openRawResource(ressourceId);
        Bitmap bm = BitmapFactory.decodeStream(is);
        try {
            is.close();  //关闭资源流
        } catch (IOException e) {
            e.printStackTrace();
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //调整图片范围，由Activity获取：屏幕高度的1/10减去8dp
        float picHeight = metrics.heightPixels / 10 - 8.0f * metrics.density;
        // Both factors target the same picHeight, so the result is always square. On a 1920-pixel
        // screen at density 3, the integer division gives 192, minus 24 is 168, and a 100 x 50
        // source is scaled by 3.36 wide and 1.68 high to 168 x 168.
        float scaleHeight = picHeight / height;
        float scaleWidth = picHeight / width;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        //新图片
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * 注册广播接收、连接设备
     */
    @Override  //onCreate后，Activity再次前台显示
    protected void onResume(){
        super.onResume();
        // Registered on each resume and unregistered in onPause, so BLE broadcasts are handled
        // only while this screen is in the foreground.
        registerReceiver(mBleReceiver, BleService.getIntentFilter());

        //打开蓝牙扫描
        if(mDeviceAddress != null){
            // A known address is tried first. Scanning starts only when the connect request
            // returns false and no scan is running; the device_found branch of the receiver then
            // picks a device by name.
            if ( !mBle.requestConnect( mDeviceAddress ) &&  ! isScan) //requestConnect--在这里连接上
            {
                mBle.startScan();
                isScan = true;
            }
        }else{
            if(! isScan)
            {
                mBle.startScan();
                isScan = true;
            }
        }
    }


    /**
     * 注销广播、停止扫描
     */
    @Override
    protected void onPause(){
        super.onPause();
        unregisterReceiver(mBleReceiver);
        if (isScan)
        {
            mBle.stopScan();
            isScan = false;
        }

    }


    /**
     * 断开连接
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBle != null) {
            // Marks this disconnect as requested here, so a later disconnected broadcast is not
            // handled as a lost link.
            isActive = true;
            //断开链接
            mBle.disconnect(mDeviceAddress);
            mConnected = false;
            updateConnectionState(R.string.disconnected);

            try {/* 延迟1秒，由于Service异步停止 */
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 返回扫描到的设备
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 扫描界面的回传数据
        if (requestCode == Protocol.SELECT_DEVICE
                && resultCode == Activity.RESULT_OK) {
            // The old device is disconnected only when a different address is chosen, and isActive
            // is set so its disconnect broadcast starts no new scan. Picking the same address only
            // resets the connection state.
            if (mDeviceAddress != null
                    && !mDeviceAddress.equals(data
                    .getStringExtra(Protocol.EXTRAS_DEVICE_ADDRESS))) {  //选择了新的地址
                //主动断开旧设备
                isActive = true;
                mBle.disconnect(mDeviceAddress);
            }
            mConnected = false;
            updateConnectionState(R.string.disconnected);
            // onResume, which runs after this result, uses the stored address to request the
            // connection.
            mDeviceAddress = data.getStringExtra(Protocol.EXTRAS_DEVICE_ADDRESS);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 连接成功后发送握手包
     */
    private void doWhenSuccess() {
        // Posted with zero delay to the main-thread handler, so the handshake goes out after the
        // current receiver call returns. successOver is set first so displayData treats the reply
        // as the initial state.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                //发送三次握手包
                successOver = true;
                for(int i = 0;i < Protocol.SUCCESS_TIMES; i++){
                    sendData(Protocol.getConnectSuccess());  //发送
                }
            }
        }, 0);
    }


    /**
     * 蓝牙连接断开
     */
    private synchronized void doWhenDisconnected() {
        // A disconnect requested by this screen passes once and clears the flag. Any other
        // disconnect marks the link down and restarts scanning unless a scan is already running.
        if (isActive) {  //主动断开之后来，直接跳过
            isActive = false;
        } else {  //被动断开之后来到这里，再次扫描
            mConnected = false;
            updateConnectionState(R.string.disconnected);
            if ( !isScan )
            {
                mBle.startScan();
                isScan = true;
            }
        }
    }


    /**
     * 更新程序标题
     * resourceId: 蓝牙连接状态文字
     */
    private void updateConnectionState(final int resourceId) {
        // Posts the title change to the UI thread so the method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Title.setText(resourceId);
            }
        });
    }


    /**
     * 连接成功后设置透传参数
     * mService:				获得Service服务
     * mSendCharacteristic:	获得Service属性，透传特征键
     * mReceiveCharacteristic: 获得Service属性，接收特征键
     * Notify:					启动监听
     */
    private void setService() {
        // Each lookup that fails disconnects and returns early. In that case mConnected is not set
        // by this call and no handshake is sent.
        BleGattService mService = mBle.getService(mDeviceAddress, Protocol.serviceUUID);  //串口服务的UUID
        if (mService == null) { //没服务就断开链接
            mBle.disconnect(mDeviceAddress);
            return;
        }
        mSendCharacteristic = mService.getCharacteristic(Protocol.sendUUID);  //得到服务的串口特征UUID
        if (mSendCharacteristic == null) {  //返回为空则断开
            mBle.disconnect(mDeviceAddress);
            return;
        }
        mReceiveCharacteristic = mService.getCharacteristic(Protocol.receiveUUID);  //得到服务的接收特征UUID
        if(mReceiveCharacteristic == null){  //返回为空则断开
            mBle.disconnect(mDeviceAddress);
            return;
        }

        //设置接收数据
        mBle.requestCharacteristicNotification(mDeviceAddress, mReceiveCharacteristic);
        mConnected = true;

        updateConnectionState(R.string.connected);
        doWhenSuccess();  //连接
    }


    /**
     * 接受数据，Service中的广播
     */
    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            final String action = intent.getAction();
            // Device-found broadcasts pass this filter for any device. Every other broadcast must
            // name the current address; if it carries a UUID, that must be the receive
            // characteristic's, otherwise it is dropped.
            if ("hardware.bluetooth.ble.device_found".equals(action))
                ;
            else if (mDeviceAddress.equals(extras.getString("ADDRESS")))
            {
                final String characteristicUuid = extras.getString("UUID") ;
                if (characteristicUuid != null
                        && ! mReceiveCharacteristic.getUuid().toString().equals(characteristicUuid))//接收特征
                    return ;
            }
            else
                return ;

            if ("hardware.bluetooth.ble.gatt_disconnected".equals(action)) {//断开蓝牙
                Log.e(TAG, "disconnected");
                doWhenDisconnected();
            }
            else if ("hardware.bluetooth.ble.characteristic_read".equals(action)
                    || "hardware.bluetooth.ble.characteristic_changed".equals(action)) {//读、通知数据
                // Read results and notifications both carry the frame in VALUE and go to the same
                // parser.
                displayData(extras.getByteArray("VALUE"));
            }
            else if ("hardware.bluetooth.ble.characteristic_notification".equals(action)
                    || "hardware.bluetooth.ble.characteristic_indication".equals(action)
                    || "hardware.bluetooth.ble.characteristic_write".equals(action)) {
            }
            else if ("hardware.bluetooth.ble.gatt_connected".equals(action)) {//连接蓝牙
                Log.e(TAG, "connected");
            }
            else if ("hardware.bluetooth.ble.service_discovered".equals(action)) {
                // Characteristics are looked up only after service discovery; the connected
                // broadcast alone does not enable sending.
                Log.e(TAG, "discovered");
                setService();  //调用透传
            } else if ("hardware.bluetooth.ble.device_found".equals(action)) {
                final BluetoothDevice device = extras
                        .getParcelable("DEVICE");
                synchronized (device){
                    // While scanning, the first device whose name starts with
                    // Protocol.DEVICE_NAME1 is taken: scanning stops and its address replaces the
                    // stored one. If the connect request is refused, scanning starts again.
                    if(isScan && device.getName() != null && device.getName().startsWith(Protocol.DEVICE_NAME1))  //按名字找到设备
                    {
                        mBle.stopScan();
                        isScan = false;

                        mDeviceAddress = device.getAddress();  //地址存好
                        if (! mBle.requestConnect( mDeviceAddress ) &&  ! isScan )  //连接
                        {
                            mBle.startScan();
                            isScan = true;
                        }
                    }

                }
            }
        }
    };


    /**
     * 接收解析数据
     * extras.getByteArray("VALUE")
     *
     * HEAD,power,channel,brightness-1,brightness-2,TAIL
     * */
    private void displayData(byte[] data){
        if(data != null){
            // A frame is accepted only when it is six bytes long, its channel byte is 1 to 8, and
            // its first and last bytes match the fixed head and tail values. Anything else, or
            // null, asks again with a handshake or a status request depending on successOver.
            if(data.length == 6 && data[2] > 0 && data[2] < 9 && data[0] == -82 && data[5] == 86){
                //建立连接
                if(successOver){
                    HelpPagerShow.resetLastButton();  //成功的话重设上次选择
                    // The device's 1-based channel becomes the 0-based selection: a channel byte
                    // of 6 gives mChChoose 5, on page 5 / 4 = 1.
                    mChChoose = data[2] - 1;  //确定channel数字
                    // Reads chButton[mChChoose] directly, so the pager page holding that channel
                    // must already have been created.
                    HelpPagerShow.setLastButton();  //接收数据设置成选中状态
                    channelPager = mChChoose/4;  //该通道所在页
                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mViewPager.setCurrentItem(mChChoose/4);
                                        }
                                    }
                    );  //设置该选中的页面
                    //电源状态
                    if(data[1] == (byte)0xAA){Protocol.powerOn[ mChChoose] = true; power.setImageBitmap(initImageLoad(R.drawable.power_selected));}
                    if(data[1] == (byte)0xEE){Protocol.powerOn[mChChoose] = false; power.setImageBitmap(initImageLoad(R.drawable.power_normal));}
                    //数据0-100: 亮度调整
                    if(data[3] >= 0 && data[3] <= 100){
                        // Bytes are signed, so the 0..100 check rejects values from 0x80 upward as
                        // well as anything over 100; a rejected byte leaves that level as it was.
                        // The power byte before this works the same way: 0xAA sets power on, 0xEE
                        // off, and any other value changes nothing.
                        value55 = data[3];
                        percent55.setText(Integer.toString(data[3]) + "%");
                        Protocol.setLightness(data[3],Protocol.LIGHT_55);
                    }
                    if(data[4] >= 0 && data[4] <= 100){
                        value32 = data[4];
                        percent32.setText(Integer.toString(data[4]) + "%");
                        Protocol.setLightness(data[4],Protocol.LIGHT_32);
                    }
                    //Situation Request
                    successOver = false;

                    // With successOver cleared, later frames count as status updates, and a status
                    // request for the adopted channel is sent at once.
                    Protocol.setChannel(mChChoose);
                    sendData(Protocol.getSituation());
                }else{
                    //状态同步
                    if(mChChoose == data[2]-1){
                        // A frame for the selected channel updates power and brightness as on the
                        // first reply, but without switching buttons or pages.
                        if(data[1] == (byte)0xAA){Protocol.powerOn[mChChoose] = true; power.setImageBitmap(initImageLoad(R.drawable.power_selected));}
                        if(data[1] == (byte)0xEE){Protocol.powerOn[mChChoose] = false; power.setImageBitmap(initImageLoad(R.drawable.power_normal));}
                        //数据0-100: 亮度调整
                        if(data[3] >= 0 && data[3] <= 100){
                            value55 = data[3];
                            percent55.setText(Integer.toString(data[3]) + "%");
                            Protocol.setLightness(data[3],Protocol.LIGHT_55);
                        }
                        if(data[4] >= 0 && data[4] <= 100){
                            value32 = data[4];
                            percent32.setText(Integer.toString(data[4]) + "%");
                            Protocol.setLightness(data[4],Protocol.LIGHT_32);
                        }
                    }else{//同步
                        // The frame belongs to another channel, so the selected channel's status
                        // is requested again.
                        sendData(Protocol.getSituation());
                    }
                }
            }else{
                //重新建立联系
                if(successOver){
                    sendData(Protocol.getConnectSuccess());
                }else{
                    sendData(Protocol.getSituation());
                }
            }
        }else{
            //数据为空，重新建立联系
            if(successOver){
                sendData(Protocol.getConnectSuccess());
            }else{
                sendData(Protocol.getSituation());
            }
        }
    }


    /**
     * 向服务端发送信息 -- QUENE
     */
    private static void sendDataQuene(final byte[] data){
        // Uses the library's queued write request, with an empty string argument, instead of
        // writing directly. Like sendData, it does nothing while disconnected or before the send
        // characteristic is found.
        if (mConnected){
            if(mSendCharacteristic != null){
                mSendCharacteristic.setValue(data);
                mBle.requestWriteCharacteristic( mDeviceAddress, mSendCharacteristic,
                        "" );
            }
        }
    }

    /**
     * 向服务端发送信息 -- SYNC
     */
    private static void sendData(final byte[] data)
    {
        // Sets the payload on the shared send characteristic and writes it at once through the
        // IBleRequestHandler side of mBle, so the object from the application must implement that
        // interface. Calls made while not connected are dropped without notice.
        if(mConnected){//连接状态
            if(mSendCharacteristic != null){//write不产生change
                mSendCharacteristic.setValue(data);
                ((IBleRequestHandler) mBle).writeCharacteristic( mDeviceAddress, mSendCharacteristic );
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches are ignored until connected. Each touch that reaches the activity first switches
        // the selected channel on and brings its page back into view.
        if(mConnected){
            //点下时读入0，点上时读入1.
            //滑动时提供MotionEvent

            if(mViewPager.getCurrentItem() != channelPager)
                mViewPager.setCurrentItem(channelPager);
            Protocol.powerOn[mChChoose] = true;  //触摸即开灯
            if(Protocol.powerOn[mChChoose]) {
                Protocol.setPower(Protocol.LIGHT_ON);
                power.setImageBitmap(initImageLoad(R.drawable.power_selected));
            }


            // ACTION_DOWN starts a gesture only once; a repeated down while touchDown is set is
            // handled as a move. ACTION_UP sends the final order and clears touchDown.
            switch(event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN://按下
                    if(!touchDown) {
                        touchDown = true;
                        onTouchDown(event);
                        return true;
                    }
                    onTouchMove(event);  //已按下时按滑动处理
                    break;

                case MotionEvent.ACTION_MOVE://滑动
                    onTouchMove(event);
                    break;

                case MotionEvent.ACTION_UP://起来-只读取该触到哪个箭头而非数据
                    onTouchUp(event);
                    touchDown = false;
                    return true;
                default:
                    break;
            }
        }
        return true;
    }


    private void onTouchDown(MotionEvent event) {
        mode = false;
        // The start time and position recorded here stay fixed for the whole gesture. onTouchMove
        // measures its 20-pixel and 1500 ms thresholds against them.
        changeTouchTime = System.currentTimeMillis();  //差值
        currentX = (int) event.getRawX();
        currentY = (int) event.getRawY();
        int mid = (endY+startY)/2;

        //仅由有效区域
        if( currentY > startY && currentY < endY )
            mode = true;  //控制区域


        // A touch above or below the band only clears mode; move and release handling still run
        // for it.
        if(! mode)
            return;

        boolean changed;
        // The band is split into quadrants: the right half steps value32 and the left half
        // value55, the upper half raises and the lower half lowers by one. On a 1080 x 1920
        // screen, a press at (800, 600) is above the 1056 midline and right of 540, so value32
        // goes up by one.
        if( currentY > mid && currentX > wholeWidth/2 )
            changed = light32Del();
        else if( currentY > mid && currentX < wholeWidth/2 )
            changed = light55Del();
        else if( currentY < mid && currentX > wholeWidth/2 )
            changed = light32Add();
        else if( currentY < mid && currentX < wholeWidth/2 )
            changed = light55Add();
        else
            changed = true;  //边界上不调整亮度

        // A press exactly on the midline or the vertical centre sets changed without adjusting, so
        // the arrow and value are still refreshed and sent. A level already at its limit returns
        // false, and nothing is sent.
        if( changed )
        {
            setArrowView();//改背景图
            setLightValue(currentX);
        }
    }


    /**
     * 释放时信号发送Order
     */
    private void onTouchUp(MotionEvent event){

        // The final order goes out three times, re-sending whatever state the gesture left, then
        // the highlighted arrow is restored.
        sendData(Protocol.getOrder());
        sendData(Protocol.getOrder());
        sendData(Protocol.getOrder());
        resetArrowView();//上图换回原样
    }


    private void onTouchMove(MotionEvent event) {
        long currentTime = System.currentTimeMillis();
        int y = (int) event.getRawY();
        int x = (int) event.getRawX();

        // Vertical movement under 20 pixels within 1.5 s of the press is ignored entirely.
        if( Math.abs(y - currentY) < 20 && currentTime - changeTouchTime < 1500 )
            return;
        if ( mode )  //调节区域内才按方向调整
        {
            // A finger held nearly still for over 1.5 s keeps stepping on each move event, chosen
            // by absolute position against 11/20 of the screen height. Otherwise the direction
            // comes from the offset to the press point, and only while the finger stays in the
            // half it started in.
            if ( currentTime - changeTouchTime > 1500 && Math.abs(y - currentY) < 20 )   //到边界时有可能触发变换
            {
                if( y > wholeHeight*11/20 && x > wholeWidth/2 )
                {
                    if( ! light32Del() )
                        return;
                }
                else if( y > wholeHeight*11/20 && x < wholeWidth/2 )
                {
                    if( ! light55Del() )
                        return;
                }
                else if( y < wholeHeight*11/20 && x > wholeWidth/2 )
                {
                    if( ! light32Add() )
                        return;
                }
                else if( y < wholeHeight*11/20 && x < wholeWidth/2 )
                {
                    if( ! light55Add() )
                        return;
                }
            }
            else
            {
                if( y > currentY && x > wholeWidth/2 && currentX > wholeWidth/2 )
                {
                    if( ! light32Del() )
                        return;
                }
                else if( y > currentY && x < wholeWidth/2 && currentX < wholeWidth/2 )
                {
                    if( ! light55Del() )
                        return;
                }
                else if( y < currentY && x > wholeWidth/2 && currentX > wholeWidth/2 )
                {
                    if( ! light32Add() )
                        return;
                }
                else if( y < currentY && x < wholeWidth/2 && currentX < wholeWidth/2 )
                {
                    if( ! light55Add() )
                        return;
                }
            }
        }

        // A step that hit its limit has already returned. Otherwise the highlight is swapped only
        // when the active arrow changed, then the level of the half under the finger is sent;
        // outside the band no level changes, but that half's current value is still sent.
        if(lastImageView == null || lastImageView.getId() != arrowImageView.getId()){
            this.resetArrowView();
            this.setArrowView();
        }
        this.setLightValue(x);
    }

    /**
     * 发送亮度
     */
    private void setLightValue(int x){
        // Only the level of the half containing x is shown and written into Protocol, then one
        // order frame is sent; levels stay within 0..100, so the byte cast keeps them intact.
        if(x > wholeWidth/2){
            percent32.setText(value32 + "%");
            Protocol.setLightness((byte)value32, Protocol.LIGHT_32); //右
        }else{
            percent55.setText(value55 + "%");
            Protocol.setLightness((byte)value55, Protocol.LIGHT_55); //左
        }
        sendData(Protocol.getOrder());
    }

    private void resetArrowView(){
        // Returns the previously highlighted arrow to its plain up or down image.
        if(lastImageView != null){
            if(lastImageView.getId() == leftUp.getId() || lastImageView.getId() == rightUp.getId()){
                lastImageView.setBackground(getResources().getDrawable(R.drawable.up));
            }else{
                lastImageView.setBackground(getResources().getDrawable(R.drawable.down));
            }
        }
    }
    private void setArrowView(){
        // Highlights the arrow chosen by the last successful step and records it as lastImageView
        // for the next reset.
        if(arrowImageView != null){
            if(arrowImageView.getId() == leftUp.getId() || arrowImageView.getId() == rightUp.getId()){
                arrowImageView.setBackground(getResources().getDrawable(R.drawable.up_selected));
            }else{
                arrowImageView.setBackground(getResources().getDrawable(R.drawable.down_selected));
            }
            lastImageView = arrowImageView;
        }
    }


    /**
     * Each step helper changes its level by one only inside 0..100 and records which arrow to
     * highlight. At the limit it returns false and leaves both the level and arrowImageView
     * unchanged.
     */
    private boolean light55Add(){

        if(value55 < 100){
            value55++;
            arrowImageView = leftUp;
            return true;
        }else{
            return false;
        }
    }

    private boolean light32Add(){
        if(value32 < 100) {
            value32++;
            arrowImageView = rightUp;
            return true;
        }else{
            return false;
        }
    }

    private boolean light55Del(){
        if(value55 > 0){
            value55--;
            arrowImageView = leftDown;
            return true;
        }else{
            return false;
        }
    }

    private boolean light32Del(){
        if(value32 > 0){
            value32--;
            arrowImageView = rightDown;
            return true;
        }else{
            return false;
        }
    }


    /**
     * 初始化Pager
     * */
    public static class HelpPagerAdapter extends FragmentStatePagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Builds a new HelpPagerShow for each page and passes the position as its argument;
            // the page count follows Protocol.buttonLayout.
            Fragment fragment = new HelpPagerShow();
            Bundle args = new Bundle();
            args.putInt(HelpPagerShow.ARG_OBJECT, i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return Protocol.buttonLayout.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * 初始化Pager显示和Button按钮
     * */
    public static class HelpPagerShow extends Fragment {
        public static final String ARG_OBJECT = "object";
        /**
         * Static and shared by every page fragment, so buttons from both pages land in one array
         * indexed by channel; each inflation of a page overwrites its four entries.
         */
        private static Button[] chButton = new Button[Protocol.CH_LENGTH];

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            int position = args.getInt(ARG_OBJECT);
            View rootView = inflater.inflate(Protocol.buttonLayout[position], container, false);

            //初始化按键
            switch(position){
                // Only positions 0 and 1 wire buttons; other positions are inflated with no
                // listeners.
                case 0:
                    for(int i = 0; i < 4; i++){
                        chButton[i]=rootView.findViewById(R.id.ControlCh1 + i);
                        chButton[i].setOnClickListener(wholeOnClickListener);
                    }
                    break;
                case 1:
                    for(int i = 0; i < 4; i++){
                        chButton[i + 4]=rootView.findViewById(R.id.ControlCh5 + i);
                        chButton[i + 4].setOnClickListener(wholeOnClickListener);
                    }
                    break;
            }

            return rootView;
        }

        public static void resetLastButton(){
            // Uses the current mChChoose to pick the normal image, so it must be called while
            // mChChoose still names the last button's channel.
            if(lastButton != null){
                lastButton.setBackground(mContext.getResources().getDrawable(Protocol.normal[mChChoose]));
            }
        }

        public static void setLastButton(){
            // Marks the button for mChChoose as selected and gives it that channel's selected
            // image.
            lastButton = chButton[mChChoose];
            chButton[mChChoose].setBackground(mContext.getResources().getDrawable(Protocol.selected[mChChoose]));
        }
    }

    /**
     * 退出方法
     */
    @Override  //系统提供退出，并不是自己写的点击退出
    public void onBackPressed(){  //退出方法，没有单加Activity退出
        // A first back press shows a hint and records its time; a second press within 2000 ms
        // finishes the activity. Presses 1500 ms apart exit, while presses 2500 ms apart only show
        // the hint again.
        long currentTime = System.currentTimeMillis();
        if ((currentTime - touchTime) >= waitTime){  //差值大于2s
            Toast.makeText(this, R.string.back_again,Toast.LENGTH_SHORT).show();
            touchTime = currentTime;
        }else{
            finish();  //退出
        }
    }

}

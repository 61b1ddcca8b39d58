/*
 * Runs a remote-control session for one device. It shows video on a TextureView and sends touches
 * and button presses back as Base64-encoded JSON key events. The device arrives as a TaskInfo in
 * JSON form in the "RealDevice" extra. When the texture becomes available, startDecode builds a
 * connection config from that TaskInfo and passes it, with a Surface, to the static RtcDecode on a
 * worker thread. Status strings go to the static DecodeMsg, which posts what 5 (enable control,
 * start the idle check) or what 4 (show the error panel, stop decoding) to msgHandler. Static
 * callbacks reach the screen through the instance field set in onCreate.
 */
package com.welbebex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class DeviceControlActivity extends Activity implements TextureView.SurfaceTextureListener {

    /**
     * One decoder shared by every instance of this screen. It receives the init_dec, stop_dec and
     * key_control calls.
     */
    public static final RtcDecode decoder = new RtcDecode();
    /**
     * Set in onCreate and not cleared in this class, so getInstance() returns the most recently
     * created screen.
     */
    private static DeviceControlActivity instance;
    public DemoRenderer renderer;
    /**
     * Stays null when the launch intent has no "RealDevice" extra; startDecode then sends nothing
     * to the decoder.
     */
    public TaskInfo deviceInfo = null;
    Handler handler = new Handler();
    /**
     * Created on the main thread with the activity, so worker threads can post here to change
     * views. what 4 shows the text as an error and cancels the idle check. what 5 shows the text,
     * here empty, as a success, restarts the idle clock and starts the check loop.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    // showStatus stops decoding and disables control, and removing the pending
                    // check keeps it from reporting a second timeout.
                    showStatus(msg.obj.toString(), true);
                    handler.removeCallbacks(timeoutChecker);
                    break;
                case 5:
                    showStatus(msg.obj.toString(), false);
                    // The timestamp is reset before posting, so the idle check measures a full
                    // window from the moment the status arrives.
                    lastActivityTime = System.currentTimeMillis();
                    handler.post(timeoutChecker);
                    break;
            }
        }
    };
    ImageView refreshButton;
    ImageView backButton;
    LinearLayout mainShowLayout;
    LinearLayout errorShowLayout;
    LinearLayout loadingLayout;
    TextView titleText;
    Button statusButton;
    ImageView conBackButton;
    ImageView conHomeButton;
    ImageView conRecentsButton;
    ImageView loadingImage;
    MyTextureView surfaceView;
    TextView topTitleText;
    Animation refreshAnim;
    Animation loadingAnim;
    MediaCodec videoDecoder;
    /**
     * Last stored status code. 1001 is stored together with the what 5 message that enables
     * control. Back and scheduleTimeout test for 1001. The idle check stores 1100.
     */
    private int errorCode = 0;
    /**
     * Touches are forwarded only while this is true; showStatus sets it to the inverse of its
     * error flag.
     */
    private boolean controlEnabled = false;
    /**
     * Ratio (0 to 1 of the view width) and time of the last forwarded move, used to throttle move
     * events.
     */
    private float lastTouchX = 0.0f;
    private float lastTouchY = 0.0f;
    private long lastTouchTime = 0;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public Object frameLock = new Object();
    public ConcurrentLinkedQueue<byte[]> frameQueue = new ConcurrentLinkedQueue<>();
    /**
     * Millisecond timestamp, refreshed on every touch and on each what 5 message; the idle check
     * compares the clock against it.
     */
    private long lastActivityTime = 0;
    /**
     * Polls every 2000 ms. Once more than 5 × 60 × 1000 = 300000 ms pass without activity, it
     * stores 1100 and posts an error; it then stops reposting itself, which ends the loop. For
     * example, a last touch at t and a check at t + 300002 ms fires the error.
     */
    Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            long current = System.currentTimeMillis();
            if (current - lastActivityTime > 5 * 60 * 1000) {
                errorCode = 1100;
                Message.obtain(getInstance().msgHandler, 4, "连接超时").sendToTarget();
            } else {
                handler.postDelayed(timeoutChecker, 2000L);
            }
        }
    };

    /**
     * Parses a message of the form {"type":int,"msg":string}. Text without "{" or "type" is
     * dropped before parsing, and any exception is only logged. Type 1001 stores the code and
     * posts what 5. Type 1025 carries a nested JSON whose Orientation field rotates the window.
     * Types 1000 and 6001 are ignored. Every other type posts what 4 with "错误:" followed by the
     * type number.
     */
    public static void DecodeMsg(String msg) {
        try {
            if (msg.contains("{") && msg.contains("type")) {
                JSONObject jobject = new JSONObject(msg);
                if (jobject.has("type") && jobject.has("msg")) {
                    int mType = jobject.getInt("type");
                    String sMsg = jobject.getString("msg");
                    RpLogger.logInfo(String.format("DecodeMsg type:%d,msg:%s", mType, sMsg));
                    if (mType == 1001) {
                        getInstance().errorCode = mType;
                        Message.obtain(getInstance().msgHandler, 5, "").sendToTarget();
                    } else if (mType == 1025) {
                        JSONObject newjobject = new JSONObject(sMsg);
                        if (newjobject.has("Orientation")) {
                            int orientation = newjobject.getInt("Orientation");
                            // rotateWindow is called directly on the caller's thread, not posted
                            // through msgHandler.
                            getInstance().rotateWindow(orientation);
                        }
                    } else if (mType != 1000 && mType != 6001) {
                        // Only these three codes overwrite errorCode; other types show an error
                        // but keep the old code. For example, after type 1001 and then 2000,
                        // errorCode is still 1001, so Back still asks for confirmation.
                        if (mType == 1004 || mType == 6002 || mType == 1002) {
                            getInstance().errorCode = mType;
                        }
                        Message.obtain(getInstance().msgHandler, 4, "错误:" + mType).sendToTarget();
                    }
                }
            }
        } catch (Exception ex) {
            RpLogger.logException(ex);
        }
    }

    public static DeviceControlActivity getInstance() {
        return instance;
    }

    /**
     * Wires every control. Leaving or reconnecting goes through stopDecode or startDecode, and
     * every device command goes through sendKeyEvent.
     */
    private void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RpLogger.logInfo("go back");
                // Decoding is stopped explicitly before finish() rather than left to the texture
                // teardown callback.
                stopDecode();
                finish();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled and spinning for 2000 ms, so taps within that window
                // send no further 998 events.
                refreshButton.setEnabled(false);
                refreshButton.setAnimation(refreshAnim);
                refreshButton.startAnimation(refreshAnim);
                sendKeyEvent(new KeyTouchEvent(998, 0, 0));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshButton.clearAnimation();
                        refreshButton.setEnabled(true);
                    }
                }, 2000);
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RpLogger.logInfo("reconnect");
                // Reconnects by running startDecode again with the same deviceInfo and texture.
                // The error panel stays visible until a what 5 status hides it.
                startDecode();
            }
        });

        // The three navigation buttons differ only in their code: 4097, 4098 and 4099, each with
        // zero coordinates.
        conBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKeyEvent(new KeyTouchEvent(4097, 0, 0));
            }
        });
        conHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKeyEvent(new KeyTouchEvent(4098, 0, 0));
            }
        });
        conRecentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKeyEvent(new KeyTouchEvent(4099, 0, 0));
            }
        });
        surfaceView.setOnTouchListener(new TouchCallback() {
            @Override
            public void onTouch(MotionEvent event, float width, float height) {
                // The idle clock is refreshed by every touch, even one that is then ignored
                // because control is off or the size is zero.
                lastActivityTime = System.currentTimeMillis();
                RpLogger.logInfo("onTouchEvent event:" + event);
                // A zero width or height would make the ratio division below yield infinity or
                // NaN.
                if (!controlEnabled || width == .0f || height == .0f) {
                    return;
                }
                int action = event.getAction();
                float axisX = event.getX();  //触摸X坐标
                float axisY = event.getY();  //触摸Y坐标
                // Touches left of or above the view are dropped. Touches past the right or bottom
                // edge are still sent, with ratios above 1.
                if (axisX < 0 || axisY < 0) {
                    return;
                }
                // Positions are sent as fractions of the view size. For example, x = 540 on a
                // 1080-pixel-wide view sends 0.5.
                float xRatio = axisX / width;
                float yRatio = axisY / height;
                if (action == MotionEvent.ACTION_MOVE) {
                    long current = System.currentTimeMillis();
                    // A move is dropped when x changed by less than 0.06 and under 50 ms passed
                    // since the last sent move. With the last move at x 0.50 and t 1000, a move at
                    // 0.53 and t 1030 is dropped, but 0.53 at 1060 or 0.57 at 1030 is sent. Only x
                    // is compared, so purely vertical moves are limited by time alone.
                    if (Math.abs(xRatio - lastTouchX) < 0.06 && (current - lastTouchTime) < 50) {
                        return;
                    }
                    lastTouchTime = current;
                    lastTouchX = xRatio;
                    lastTouchY = yRatio;
                }
                // Down, up and other non-move actions are never throttled and do not update the
                // throttle state.
                sendKeyEvent(new KeyTouchEvent(action, xRatio, yRatio, event.getEventTime(), event.getDownTime(),
                        event.getPointerCount()));
            }
        });
    }

    /**
     * After 50 × 1000 = 50000 ms, posts a timeout error unless errorCode is 1001 by then.
     */
    private void scheduleTimeout() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (errorCode != 1001) {
                    Message.obtain(getInstance().msgHandler, 4, "连接超时").sendToTarget();
                }
            }
        }, 50 * 1000);
    }

    private void bindViews() {

        surfaceView = findViewById(R.id.surface_view);
        surfaceView.setSurfaceTextureListener(this);
        refreshButton = findViewById(R.id.btnRefresh);
        backButton = findViewById(R.id.ivBack);
        mainShowLayout = findViewById(R.id.llMainShow);
        errorShowLayout = findViewById(R.id.llErrorShow);
        loadingLayout = findViewById(R.id.llLoading);

        titleText = findViewById(R.id.tvTitle);
        statusButton = findViewById(R.id.btnStatus);
        conBackButton = findViewById(R.id.ivConBack);
        conHomeButton = findViewById(R.id.ivConHome);
        conRecentsButton = findViewById(R.id.ivConRecents);
        topTitleText = findViewById(R.id.tvTopTitle);
        loadingImage = findViewById(R.id.ivLoading);
    }

    private void sendKeyEvent(KeyTouchEvent keyTouchEvent) {
        // Serialises the event with Gson, Base64-encodes the JSON bytes and passes the result as a
        // string to the shared decoder.
        String str = new Gson().toJson(keyTouchEvent);
        RpLogger.logInfo("sendToControl keyEvent:" + str);
        // Base64.DEFAULT output is wrapped with line breaks.
        decoder.key_control(new String(Base64.encode(str.getBytes(), Base64.DEFAULT)));
    }

    /**
     * Sets the title and shows or hides the error panel. An error also stops decoding and disables
     * touch forwarding; success enables forwarding again.
     */
    private void showStatus(String str, boolean hasError) {
        titleText.setText(str);
        errorShowLayout.setVisibility(hasError ? View.VISIBLE : View.GONE);
        if (hasError) {
            stopDecode();
        }
        controlEnabled = !hasError;
    }

    private void rotateWindow(int orientation) {

        int ori = getRequestedOrientation();
        RpLogger.logInfo(String.format("turnWindow ori:%d,ori_new:%d", ori, orientation));
        // Only parity matters: 1 and 3 give portrait, 0 and 2 landscape. In Java, -1 % 2 is -1, so
        // a negative odd value selects landscape. The current orientation is only logged.
        if (orientation % 2 == 1) {//垂直
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {//水平
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * 视频数据回调，隐藏加载界面
     */
    public static void videoDataCallback(byte[] byteAry) {
        RpLogger.logInfo(String.format("videoDataCallback byteAry:%d", byteAry.length));
        // Views may only be changed on the UI thread, so the work is posted there. Repeated calls
        // just hide an already hidden view again.
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().loadingImage.clearAnimation();
                getInstance().loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first, so static callbacks fired during setup already find this screen.
        instance = this;
        // The window feature is requested before setContentView, as Android requires; requesting
        // it after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_info);
        // Any failure during setup is only logged, and the screen stays open without whatever step
        // failed.
        try {
            bindViews();
            bindListeners();
            Intent intent = getIntent();
            String sDevice = intent.getStringExtra("RealDevice");
            RpLogger.logInfo("DeviceControlActivity sDevice:" + sDevice);
            if (!TextUtils.isEmpty(sDevice)) {
                // The room id from the parsed TaskInfo becomes the top title.
                deviceInfo = new Gson().fromJson(sDevice, TaskInfo.class);
                topTitleText.setText(deviceInfo.getRoomId());
            }
            errorShowLayout.setVisibility(View.GONE);
            // The pivot is the view's centre.
            refreshAnim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // Refresh spins once every 500 ms and loading once every 1200 ms; both repeat until
            // the animation is cleared.
            refreshAnim.setDuration(500);
            refreshAnim.setRepeatCount(Animation.INFINITE);
            refreshAnim.setRepeatMode(Animation.RESTART);

            loadingAnim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            loadingAnim.setDuration(1200);
            loadingAnim.setRepeatCount(Animation.INFINITE);
            loadingAnim.setRepeatMode(Animation.RESTART);
            loadingImage.setAnimation(loadingAnim);
            loadingImage.startAnimation(loadingAnim);
        } catch (Exception ex) {
            RpLogger.logException(ex);
        }
    }

    @Override
    protected void onDestroy() {
        // The idle check posts to getInstance(), which may already be the next screen.
        handler.removeCallbacks(timeoutChecker);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation only when errorCode is 1001. Otherwise default handling
        // closes the screen, and decoding is left to stop in onSurfaceTextureDestroyed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {         //当按下的是返回键是
            RpLogger.logInfo("go exit mType:" + errorCode);
            if (errorCode == 1001) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.showMessageDialog("确认退出？", new MessageDialog.MessageCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == 1) {
                            getInstance().finish();
                        }
                    }
                }, this);
                // Returning true consumes the key, so the screen stays open until the user
                // confirms.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        RpLogger.logInfo("onSurfaceTextureAvailable");
        // Decoding starts only once the texture exists, because startDecode wraps surfaceView's
        // SurfaceTexture in a Surface.
        getInstance().startDecode();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        RpLogger.logInfo("onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        RpLogger.logInfo("onSurfaceTextureDestroyed");
        getInstance().stopDecode();

        // Returning true lets the TextureView release the SurfaceTexture, per its contract.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Feeds one encoded frame to videoDecoder and renders any ready output. It waits without limit
     * (timeout -1) for a free input buffer, copies in the whole frame, then drains output without
     * waiting (timeout 0). Each output buffer is released with render set to true so it is drawn
     * to the codec's surface. An IllegalStateException is printed and that frame is lost.
     */
    public void decodeFrame(final byte[] frame) {
        try {
            ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
            int inputBufferId = videoDecoder.dequeueInputBuffer(-1);
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                inputBuffer.clear();
                inputBuffer.put(frame, 0, frame.length);
                // nanoTime() / 1000 gives microseconds, the unit of MediaCodec presentation times.
                videoDecoder.queueInputBuffer(inputBufferId, 0, frame.length, System.nanoTime() / 1000, 0);
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputBufferId = videoDecoder.dequeueOutputBuffer(info, 0);
            while (outputBufferId >= 0) {
                videoDecoder.releaseOutputBuffer(outputBufferId, true);
                outputBufferId = videoDecoder.dequeueOutputBuffer(info, 0);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //开始解码
    public void startDecode() {
        // Each call starts a new thread and a new init_dec, keeping that call off the UI thread.
        // Any exception, such as one from a missing texture, is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Surface surface = new Surface(surfaceView.getSurfaceTexture());
                    TaskInfo taskInfo = DeviceControlActivity.getInstance().deviceInfo;
                    if (taskInfo != null) {
                        JSONObject jobject = new JSONObject();
                        jobject.put("wsserver", taskInfo.getRoomAddr());
                        jobject.put("param_addr", taskInfo.getParamAddr());
                        jobject.put("param_id", taskInfo.getParamId());
                        jobject.put("param_token", taskInfo.getParamToken());
                        jobject.put("clientid", UserSession.getInstance().userName + "B");
                        jobject.put("roomid", taskInfo.getRoomId());
                        jobject.put("encodemode", AppConfig.getInstance().encodeMode);
                        jobject.put("videotype", AppConfig.getInstance().encodeType);
                        jobject.put("token", taskInfo.getRoomToken());
                        jobject.put("param", "");
                        // 参数中含有令牌，日志只记录房间号
                        RpLogger.logInfo("DemoRenderer init_dec roomid:" + taskInfo.getRoomId());
                        int frameRate = AppConfig.getInstance().frameRate;
                        int bitrate = AppConfig.getInstance().bitrate;
                        RpLogger.logInfo(String.format("DemoRenderer 帧率:%d, 码率:%d", frameRate, bitrate));
                        // The decoder gets the config as a JSON string, the output Surface, and
                        // the frame rate and bitrate from AppConfig.
                        decoder.init_dec(jobject.toString(), surface, frameRate, bitrate);
                    }
                } catch (Exception e) {
                    RpLogger.logException(e);
                }
            }
        }).start();
    }

    //停止解码
    public void stopDecode() {
        // Called from Back, from the error status and from texture teardown, so it can run more
        // than once in a session.
        decoder.stop_dec("stop");
    }
}

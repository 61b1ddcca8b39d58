/*
 * Views are looked up in onCreateView, and onActivityCreated, which the framework calls
 * afterwards, fills them and wires three click handlers. Network work runs on plain threads. A
 * refresh fetches the screenshot URL and downloads the image, and the download callback stores the
 * bitmap on the shared TaskInfo and posts message 1 to uiHandler so that updateUI redraws on the
 * main thread. A tap on the image checks the device state against the server clock on a worker
 * thread before reporting.
 */
package com.welbebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.text.SimpleDateFormat;

/**
 * One device page. It shows the id with its online or changed-code state, the expiry and a
 * screenshot, or an add-device panel when the device has no room id. Taps report to
 * resultHandler: message 2 with the device when it may be opened, message 3 with a reason
 * otherwise.
 */
public class DeviceDetailFragment extends ListFragment {

    Handler resultHandler;
    ListView listView;
    TaskInfo device;
    private View rootView;
    TextView refreshButton;
    ImageView deviceImage;
    TextView roomIdText;
    TextView roomTimeText;
    LinearLayout addDeviceLayout;
    LinearLayout deviceShowLayout;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, and
     * updateUI relies on that being the main thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 1) {
                updateUI();
            }
        }
    };

    /**
     * Runs on the refresh worker thread, since both the URL lookup and the download start here. It
     * stops quietly when there is no device, no room id or no image URL.
     */
    private void loadDeviceImage() {
        if (null == device)
            return;
        final String roomId = device.getRoomId();
        if (TextUtils.isEmpty(roomId))
            return;
        final String screenImg = ServerApi.getInstance().getRoomScreenImg(roomId);
        RpLogger.logInfo("getDeviceImg screenImg:" + screenImg);
        if (TextUtils.isEmpty(screenImg))
            return;
        ApiClient.BitmapCallback callback = new ApiClient.BitmapCallback() {
            @Override
            public void onBitmapReady(int code, Bitmap bitmap, String result) {
                // Stored on the shared device object, where updateUI reads it; the code and result
                // arguments are not checked.
                device.setBitmap(bitmap);
                uiHandler.sendEmptyMessage(1);
            }
        };
        ServerApi.getInstance().downloadImage("", screenImg, callback);
    }

    static DeviceDetailFragment newInstance(Handler handler, TaskInfo taskInfo) {
        DeviceDetailFragment f = new DeviceDetailFragment();
        f.resultHandler = handler;
        f.device = taskInfo;
        return f;
    }

    /**
     * Touches views, so it must run on the main thread. Online state 1 means online. A non-zero
     * use state means the code was changed, and that label takes precedence over the online label.
     */
    private void updateUI() {
        if (null == device)
            return;
        // No room id means an empty slot, so only the add-device panel is shown.
        if (TextUtils.isEmpty(device.getRoomId())) {
            deviceShowLayout.setVisibility(View.GONE);
            addDeviceLayout.setVisibility(View.VISIBLE);
        } else {
            deviceShowLayout.setVisibility(View.VISIBLE);
            addDeviceLayout.setVisibility(View.GONE);
            final int online = device.getOnline();
            final boolean isOnline = online == 1;
            final String roomId = device.getRoomId();
            final int useState = device.getUseState();
            // For room id 1234 with online 0 and use state 0, the label is 1234 followed by the
            // offline marker.
            final String onLineState = String.format("%s%s", roomId, isOnline ? "(在线)" : "(离线)");
            final String expireState = String.format("%s%s", roomId, "(验证码已修改)");
            roomIdText.setText(useState != 0 ? expireState : onLineState);
            roomTimeText.setText("到期时间：" + device.getExpireTime());
            Bitmap bitmap = device.getBitmap();
            if (null != bitmap) {
                deviceImage.setImageBitmap(bitmap);
            }
            // getContext is null once the fragment is detached, and in that case the dark overlay
            // is skipped.
            if (!isOnline || useState != 0) {
                RpLogger.logInfo("updateUI [" + roomId + "] use_status is 0");
                Context context = getContext();
                if (null != context)
                    deviceImage.setColorFilter(ContextCompat.getColor(context, R.color.picture_color_black_BB), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView was set in onCreateView, which runs before this method.
        listView = rootView.findViewById(android.R.id.list);
        // The adapter is empty, so the list has no rows.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, 0));
        updateUI();
        addDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the add-device tap to MainActivity as message 102 with argument 1.
                MainActivity.getInstance().sendMessage(102, 1);
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for 5000 ms, so repeated taps start at most one image
                // load every five seconds.
                refreshButton.setEnabled(false);
                //防止一直触发
                refreshButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshButton.setEnabled(true);
                    }
                }, 5000);
                // Runs on a new thread because loadDeviceImage makes network calls, which Android
                // forbids on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadDeviceImage();
                    }
                }).start();
            }
        });
        deviceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result;
                        try {
                            // The checks run in a fixed order: a changed code is reported before
                            // offline, offline before a server failure (getServerTime returning
                            // 0). Only an online, unchanged device with a later expiry is opened.
                            long millis = ServerApi.getInstance().getServerTime();
                            int useState = device.getUseState();
                            final boolean isOnline = device.getOnline() == 1;
                            if (useState != 0) {
                                result = "验证码已修改";
                            } else if (!isOnline) {
                                result = "设备不在线";
                            } else if (millis == 0) {
                                result = "服务器连接失败";
                            } else {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // The expiry text must match yyyy-MM-dd HH:mm:ss and is read in
                                // the default time zone. A null or unparsable value falls to the
                                // catch and is reported as a connection error.
                                long expireTime = df.parse(device.getExpireTime()).getTime();
                                // Both values are epoch milliseconds, so an expiry equal to the
                                // server time counts as expired.
                                if (expireTime > millis) {
                                    // The return skips the message-3 send below, so each tap sends
                                    // exactly one message.
                                    Message.obtain(resultHandler, 2, device).sendToTarget();
                                    return;
                                }
                                result = "设备已过期";
                            }
                        } catch (Exception e) {
                            RpLogger.logException(e);
                            result = "设备连接异常 " + e.toString();
                        }
                        // Every path other than the open case ends here with its reason text.
                        Message.obtain(resultHandler, 3, result).sendToTarget();
                    }
                }).start();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pager_list, container, false);
        roomIdText = rootView.findViewById(R.id.tvItemRoomId);
        roomTimeText = rootView.findViewById(R.id.tvItemRoomTime);
        deviceShowLayout = rootView.findViewById(R.id.llDeviceShow);
        addDeviceLayout = rootView.findViewById(R.id.llDeviceAdd);
        deviceImage = rootView.findViewById(R.id.ivDeviceItemShow);
        refreshButton = rootView.findViewById(R.id.tvDeviceRefresh);
        return rootView;
    }
}

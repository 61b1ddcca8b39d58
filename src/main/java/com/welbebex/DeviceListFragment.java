/*
 * Shows the user's devices as swipeable detail pages under an auto-scrolling image banner, with
 * pull-to-refresh. A pull waits two seconds, then a worker thread reloads the device list and each
 * device's screen image through DataCache and ServerApi, if the user is logged in. Results come
 * back as message 1 to the handler, which rebuilds the pages on the handler's thread from
 * DataCache. The same handler is passed to every page. Message 2 opens DeviceControlActivity for
 * the TaskInfo in msg.obj, and message 3 shows msg.obj as a toast.
 */
package com.welbebex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.by.tolink.loopviewpager.AutoLoopViewPager;
import com.by.tolink.viewpagerindicator.CirclePageIndicator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    VerticalSwipeRefreshLayout swipeRefreshLayout;
    private ComposeViewPager deviceListPager;
    private AutoLoopViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    private TextView countText;
    private TabPagerAdapter adapter;
    private View rootView;
    /**
     * Rebuilt together with devices in updateUI. It holds one more entry than devices because page
     * 0 is a placeholder, so device i sits at page i+1.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * A copy of the cached device list, used for the page counter's total.
     */
    private List<TaskInfo> devices = new ArrayList<>();
    private ImageView headerImage;
    /**
     * Filled in initViews before the banner adapter is set, because BannerPagerAdapter reads its
     * length and entries.
     */
    private int[] bannerImages;
    public ProgressDialog progressDialog;
    String deviceName = "";

    /*
     * 后台获取我的设备图片
     */
    private void refreshDeviceImages() {
        // Called from the worker thread started in onRefresh().
        List<TaskInfo> roomList = DataCache.getInstance().getDevices();

        // getRoomScreenImg returns the image address directly on this worker thread. Only the
        // download itself reports back through a callback.
        for(final TaskInfo device:roomList) {
            String roomId = device.getRoomId();
            // A device without a room id or screen image is skipped; later devices still load.
            if(TextUtils.isEmpty(roomId))
                continue;

            String screenImg = ServerApi.getInstance().getRoomScreenImg(roomId);
            RpLogger.logInfo("getMyDeviceImg screenImg:"+ screenImg);
            if(TextUtils.isEmpty(screenImg))
                continue;

            // Each finished download stores its bitmap on that device's TaskInfo and posts message
            // 1, so the pages are rebuilt once per image. The handler runs updateUI on the looper
            // of the thread that constructed the fragment, whichever thread calls back.
            ServerApi.getInstance().downloadImage("", screenImg, new ApiClient.BitmapCallback() {
                @Override
                public void onBitmapReady(int code, Bitmap result, String url) {
                    device.setBitmap(result);
                    //通知界面更新图片
                    handler.sendEmptyMessage(1);
                }
            });
        }
    }

    /**
     * 设置ViewPage
     */
    private void setupViewPager() {
        // updateUI changes fragments in place and then calls notifyDataSetChanged on this adapter.
        adapter = new TabPagerAdapter(getChildFragmentManager(), fragments);
        deviceListPager.setAdapter(adapter);
        deviceListPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                //更新总数显示
                if(devices.size() > 0) {
                    // Because page 0 is the placeholder, the position equals the device's number.
                    // With 3 devices, page 2 shows "2/3" and the placeholder page shows "0/3".
                    countText.setText(String.format("%d/%d",position,devices.size()));
                    countText.setVisibility(View.VISIBLE);
                }
                else
                    countText.setVisibility(View.GONE);
            }
        });
    }

    private void initViews() {
        deviceListPager = rootView.findViewById(R.id.vpDeviceList);
        countText = rootView.findViewById(R.id.tvCount);
        //下拉刷新功能
        swipeRefreshLayout = rootView.findViewById(R.id.id_swipe_ly);
        // A pull gesture calls onRefresh on this fragment.
        swipeRefreshLayout.setOnRefreshListener(this);
        //设置下拉进度条滚动动画的颜色
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        //图片Banner
        bannerPager = rootView.findViewById(R.id.pager);
        //三个点
        bannerIndicator = rootView.findViewById(R.id.indicator);

        // The array length is the banner page count reported by getCount().
        bannerImages = new int[]{ R.drawable.ad_show, R.drawable.ad_show,
                R.drawable.ad_show};

        bannerPager.setAdapter(new BannerPagerAdapter());
        // Bind the circle indicator to the banner pager
        bannerIndicator.setViewPager(bannerPager);
        // These padding values are raw pixels.
        bannerIndicator.setPadding(5, 5, 10, 5);

        // Posted, not called. handleMessage runs after onCreateView returns, by which time setupViewPager
        // has created adapter, which updateUI needs.
        handler.sendEmptyMessage(1);
    }

    private void updateUI() {
        // Every message 1 clears both lists and refills them from DataCache, so fresh
        // DeviceDetailFragment instances are created each time.
        devices.clear();
        fragments.clear();

        // Page 0 always holds an empty TaskInfo, even when there are no devices; real devices
        // start at page 1.
        fragments.add(DeviceDetailFragment.newInstance(handler, new TaskInfo()));

        List<TaskInfo> cachedDevices = DataCache.getInstance().devices;
        for(TaskInfo device:cachedDevices) {
            devices.add(device);
            fragments.add(DeviceDetailFragment.newInstance(handler, device));
        }

        RpLogger.logInfo("updateUI mFragments count:"+fragments.size());
        // Called only after both lists are complete, so the pager never sees a partly filled list.
        adapter.notifyDataSetChanged();

        if(cachedDevices.size() > 0) {
            // After this jump getCurrentItem returns 1, so with 4 cached devices the counter reads
            // "1/4".
            deviceListPager.setCurrentItem(1);//跳转至第一个设备
            countText.setText(String.format("%d/%d",deviceListPager.getCurrentItem(),cachedDevices.size()));
            countText.setVisibility(View.VISIBLE);
        }
        else
            countText.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Banner auto-scroll is stopped in onPause and restarted in onResume, so it runs only between them.
        if(bannerPager != null)
            bannerPager.stopAutoLoop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onShow uses the same check, so the spinner appears only when
        // UiUtils.isIntervalElapsed(500) returns true.
        if(UiUtils.isIntervalElapsed(500)) {
            //显示下拉刷新转圈圈
            if(swipeRefreshLayout != null)
                swipeRefreshLayout.showWithAnimation();
        }
        if(bannerPager != null)
            bannerPager.startAutoLoop();
    }

    @Override
    public void onRefresh() {
        //延时2秒后关闭下拉进度条
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                //更新我的设备列表
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // When logged out, nothing is refetched, but message 1 still rebuilds the
                        // pages from whatever DataCache already holds.
                        if(UserSession.getInstance().isLoggedIn()) {
                            // Runs before refreshDeviceImages, which walks the freshly loaded
                            // device list.
                            DataCache.getInstance().refreshDevices();
                            refreshDeviceImages();
                        }

                        // Sent once both calls return. Image callbacks that finish later send
                        // their own message 1.
                        handler.sendEmptyMessage(1);
                    }
                }).start();

                swipeRefreshLayout.setRefreshing(false);
            }
        },2000);
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    updateUI();
                    break;
                case 2:
                    Intent realIntent = new Intent(getContext(), DeviceControlActivity.class);
                    Bundle realBundle = new Bundle();
                    // msg.obj must be a TaskInfo or null. If it is null the activity still starts,
                    // just without the RealDevice extra.
                    TaskInfo device = (TaskInfo)msg.obj;
                    if(device != null) {
                        // Only the link fields and room token are copied into a fresh TaskInfo, so
                        // the extra carries nothing else from the original, such as its bitmap.
                        TaskInfo links = new TaskInfo();
                        links.updateLinks(device.getRoomId(),device.getRoomAddr(),device.getParamAddr(),
                                device.getParamId(),device.getParamToken());
                        links.setRoomToken(device.getRoomToken());

                        // The trimmed TaskInfo travels as a Gson JSON string under the key
                        // "RealDevice".
                        realBundle.putString("RealDevice", new Gson().toJson(links));
                        realIntent.putExtras(realBundle);
                    }
                    startActivityForResult(realIntent, 1);

                    break;
                case 3:
                    // msg.obj must be non-null here, since its toString() becomes the toast text.
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    public void showProgressDialog() {
        // Each call builds a new dialog and replaces the field; nothing here shows or dismisses
        // it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loadingtext));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.activity_app_device_list, container, false);

        showProgressDialog();

        initViews();

        // Must run after initViews, which finds deviceListPager and countText.
        setupViewPager();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the old pages with the view. The next onCreateView makes a new adapter, and its
        // queued message 1 refills the list.
        fragments.clear();

        super.onDestroyView();
    }

    public class BannerPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            ImageView imageView = new ImageView(MainActivity.activityContext);
            // position indexes bannerImages directly, so it must stay below getCount(), which is
            // bannerImages.length.
            imageView.setImageResource(bannerImages[position]);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            imageView.setLayoutParams(params);
            // FIT_XY stretches the image to fill the whole page, ignoring its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // PagerAdapter requires instantiateItem to add the page to the container itself.
            container.addView(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Each page is the single ImageView that instantiateItem added to container.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return bannerImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison
            // matches a page to its view.
            return view == object;
        }
    }

    @Override
    public void onShow() {
        // Same spinner check as onResume, but the banner's auto-scroll is left as it is.
        if(UiUtils.isIntervalElapsed(500)) {
            //显示下拉刷新转圈圈
            if(swipeRefreshLayout != null)
                swipeRefreshLayout.showWithAnimation();
        }
    }
}

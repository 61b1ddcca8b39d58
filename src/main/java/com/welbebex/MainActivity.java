/*
 * Keeps the tab pager and moves work onto the main thread: any thread posts a code and an object
 * through sendMessage, and the main-looper handler shows a toast or switches tabs. onCreate
 * publishes the statics first, then builds the fragment list that both the pager adapter and
 * showTab index. When a saved token exists, it signs in on a background thread and then asks the
 * handler to refresh the current tab.
 */
package com.welbebex;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Launcher: the tab shell (device list, account). Other classes reach it through getInstance()
 * and activityContext, and talk to it with sendMessage from any thread: 3 toasts obj, 102 shows
 * tab (Integer) obj.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static Context activityContext;
    private static MainActivity instance;
    private ComposeViewPager viewPager;
    private TextView deviceTab, mineTab;
    /**
     * Index order is tab order: 0 is the device list, 1 the account, and 2 exists only when
     * AppBuyFragment.enabled is set.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    // 1 (internal) refreshes the shown tab.
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 102) {
                // The cast requires obj to be an Integer, and an index past the fragment list
                // throws in showTab.
                showTab((Integer) msg.obj);
            } else if (msg.what == 1) {
                showTab(viewPager.getCurrentItem());
            }
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    public void sendMessage(int what, Object obj) {
        // obtainMessage with sendToTarget queues onto the main looper, so a caller on any thread
        // ends up in handleMessage on the UI thread.
        handler.obtainMessage(what, obj).sendToTarget();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        activityContext = this;
        RpLogger.init(this, false, false);
        AppConfig.getInstance().load(this);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.vpMain);
        deviceTab = findViewById(R.id.tvTabDevice);
        mineTab = findViewById(R.id.tvTabMine);
        deviceTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
        fragments.add(new DeviceListFragment());
        fragments.add(new UserCenterFragment());
        if (AppBuyFragment.enabled)
            fragments.add(new AppBuyFragment());
        viewPager.setNoScroll(true);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
        final String token = AppConfig.getInstance().getString("token");
        if (!TextUtils.isEmpty(token)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserSession.getInstance().loginByToken(token, new ResultCallback() {
                        @Override
                        public void onResult(int code, String msg) {
                            RpLogger.logInfo("loginByToken result:" + code);
                        }
                    });
                    // Sent after the loginByToken call returns, whatever its result, so the
                    // current tab's onShow runs with the session as it then stands.
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
    }

    @Override
    public void onClick(View view) {
        // Any clicked view other than the device tab selects tab 1.
        showTab(view.getId() == R.id.tvTabDevice ? 0 : 1);
    }

    /**
     * Shows the tab and lets it refresh through onShow.
     */
    private void showTab(int tab) {
        viewPager.setCurrentItem(tab, false);
        // The shown tab's label turns blue and the other turns grey; for tab 2 both are grey.
        deviceTab.setTextColor(tab == 0 ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
        mineTab.setTextColor(tab == 1 ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
        Fragment fragment = fragments.get(tab);
        if (fragment instanceof BaseFragment)
            ((BaseFragment) fragment).onShow();
    }
}

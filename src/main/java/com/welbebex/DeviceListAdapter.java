package com.welbebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

@SuppressLint("InflateParams")
public class DeviceListAdapter extends BaseAdapter {
    Context context;
    List<TaskInfo> devices;
    /**
     * Bound to the looper of the thread that builds the adapter. setHandler replaces it.
     */
    Handler handler = new Handler();

    public DeviceListAdapter(Context context, List<TaskInfo> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setHandler(Handler h) {
        this.handler = h;
    }

    /**
     * 获取数量
     */
    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 获取每一个Item的显示内容
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // The holder is kept as the view tag, so recycled rows reuse it instead of building a new
        // one.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_device_list, null);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        TaskInfo device = devices.get(position);
        if(device != null) {
            // Specs are '|'-separated as model|memory|Android version. For example, "X1|8G|12"
            // shows 机型 X1, 内存 8G, 系统 安卓12. The brackets make '|' literal, since it is regex
            // alternation.
            String[] items = device.getSpecs().split("[|]");
            // With fewer than three fields the text is cleared, so a recycled row shows none of
            // its previous device's text.
            if(items.length >= 3)
                holder.getPhoneInfo().setText(String.format("机型 %s\n内存 %s\n系统 安卓%s",items[0],items[1],items[2]));
            else
                holder.getPhoneInfo().setText("");
            holder.getPhoneIntro().setText(device.getIntro());
            holder.getPhonePrice().setText(String.valueOf(device.getPrice()));
            holder.getRoomId().setText(device.getRoomId());

            Bitmap bitmap = device.getBitmap();
            // A null bitmap likewise clears the recycled row's previous image.
            if(bitmap != null) {
                holder.getItemImage().setImageBitmap(bitmap);
            } else {
                holder.getItemImage().setImageDrawable(null);
            }
        }
        return convertView;
    }
}

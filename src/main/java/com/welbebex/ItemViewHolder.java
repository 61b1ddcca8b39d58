package com.welbebex;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one app_device_list row.
 */
public class ItemViewHolder {
    private final TextView phoneInfo;
    private final TextView phoneIntro;
    private final TextView phonePrice;
    private final TextView roomId;
    private final ImageView itemImage;

    public ItemViewHolder(View row) {
        phoneInfo = row.findViewById(R.id.tvPhoneInfo);
        phoneIntro = row.findViewById(R.id.tvPhoneIntro);
        phonePrice = row.findViewById(R.id.tvPhonePrice);
        roomId = row.findViewById(R.id.tvRoomId);
        itemImage = row.findViewById(R.id.item_image);
    }

    public TextView getPhoneInfo() {
        return phoneInfo;
    }

    public TextView getPhoneIntro() {
        return phoneIntro;
    }

    public TextView getPhonePrice() {
        return phonePrice;
    }

    public TextView getRoomId() {
        return roomId;
    }

    public ImageView getItemImage() {
        return itemImage;
    }
}

/*
 * A card view that inflates control_device_show into itself. It exposes setters for the image,
 * three texts and the room id, and delegates gray mode to GrayLinearLayout. Every constructor
 * calls init, which binds the child views and then applies the optional PhoneInfo, PhoneIntro,
 * PhonePrice and PhoneImage XML attributes.
 */
package com.welbebex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DeviceShow extends FrameLayout {

    private Context context;
    private ImageView itemImage;
    private View rootView;
    private TextView infoText;
    private TextView introText;
    private TextView priceText;
    private GrayLinearLayout contentLayout;
    private TextView roomIdText;

    public DeviceShow(@NonNull Context context) {
        super(context);
        // With null attributes, obtainStyledAttributes returns no values, so the texts are set to
        // null and the image falls back to add_image.
        init(context, null);
    }

    public DeviceShow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DeviceShow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public DeviceShow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout becomes this frame's child and the findViewById
        // calls below search it.
        rootView = inflater.inflate(R.layout.control_device_show, this, true);
        contentLayout = findViewById(R.id.gllMainLayout);
        itemImage = findViewById(R.id.item_image);
        infoText = findViewById(R.id.tvPhoneInfo);
        introText = findViewById(R.id.tvPhoneIntro);
        priceText = findViewById(R.id.tvPhonePrice);
        roomIdText = findViewById(R.id.tvRoomId);
        // setLines gives both views a fixed three-line height, whatever the length of their text.
        infoText.setLines(3);
        introText.setLines(3);
        TypedArray mTypedArray = this.context.obtainStyledAttributes(attrs, R.styleable.DeviceShow);
        String text = mTypedArray.getString(R.styleable.DeviceShow_PhoneInfo);
        setTvPhoneInfo(text);
        text = mTypedArray.getString(R.styleable.DeviceShow_PhoneIntro);
        setTvPhoneIntro(text);
        text = mTypedArray.getString(R.styleable.DeviceShow_PhonePrice);
        setTvPhonePrice(text);
        // Falls back to add_image when PhoneImage is not set.
        int resourceId = mTypedArray.getResourceId(R.styleable.DeviceShow_PhoneImage, R.drawable.add_image);
        // Recycled after the last read; the TypedArray must not be used after this point.
        mTypedArray.recycle();
        itemImage.setImageResource(resourceId);
    }

    public void setGray(boolean isGray) {
        // Graying is applied to the inner content layout, not to this frame itself.
        contentLayout.setGray(isGray);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and the previous image stays, rather than being cleared.
        if (bitmap != null)
            itemImage.setImageBitmap(bitmap);
    }

    public void setTvPhoneInfo(String infoStr) {
        infoText.setText(infoStr);
    }

    public void setTvPhoneIntro(String introStr) {
        introText.setText(introStr);
    }

    public void setTvPhonePrice(String priceStr) {
        priceText.setText(priceStr);
    }

    public void setTvRoomId(String roomIdStr) {
        roomIdText.setText(roomIdStr);
    }


}

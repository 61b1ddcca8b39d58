// Stand-in for com.mylhyl.zxing.scanner.encode.QREncode of the QR library com.mylhyl:zxingscanner,
// which no registry serves any more. Only the members the app calls; the encoding is done by
// com.google.zxing:core, and the logo is drawn with a rectangular border in the centre.
package com.mylhyl.zxing.scanner.encode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QREncode {
    private final Builder builder;

    private QREncode(Builder builder) {
        this.builder = builder;
    }

    /**
     * Returns null when zxing cannot encode the contents.
     */
    public Bitmap encodeAsBitmap() {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, builder.margin);
        // 高容错，中间的图标遮挡部分仍可识别
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(builder.contents, BarcodeFormat.QR_CODE, builder.size, builder.size, hints);
        } catch (WriterException e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? builder.color : builder.background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        if (builder.logo != null) {
            Canvas canvas = new Canvas(bitmap);
            int logoSize = Math.min(w, h) / 5;
            Rect dst = new Rect((w - logoSize) / 2, (h - logoSize) / 2, (w + logoSize) / 2, (h + logoSize) / 2);
            Paint border = new Paint();
            border.setColor(builder.logoBorderColor);
            int b = Math.round(builder.logoBorder);
            canvas.drawRect(dst.left - b, dst.top - b, dst.right + b, dst.bottom + b, border);
            canvas.drawBitmap(builder.logo, null, dst, null);
        }
        return bitmap;
    }

    public static class Builder {
        private int color = 0xFF000000;
        private int background = 0xFFFFFFFF;
        private int margin = 4;
        private String contents;
        private int size;
        private Bitmap logo;
        private float logoBorder;
        private int logoBorderColor = 0xFFFFFFFF;

        public Builder(Context context) {
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setQrBackground(int color) {
            this.background = color;
            return this;
        }

        public Builder setMargin(int margin) {
            this.margin = margin;
            return this;
        }

        /**
         * Only TEXT is used here: the contents are encoded as they are.
         */
        public Builder setParsedResultType(ParsedResultType type) {
            return this;
        }

        public Builder setContents(String contents) {
            this.contents = contents;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setLogoBitmap(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public Builder setLogoBorder(float width) {
            this.logoBorder = width;
            return this;
        }

        public Builder setLogoBorderColor(int color) {
            this.logoBorderColor = color;
            return this;
        }

        /**
         * Only RECTANGLE exists here, the border encodeAsBitmap draws.
         */
        public Builder setLogoBorderType(QRLogoBorderType type) {
            return this;
        }

        public QREncode build() {
            return new QREncode(this);
        }
    }
}

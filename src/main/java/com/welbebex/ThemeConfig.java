/*
 * Collects the app's fixed theme values: two hex color strings parsed into color ints on each
 * call, and a factory for a rounded-rectangle background. Nothing is cached between calls.
 */
package com.welbebex;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * 主题配置类 - 用于统一管理应用主题色
 */
public class ThemeConfig {

    // 辅助色
    public static final String ACCENT_COLOR = "#FBDA51";  // 亮金黄色

    // 文字颜色
    public static final String TEXT_PRIMARY = "#333333";    // 主文字

    /**
     * 获取强调色
     */
    public static int getAccentColor() {
        return Color.parseColor(ACCENT_COLOR);
    }

    /**
     * 获取主文字颜色
     */
    public static int getTextColor() {
        return Color.parseColor(TEXT_PRIMARY);
    }

    /**
     * 获取圆角背景
     */
    public static Drawable getRoundBackground() {
        // A new drawable is built on every call, so a caller that changes one leaves the others
        // untouched.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // setCornerRadius takes raw pixels, so this radius is not scaled for screen density.
        drawable.setCornerRadius(100);
        return drawable;
    }

    /**
     * 获取主题名称
     */
    public static String getDefaultName(){
        return "default";
    }

    public static boolean isEnabled(){
        return true;
    }

    public static String getEmptyValueA(){
        return "";
    }
    public static String getEmptyValueB(){
        return "";
    }
}

/*
 * Opens a link outside the app through a system chooser. The link is prefixed with https when no
 * scheme is given, and a toast is shown when the link is blank or no app can open it.
 */
package com.obletia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 浏览器跳转工具类
 * 使用系统浏览器打开链接，不在应用内WebView打开
 */
public class BrowserUtil {

    /**
     * 使用系统浏览器打开 url
     *
     * @param context 上下文
     * @param url     待打开链接，支持带/不带协议
     */
    public static void openUrlBySystemBrowser(Context context, String url) {
        if (context == null || url == null || url.trim().isEmpty()) {
            Toast.makeText(context, "链接无效", Toast.LENGTH_SHORT).show();
            return;
        }
        String finalUrl = url.trim();
        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            finalUrl = "https://" + finalUrl;
        }

        Uri uri = Uri.parse(finalUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checks that some app handles ACTION_VIEW for this URI before starting it, since starting
        // an intent that no app handles throws.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "选择浏览器打开"));
        } else {
            Toast.makeText(context, "未检测到可用浏览器，请先安装浏览器", Toast.LENGTH_LONG).show();
        }
    }
}

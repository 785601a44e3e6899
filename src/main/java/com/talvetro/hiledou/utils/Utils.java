package com.talvetro.hiledou.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.bspatch.Util;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.widgets.quickaction.DownloadTipsPopup;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class Utils {

    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /** SD卡是否可用 */
    public static boolean isSDcardAvalible() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasSDCard() {
        return isSDcardAvalible();
    }

    /**
     * 本地缓存目录, 以 "/" 结尾. 有SD卡时在SD卡上, 否则在应用缓存目录.
     */
    public static String getLocalCache() {
        File dir = isSDcardAvalible()
                ? new File(Environment.getExternalStorageDirectory(), "hiledou/cache")
                : new File(DGCInternal.getInstance().getApplicationConext().getCacheDir(), "hiledou");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** 序列化对象到文件 */
    public static void object2File(Object object, String path) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(path));
            out.writeObject(object);
        } catch (Exception e) {
            Console.poke(e);
        } finally {
            closeSilently(out);
        }
    }

    /** 从文件读取对象; 失败时为 null */
    public static Object file2Object(String path) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(path));
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            closeSilently(in);
        }
    }

    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static String getMD5(String s) {
        return Util.MD5(s);
    }

    /** 字节数转为可读大小, 如 "512B", "1.50K", "12.34M", "1.20G" */
    public static String getFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2fK", bytes / 1024f);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.2fM", bytes / (1024f * 1024f));
        }
        return String.format("%.2fG", bytes / (1024f * 1024f * 1024f));
    }

    public static boolean isRoot() {
        return LinuxShell.isRoot();
    }

    /** 内存使用百分比 (/proc/meminfo) */
    public static int getMemPercent() {
        BufferedReader reader = null;
        long total = 0, free = 0;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                if (parts[0].equals("MemTotal:")) {
                    total = Long.parseLong(parts[1]);
                } else if (parts[0].equals("MemFree:") || parts[0].equals("Buffers:") || parts[0].equals("Cached:")) {
                    free += Long.parseLong(parts[1]);
                }
            }
        } catch (Exception e) {
            Console.poke(e);
        } finally {
            closeSilently(reader);
        }
        return total == 0 ? 0 : (int) ((total - free) * 100 / total);
    }

    /** 游戏静音: 音乐音量静音或恢复 */
    @SuppressWarnings("deprecation")
    public static void setSilentMode(Context context, boolean silent) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamMute(AudioManager.STREAM_MUSIC, silent);
    }

    public static void addTrack(String eventId) {
        DSTrackAPI.getInstance().trackEvent(eventId);
    }

    public static void addTrack(String eventId, String key, String value) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        DSTrackAPI.getInstance().trackEvent(eventId, params);
    }

    /** 图片是否已在磁盘缓存中 */
    public static boolean existCache(String url) {
        File file = Picasso.Instance().getFromDiscCache(url);
        return file != null && file.exists();
    }

    /** key 是请求的键; 缓存按 url 查 */
    public static boolean existCache(String url, String key) {
        return existCache(url);
    }

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Loads a link in the web view only when it is on the page's own host. Any other link opens
     * outside the app, so no foreign page reaches the web view's iDS bridge.
     */
    public static void loadOnPageHost(WebView view, String pageUrl, String url) {
        String host = Uri.parse(url).getHost();
        if (host != null && pageUrl != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
            view.loadUrl(url);
        } else {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static void hideInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** 滑出; direction 1 向左, 否则向右 */
    public static void slideOut(View view, int direction) {
        slide(view, 0f, direction == 1 ? -1f : 1f);
    }

    /** 滑入; direction 1 从右向左, 否则从左向右 */
    public static void slideIn(View view, int direction) {
        slide(view, direction == 1 ? 1f : -1f, 0f);
    }

    private static void slide(View view, float fromX, float toX) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    /**
     * 把图标缩放到 width x height (为0时用原图大小), 左上角加上角标 res.
     */
    public static Bitmap mergeBitmap(Bitmap source, int res, int width, int height, Context context) {
        int w = width > 0 ? width : source.getWidth();
        int h = height > 0 ? height : source.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, null, new Rect(0, 0, w, h), paint);
        Bitmap mark = BitmapFactory.decodeResource(context.getResources(), res);
        if (mark != null) {
            int mw = w * 2 / 5;
            int mh = mark.getWidth() == 0 ? 0 : mw * mark.getHeight() / mark.getWidth();
            canvas.drawBitmap(mark, null, new Rect(0, 0, mw, mh), paint);
            mark.recycle();
        }
        return result;
    }

    /**
     * 把图片裁成椭圆, 大小取 ImageView 的大小 (未布局时用原图大小). source 为 null 时返回 null.
     */
    public static Bitmap ovalBitmap(Bitmap source, ImageView view) {
        if (source == null) {
            return null;
        }
        int w = view.getWidth() > 0 ? view.getWidth() : source.getWidth();
        int h = view.getHeight() > 0 ? view.getHeight() : source.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawOval(new RectF(0, 0, w, h), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, null, new Rect(0, 0, w, h), paint);
        return result;
    }

    /** 加载网络图片并裁成椭圆显示; url 为空时显示裁好的 res */
    public static void loadOvalBitmap(final ImageView view, String url, int res) {
        if (StringUtil.isEmpty(url)) {
            view.setImageBitmap(ovalBitmap(BitmapFactory.decodeResource(view.getResources(), res), view));
            return;
        }
        Picasso.Instance().load(url).placeholder(res).transform(new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap result = ovalBitmap(source, view);
                if (result != source) {
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                return "oval";
            }
        }).into(view);
    }

    /** 非WIFI时提示后全部开始下载, WIFI下直接开始 */
    public static void showNOWIFInotifyDialog(Context context) {
        showNOWIFInotifyDialog(context, new Runnable() {
            public void run() {
                DownloadModel.getInstance().startAll();
            }
        });
    }

    /** 非WIFI时提示后下载 game, WIFI下直接下载; 开始后调用 cb */
    public static void showNOWIFInotifyDialog(Context context, final Game game, final FinishCallBack cb) {
        showNOWIFInotifyDialog(context, new Runnable() {
            public void run() {
                DownloadModel.getInstance().start(game);
                DGCInternal.getInstance().makeToast(R.string.start_download);
                if (cb != null) {
                    cb.onFinish();
                }
            }
        });
    }

    /** 非WIFI时提示后更新全部 games, WIFI下直接更新 */
    public static void showNOWIFInotifyDialog(Context context, final List<Game> games) {
        showNOWIFInotifyDialog(context, new Runnable() {
            public void run() {
                updateAllGames(games);
            }
        });
    }

    private static void showNOWIFInotifyDialog(Context context, final Runnable start) {
        if (NetUtil.isWifi(context)) {
            start.run();
            return;
        }
        final DownloadTipsPopup dialog = new DownloadTipsPopup(context);
        dialog.getTips_content().setText(R.string.no_wifi_download_tips);
        dialog.setOnNoClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnYesClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                start.run();
            }
        });
        dialog.showPopupWindow();
    }

    /** 全部更新: 逐个开始下载 */
    public static void updateAllGames(List<Game> games) {
        for (Game game : games) {
            DownloadModel.getInstance().start(game);
        }
        DGCInternal.getInstance().makeToast(R.string.start_download);
    }
}

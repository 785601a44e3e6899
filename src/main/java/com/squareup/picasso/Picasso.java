package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Image loader: a memory cache of decoded bitmaps over {@link HttpLoader}'s disc cache, loads on
 * background threads, results delivered on the main thread.
 */
public class Picasso {
    /** Sent by the loader: arg1 = progress in 1/10000, obj = the Request. */
    static final int REQUEST_PROGRESS = 4;
    private static final int THREAD_COUNT = 3;

    private static final Picasso sInstance = new Picasso();

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Picasso");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /** The latest request of each ImageView; only that one is delivered to the view. */
    private final Map<ImageView, Request> mTargets = new WeakHashMap<ImageView, Request>();
    private Context mContext;
    private Loader mLoader;
    private LruCache<String, Bitmap> mMemoryCache;
    private Handler mMainHandler;
    private volatile boolean mLocalCacheOnly;

    public static Picasso Instance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        mLoader = new HttpLoader(context);
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == REQUEST_PROGRESS) {
                    Request request = (Request) msg.obj;
                    if (request.imageView != null && mTargets.get(request.imageView) != request) {
                        return;
                    }
                    if (request.listener != null) {
                        request.listener.onProgress(request.imageView, msg.arg1);
                    }
                    if (request.target != null) {
                        request.target.onProgress(msg.arg1);
                    }
                }
            }
        };
    }

    /** When true, only images already in the disc cache are shown; nothing is downloaded. */
    public void denyNetworkDownloads(boolean deny) {
        mLocalCacheOnly = deny;
    }

    public RequestBuilder load(String path) {
        return new RequestBuilder(this, TextUtils.isEmpty(path) ? null : Uri.parse(path), null);
    }

    /** The icon of an installed app. */
    public RequestBuilder loadApp(String packageName) {
        return new RequestBuilder(this, null, packageName);
    }

    /** The downloaded file of url, or null when it is not in the disc cache (or url is empty). */
    public File getFromDiscCache(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File file = mLoader.getCache().get(url);
        return file.exists() ? file : null;
    }

    Bitmap getFromMemoryCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    /** Delivers cached at once; loads in the background when it is null and there is a key. */
    void submit(final Request request, Bitmap cached) {
        if (request.imageView != null) {
            mTargets.put(request.imageView, request);
        }
        if (cached != null || request.key == null) {
            complete(request, cached);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(request);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        complete(request, bitmap);
                    }
                });
            }
        });
    }

    private Bitmap decode(Request request) {
        try {
            Bitmap bitmap;
            if (request.packageName != null) {
                bitmap = toBitmap(mContext.getPackageManager().getApplicationIcon(request.packageName));
            } else {
                Loader.Response response = mLoader.loadFromCache(request);
                if (response == null) {
                    response = mLoader.load(request, mLocalCacheOnly, mMainHandler);
                }
                if (response == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeFile(response.file.getPath());
            }
            if (bitmap != null && request.transformation != null) {
                bitmap = request.transformation.transform(bitmap);
            }
            if (bitmap != null) {
                mMemoryCache.put(request.key, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap toBitmap(Drawable drawable) {
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A null bitmap is a failure; the view then keeps its placeholder. */
    private void complete(Request request, Bitmap bitmap) {
        ImageView view = request.imageView;
        if (view != null) {
            if (mTargets.get(view) != request) {
                return;
            }
            mTargets.remove(view);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
        if (request.listener != null) {
            if (bitmap != null) {
                request.listener.onSuccess(view, bitmap);
            } else {
                request.listener.onError(view);
            }
        }
        if (request.target != null) {
            if (bitmap != null) {
                request.target.onSuccess(bitmap);
            } else {
                request.target.onError();
            }
        }
    }

}

/*
 * Feeds a gallery of CoverflowClip images that appears to loop without end. getCount reports
 * Integer.MAX_VALUE for any non-empty list, and getItem wraps the position back into the list. The
 * type field chooses between two layouts. The portrait layout shows the image with a title, and a
 * background picked from a settings flag and the image cache. The landscape layout stretches the
 * image to the screen width and keeps its aspect ratio.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.CoverflowClip;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Listener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestBuilder;

import java.util.List;

public class CoverflowAdapter extends BaseAdapter {
    private List<CoverflowClip> mClips;
    private Activity mActivity;
    public static int COVERFLOW_TYPE_PORSTRAIT = 0;
    public static int COVERFLOW_TYPE_LANDSCAPE = 1;
    /**
     * getView checks only against COVERFLOW_TYPE_PORSTRAIT. Any other value, not just
     * COVERFLOW_TYPE_LANDSCAPE, takes the landscape layout.
     */
    public int type;

    public CoverflowAdapter(Activity activity, List<CoverflowClip> clips, int coverflow_type) {
        this.type = coverflow_type;
        mActivity = activity;
        mClips = clips;
    }

    public int getCount() {
        if (mClips.size() == 0)
            return 0;
        // An empty list reports zero rows, so getItem is never asked to take a position modulo
        // zero.
        return Integer.MAX_VALUE;
    }

    public CoverflowClip getItem(int position) {
        // For example, with 3 clips, position 7 maps to clip 7 % 3 = 1.
        return mClips.get(position % mClips.size());
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (type == COVERFLOW_TYPE_PORSTRAIT) {
            final CoverflowClip clip = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.newcoverflow_item_original, parent, false);
                holder = new ViewHolder(convertView);
                // Each layout gets its own holder class, which is stored as the tag and cast back
                // to the same class when the view is reused.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.fill(clip);
        } else {
            final CoverflowClip clip = getItem(position);
            ViewHolder2 holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.coverflow_item, parent, false);
                holder = new ViewHolder2(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder2) convertView.getTag();
            }
            holder.fill(clip);
        }
        return convertView;
    }

    class ViewHolder {
        private ImageView image;
        private TextView tv;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.imageview);
            tv = (TextView) view.findViewById(R.id.default_tv);
        }

        public void fill(final CoverflowClip clip) {
            load(clip, image, tv);
        }
    }


    class ViewHolder2 {
        private ImageView image;

        public ViewHolder2(View view) {
            image = (ImageView) view.findViewById(R.id.imageView);
            // The default background is set once when the view is created and stays behind
            // whatever image loads on top.
            image.setBackgroundResource(R.drawable.game_default);
        }

        public void fill(final CoverflowClip clip) {
            load(clip, image);
        }
    }

    private final void load(CoverflowClip clip, ImageView img, TextView tv) {
        if (img == null || tv == null || clip == null)
            return;
        final String url = clip.getImageUrl();
        // This fixed title is used when the clip has no title of its own.
        String title = "乐逗游戏";
        if (clip.getTitle() != null)
            title = clip.getTitle();
        tv.setText(title);
        RequestBuilder builder = Picasso.Instance().load(url);
        builder.into(img);
        // The request key is stored on the clip so that Utils.existCache can check the cache for
        // this URL under the same key on the next line.
        clip.setCoverflowClipKey(builder.getKey());
        // The preferred background and a visible title are used only when DGCInternal disables
        // icons and captures and the image is not cached. Otherwise the default background shows
        // and the title is hidden.
        setDefaultBg(img, tv, !DGCInternal.getInstance().isShowIconAndCapture() && !Utils.existCache(url, clip.getCoverflowClipKey()));
    }

    private final void load(final CoverflowClip clip, final ImageView img) {
        if (img == null || clip == null)
            return;
        final String url = clip.getImageUrl();
        final int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        Picasso.Instance().load(url).listener(new Listener() {

            @Override
            public void onSuccess(ImageView image, Bitmap bitmap) {
                super.onSuccess(image, bitmap);
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                // The height scales by the same factor as the width. For example, a 540x300 bitmap
                // on a 1080-wide screen gives rate 2.0 and a 1080x600 item.
                float rate = (float) screenWidth / w;
                Gallery.LayoutParams params = new Gallery.LayoutParams(screenWidth, (int) (h * rate));
                img.setLayoutParams(params);
            }
        }).into(img);
    }

    private final void setDefaultBg(ImageView img, TextView tv, boolean isPrefer) {
        if (isPrefer) {
            img.setBackgroundResource(R.drawable.default_prefer_coverflow);
            if (tv.getVisibility() != View.VISIBLE)
                tv.setVisibility(View.VISIBLE);
        } else {
            img.setBackgroundResource(R.drawable.game_default);
            if (View.GONE != tv.getVisibility())
                tv.setVisibility(View.GONE);
        }
    }
}

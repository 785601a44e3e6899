/*
 * Feeds a list of brick groups into a ListView as image rows: a group with colspan 1 or less fills
 * one row with a left and a right half-width image, and any wider group fills the row with one
 * full-width image. getView and getItemViewType both branch on colspan, and a recycled Holder
 * binds each row through WallOne or WallBis. Those call load to fetch each image with Picasso.
 * Widths computed once in the constructor turn each bitmap's aspect ratio into an image height. A
 * click on any image runs the brick's action and logs it, throttled by a click time shared through
 * DGCInternal.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Brick;
import com.talvetro.hiledou.beans.BrickGroup;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.lib.analysis.SkyNetAgent;
import com.squareup.picasso.Listener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestBuilder;

import java.util.HashMap;
import java.util.List;

public class AdAdapter extends BaseAdapter {

    /**
     * View type ids: ITEM_TYPE_ONE (0) is the full-width row and ITEM_TYPE_BIS (1) the two-image
     * row. load also takes them as its type argument.
     */
    private final int ITEM_TYPE_ONE = 0;
    private final int ITEM_TYPE_BIS = 1;
    /**
     * Must stay equal to the number of distinct values getItemViewType can return, so the ListView
     * keeps one recycle pool per layout.
     */
    private int ITEM_TYPE_COUNT = 2;
    private Activity mContext;
    private List<BrickGroup> brickGroups = null;
    /**
     * Pixel widths an image fills in a half-width slot and in a full-width row. Both stay 0 if the
     * adapter was built with a null activity.
     */
    private int needWidthAtTwoBrick;
    private int needWidthAtOneBrick;

    public AdAdapter(Activity mContext) {
        super();
        this.mContext = mContext;
        calcBrickNeedWidth(mContext);
    }

    @Override
    public int getCount() {
        // Until setBrickGroups supplies a list the adapter reports no rows, so getView and
        // getItemViewType are not asked for one.
        return brickGroups == null ? 0 : brickGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return brickGroups == null ? null : brickGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;

        // Assumes setBrickGroups has supplied a list; with none, getCount returns 0 and this is
        // not reached.
        BrickGroup brickGroup = brickGroups.get(position);

        if (convertView == null) {

            // The layout is picked by the same colspan test as getItemViewType: newwall_item_two
            // holds the left and right half images, newwall_item_one a single image.
            if (brickGroup.colspan <= 1) { // 一半

                convertView = LayoutInflater.from(mContext).inflate(R.layout.newwall_item_two, null);

            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.newwall_item_one, null);

            }

            // The Holder records which wall type it built, and the tag lets a recycled row reuse
            // it instead of looking up the views again.
            holder = new Holder(convertView, brickGroup.colspan);

            convertView.setTag(holder);
        } else {

            holder = (Holder) convertView.getTag();
        }

        // Binding runs on every call, fresh or recycled, so all per-row state is reset from the
        // group here.
        holder.setData(brickGroup.colspan, brickGroup);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {

        BrickGroup brickGroup = brickGroups.get(position);

        // Colspan 1 or less maps to the two-image layout; colspan 2, for example, gives
        // ITEM_TYPE_ONE.
        if (brickGroup.colspan <= 1) { // 一半
            return ITEM_TYPE_BIS;

        } else {
            return ITEM_TYPE_ONE;

        }
    }

    @Override
    public int getViewTypeCount() {

        return ITEM_TYPE_COUNT;
    }

    private final void calcBrickNeedWidth(Activity mContext) {
        if (mContext == null) {
            return;
        }

        // The full width is the window's pixel width minus 4 dp on each side; the half width also
        // drops a 5 dp gap before halving. On a 1080-pixel screen where dip2px returns 12 and 15,
        // the half width is (1080 - 12 - 12 - 15) / 2 = 520 by integer division and the full width
        // is 1056.
        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int margin_left_right_20 = Utils.dip2px(mContext, 4);
        int width_margin_5 = Utils.dip2px(mContext, 5);
        this.needWidthAtTwoBrick = (screenWidth - margin_left_right_20 - margin_left_right_20
                - width_margin_5) / 2;
        this.needWidthAtOneBrick = screenWidth - margin_left_right_20 - margin_left_right_20;

    }

    /**
     * Only swaps the list reference, so the caller must call notifyDataSetChanged for the ListView
     * to redraw. WallBis later changes this list in place when a group has a single brick.
     */
    public void setBrickGroups(List<BrickGroup> brickGroups) {
        this.brickGroups = brickGroups;
    }

    /**
     * Does nothing if either view or the brick is null. Full-width rows first reset the image
     * height to wrap content so a height left by a recycled row does not stay. Half-width rows
     * keep their height until the bitmap arrives or WallBis balances them.
     */
    private final void load(final Brick brick, final ImageView imageView,
            final TextView tv, final int type) {
        if (imageView == null || tv == null || null == brick) {
            return;
        }
        String url = brick.getImageUrl();

        if (type == ITEM_TYPE_ONE) { // 一块
            LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            imageView.setLayoutParams(layoutParams);
        }
        String title = brick.getTitle();

        // A null title leaves whatever text the recycled view already shows.
        if (title != null) {
            tv.setText(title);
        }

        // The transparent placeholder keeps the default background set below visible while the
        // image loads.
        final RequestBuilder builder = Picasso.Instance().load(url)
                .placeholder(R.drawable.transparent);

        // Only the half-width listener stores the loaded bitmap on the brick, because WallBis
        // later reads it to give the other half of the row the same height.
        if (1 == type) {
            builder.listener(new Listener() {
                @Override
                public void onSuccess(ImageView target, Bitmap source) {
                    target.setBackgroundDrawable(null);
                    setTargetLayoutParamsToTwoBrick(target, source);
                    brick.setBitmap(source);
                }
            }).into(imageView);
        } else if (type == ITEM_TYPE_ONE) {
            builder.listener(new Listener() {

                @Override
                public void onSuccess(ImageView target, Bitmap source) {
                    target.setBackgroundDrawable(null);
                    setTargetLayoutParamsToOneBrick(target, source);
                }
            }).into(imageView);

        }

        // The request key is stored on the brick so that Utils.existCache can later be asked,
        // together with the url, whether this image is cached.
        brick.setBrickKey(builder.getKey());

        // If DGCInternal reports isShowIconAndCapture or the image is cached, setDefaultBg gets
        // false: it shows game_default and hides the title. Otherwise it shows default_prefer_ad
        // with the title visible. The success listeners clear this background once the bitmap
        // arrives.
        boolean notSetDefaultBg = DGCInternal.getInstance().isShowIconAndCapture()
                || Utils.existCache(url, brick.getBrickKey());

        setDefaultBg(imageView, tv, !notSetDefaultBg);
    }

    private final void setTargetLayoutParamsToOneBrick(ImageView target, Bitmap source) {
        setTargetLayoutParams(target, source, needWidthAtOneBrick, ITEM_TYPE_ONE);

    }

    private final void setTargetLayoutParamsToTwoBrick(ImageView target, Bitmap source) {
        setTargetLayoutParams(target, source, needWidthAtTwoBrick, ITEM_TYPE_BIS);
    }

    /**
     * Keeps the bitmap's aspect ratio at the given width by setting only the height, in integer
     * arithmetic. A 400 by 300 bitmap at width 520 gets height 520 * 300 / 400 = 390. A null view
     * or bitmap leaves the layout unchanged, and the type argument is not read.
     */
    private final void setTargetLayoutParams(ImageView target, Bitmap source, int needWidth, int type) {
        if (target == null || source == null) {
            return;
        }
        int bWidth = source.getWidth();
        int bHeight = source.getHeight();
        int targetHeight = needWidth * bHeight / bWidth;
        LayoutParams layoutParams = target.getLayoutParams();
        layoutParams.height = targetHeight;
        target.setLayoutParams(layoutParams);

    }

    /**
     * True shows the promotional default image with its caption visible; false shows the generic
     * game image with the caption gone. Visibility is set only when it differs.
     */
    private final void setDefaultBg(ImageView img, TextView tv, boolean isPrefer) {
        if (isPrefer) {
            img.setBackgroundResource(R.drawable.default_prefer_ad);
            if (tv.getVisibility() != View.VISIBLE) {
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            img.setBackgroundResource(R.drawable.game_default);
            if (View.GONE != tv.getVisibility()) {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds only one of wallOne or wallBis, chosen by colspan when the row view was inflated.
     * setData skips binding if the one it needs was not built.
     */
    public class Holder {

        private WallOne wallOne;
        private WallBis wallBis;

        public Holder(View view, int colspan) {
            if (colspan <= 1) {// 半张
                wallBis = new WallBis(view);
            } else {
                wallOne = new WallOne(view);
            }
        }

        public void setData(int colspan, BrickGroup brickGroup) {
            if (colspan <= 1) {// 半张
                if (wallBis != null) {
                    wallBis.setData(brickGroup);
                }

            } else {
                if (wallOne != null) {
                    wallOne.setData(brickGroup);
                }

            }

        }

    }

    public class WallOne {
        private ImageView wallOneImage;
        private TextView tv;

        public WallOne(View view) {
            wallOneImage = (ImageView) view.findViewById(R.id.img_wall);
            tv = (TextView) view.findViewById(R.id.default_tv);
        }

        /**
         * Every brick loads into the same image and each replaces the click listener, so with
         * several bricks the last one is what shows and what a click acts on.
         */
        public void setData(BrickGroup brickGroup) {
            int size = brickGroup.bricks.size();

            for (int i = 0; i < size; i++) {
                final Brick brick = brickGroup.bricks.get(i);

                load(brick, wallOneImage, tv, ITEM_TYPE_ONE);

                wallOneImage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // gClickTime is a static field shared by all rows, so a tap within 700 ms
                        // of any earlier accepted tap is ignored. With gClickTime at 1000, a tap
                        // at 1500 is dropped, while a tap at 1700 runs the action, tracks the
                        // brick id and logs the image url.
                        if (System.currentTimeMillis() - DGCInternal.gClickTime >= 700) {
                            DGCInternal.gClickTime = System.currentTimeMillis();
                            ActionHelper.doAction(mContext, brick.getAction());
                            Utils.addTrack("22", "brick_id", brick.getId() + "");
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("PHOTOWALL_ID", brick.getImageUrl());
                            SkyNetAgent.logEvent("EVENT_HOMEPAGE_PHOTOWALL", params);

                        }
                    }
                });
            }

        }

    }

    public class WallBis {

        /**
         * True when the right half has nothing to show, either because the group had only one
         * brick or because the second brick's action is null or empty. The right image is then
         * made invisible.
         */
        private boolean isHaveData = false;
        private ImageView wallBisImageLeft;
        private ImageView wallBisImageRight;
        private TextView tvLeft;
        private TextView tvRight;

        /**
         * The bricks last bound to each half, read by the height balancing at the end of each loop
         * pass.
         */
        private Brick curBrickAtFirst;
        private Brick curBrickAtSecond;

        public WallBis(View view) {

            wallBisImageLeft = (ImageView) view.findViewById(R.id.img_wall_left);
            wallBisImageRight = (ImageView) view.findViewById(R.id.img_wall_right);

            this.tvLeft = (TextView) view.findViewById(R.id.left_tv);
            this.tvRight = (TextView) view.findViewById(R.id.right_tv);

        }

        public void setData(BrickGroup brickGroup) {
            // the holder is recycled, so the flag must not carry over from a previous row
            isHaveData = false;
            // A lone brick gets a blank partner appended to the group's own list, so later binds
            // of the same group see two bricks and go through the action test instead.
            if (brickGroup.bricks.size() == 1) {
                brickGroup.bricks.add(new Brick());
                isHaveData = true;
            }
            // Reading index 1 needs at least two bricks, which the step above provides for a group
            // of one.
            Brick tBrick = brickGroup.bricks.get(1);

            if (tBrick != null) {
                String action = tBrick.getAction();

                if (action == null || "".equals(action)) {
                    // 数据为nil
                    isHaveData = true;
                }
            }

            int size = brickGroup.bricks.size();
            // Index 0 binds the left half and index 1 the right; the cache check after them runs
            // on every pass.
            for (int i = 0; i < size; i++) {
                final Brick brick = brickGroup.bricks.get(i);
                if (i == 0) {
                    curBrickAtFirst = brick;
                    load(brick, wallBisImageLeft, tvLeft, ITEM_TYPE_BIS);
                    wallBisImageLeft.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Same shared 700 ms throttle, action and logging as the full-width
                            // row.
                            if (System.currentTimeMillis() - DGCInternal.gClickTime >= 700) {
                                DGCInternal.gClickTime = System.currentTimeMillis();
                                ActionHelper.doAction(mContext, brick.getAction());
                                Utils.addTrack("22", "brick_id", brick.getId() + "");
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("PHOTOWALL_ID", brick.getImageUrl());
                                SkyNetAgent.logEvent("EVENT_HOMEPAGE_PHOTOWALL", params);

                            }
                        }
                    });
                } else if (i == 1) {
                    if (isHaveData == true) {
                        // INVISIBLE rather than GONE keeps the right image's space, so the left
                        // image stays at half width.
                        wallBisImageRight.setVisibility(View.INVISIBLE);
                        tvRight.setVisibility(View.GONE);
                    } else {
                        curBrickAtSecond = brick;
                        load(brick, wallBisImageRight, tvRight, ITEM_TYPE_BIS);
                        wallBisImageRight.setVisibility(View.VISIBLE);
                        wallBisImageRight.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (System.currentTimeMillis() - DGCInternal.gClickTime >= 700) {
                                    DGCInternal.gClickTime = System.currentTimeMillis();
                                    ActionHelper.doAction(mContext, brick.getAction());
                                    Utils.addTrack("22", "brick_id", brick.getId() + "");
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("PHOTOWALL_ID", brick.getImageUrl());
                                    SkyNetAgent.logEvent("EVENT_HOMEPAGE_PHOTOWALL", params);

                                }
                            }
                        });
                    }
                }

                boolean existFirstCache;

                if (curBrickAtFirst == null) {
                    existFirstCache = false;
                } else {
                    existFirstCache = Utils.existCache(curBrickAtFirst.getImageUrl(),
                            curBrickAtFirst.getBrickKey());
                }

                boolean existSecondCache;

                if (curBrickAtSecond == null) {
                    existSecondCache = false;
                } else {
                    existSecondCache = Utils.existCache(curBrickAtSecond.getImageUrl(),
                            curBrickAtSecond.getBrickKey());
                }

                // When only one side's image is cached, the other side takes its height from the
                // cached side's stored bitmap at half width, so both halves line up; a null stored
                // bitmap leaves the height as it was. When neither is cached, the right view's
                // LayoutParams, set to wrap content, is applied to both images. When both are
                // cached, each listener has already sized its own view.
                if (existFirstCache && !existSecondCache) { // 设置右边的高度
                    setTargetLayoutParamsToTwoBrick(wallBisImageRight, curBrickAtFirst.getBitmap());
                } else if (!existFirstCache && existSecondCache) { // 设置左边的高度
                    setTargetLayoutParamsToTwoBrick(wallBisImageLeft, curBrickAtSecond.getBitmap());
                } else if (!existFirstCache && !existSecondCache) { // 全是默认的
                    LayoutParams layoutParams = wallBisImageRight.getLayoutParams();
                    layoutParams.height = LayoutParams.WRAP_CONTENT;
                    wallBisImageRight.setLayoutParams(layoutParams);

                    wallBisImageLeft.setLayoutParams(layoutParams);

                }

            }

        }

    }
};

/*
 * Splits a list of bricks into pages of four and shows each page in a ViewPager as one horizontal
 * row of equal-width cells. setData must run before the pager asks for pages, because it fixes the
 * page count that getView uses to spot the last, possibly short page. Each cell shows the brick's
 * title, a colored icon background and a Picasso image, and runs the brick's action on tap. Its
 * placeholder background is chosen from a global flag and from whether the image is already
 * cached.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Brick;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Listener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class LiaobaModelAdapter extends PagerAdapter
{

    private Activity context;
    private List<Brick> bricks = null;
    /**
     * Cells per page; createGrid builds this many cells for every page, so a short last page lines
     * up with full ones.
     */
    private int pageSize = 4;
    private int pageCount = 0;

    public LiaobaModelAdapter(Activity _context)
    {
        context = _context;
    }

    public void setData(List<Brick> data)
    {
        this.bricks = data;
        // Ceiling division: 10 bricks give 10 % 4 = 2, so 10 / 4 + 1 = 3 pages, while 8 bricks
        // give exactly 2.
        this.pageCount = bricks.size() % pageSize == 0 ? bricks.size()
                / pageSize : bricks.size() / pageSize + 1;
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(View container, int position)
    {
        View view = getView(position);
        ((ViewPager)container).addView(view);
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager)container).removeView((View)object);
    }

    private View getView(int pageIndex)
    {
        List<Brick> pageData = new ArrayList<Brick>();
        // The last page takes whatever remains, so page 2 of 10 bricks is subList(8, 10). Other
        // pages take a full slice of pageSize.
        if (pageIndex == pageCount - 1)
            pageData.addAll(bricks.subList(pageIndex * pageSize,
                    bricks.size()));
        else
            pageData.addAll(bricks.subList(pageIndex * pageSize,
                    (pageIndex + 1) * pageSize));
        return createGrid(pageData);
    }

    public View createGrid(List<Brick> dataList)
    {
        if (context == null)
        {
            return null;
        }

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 splits the row evenly among the cells.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;

        if (dataList != null)
        {
            int size = dataList.size();
            // Each of the pageSize cells is preceded by a 5dp spacer, which gives gaps between
            // cells and at the left edge.
            for (int i = 0; i < pageSize; i++)
            {
                View view = LinearLayout.inflate(context,
                        R.layout.liaobamodel_item, null);
                if (i < pageSize)
                {
                    View cell = new View(context);
                    cell.setLayoutParams(new ViewGroup.LayoutParams(Utils
                            .dip2px(context, 5.0f), ViewGroup.LayoutParams.MATCH_PARENT));
                    linearLayout.addView(cell);
                }
                view.setLayoutParams(layoutParams);
                ImageView img = (ImageView)view.findViewById(R.id.icon);
                TextView textView = (TextView)view
                        .findViewById(R.id.default_tv);
                // the last page may hold fewer bricks than cells
                Brick brick = i < size ? dataList.get(i) : null;
                if (i < size && brick != null)
                {
                    View icon_bg = view.findViewById(R.id.icon_bg);
                    // bg_color must be hex digits without the leading '#'; Color.parseColor throws
                    // IllegalArgumentException on anything else.
                    icon_bg.setBackgroundColor(Color.parseColor("#"
                            + brick.getBg_color()));
                    // load runs before setDefaultBg below because it stores the request key on the
                    // brick, and the cache check then uses that key.
                    load(brick, img, textView);

                    // The action is kept as the image's tag so the click listener can read it from
                    // the clicked view.
                    img.setTag(brick.getAction());

                    img.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            String action = v.getTag().toString();
                            ActionHelper.doAction(context, action);

                        }

                    });

                }
                else
                {
                    // INVISIBLE rather than GONE keeps the empty cell's weighted space, so cells
                    // on a short last page stay as wide as on full pages.
                    view.setVisibility(View.INVISIBLE);
                }
                // The placeholder variant is used only when the global flag is off and the image
                // is not cached. For an empty cell brick is null, so the choice follows the flag
                // alone.
                setDefaultBg(
                        img,
                        textView,
                        !(DGCInternal
                                .getInstance().isShowIconAndCapture() || (brick != null && Utils
                                .existCache(brick.getImageUrl(),
                                        brick.getBrickKey()))));
                linearLayout.addView(view);
            }

        }

        return linearLayout;

    }

    /**
     * With isPrefer the image gets the prefer placeholder and the title text is shown. Otherwise
     * it gets the game placeholder and the title is hidden.
     */
    private final void setDefaultBg(ImageView img, TextView textView,
            boolean isPrefer)
    {
        if (isPrefer)
        {
            img.setBackgroundResource(R.drawable.default_prefer_ad);
            if (textView.getVisibility() != View.VISIBLE)
            {
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            img.setBackgroundResource(R.drawable.game_default);
            if (View.GONE != textView.getVisibility())
            {
                textView.setVisibility(View.GONE);
            }
        }
    }

    private final void load(Brick brick, ImageView img, TextView textView)
    {
        if (img == null || textView == null)
        {
            return;
        }
        if (brick == null)
        {
            return;
        }
        String imgurl = brick.getImageUrl();
        String tagName = brick.getTitle();
        if (tagName != null)
        {
            textView.setText(tagName);
        }

        RequestBuilder request = Picasso.Instance().load(imgurl);
        // Once the image arrives, the success listener clears the placeholder background that
        // setDefaultBg set.
        request.listener(new Listener() {

                    @Override
                    public void onSuccess(ImageView view, Bitmap bitmap)
                    {
                        view.setBackgroundDrawable(null);
                    }
                }).into(img);
        // Utils.existCache later checks this saved key together with the image URL.
        brick.setBrickKey(request.getKey());
    }
}

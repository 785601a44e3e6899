/*
 * Feeds a ViewPager with an endlessly swipeable strip of clip images. setData supplies the list
 * and getCount reports a huge page count. instantiateItem folds each pager position back onto the
 * list by modulo and inflates a page whose image Picasso loads. Tapping a page runs the clip's
 * action and records a tracking event with the clip id.
 */
package com.talvetro.hiledou.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.CoverflowClip;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GamePicsAdapter extends PagerAdapter
{

    private Context mContext;
    private List<CoverflowClip> mDatas = new ArrayList<CoverflowClip>();

    public GamePicsAdapter(Context mContext)
    {
        this.mContext = mContext;
    }

    public void setData(List<CoverflowClip> data)
    {
        this.mDatas = data;
    }

    @Override
    public int getCount()
    {
        // Integer.MAX_VALUE lets the user keep swiping with no end. An empty list must report 0,
        // because instantiateItem divides by the list size.
        return mDatas.size() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager)container).removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // data given to setData is shown.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View container, int position)
    {
        // Folds the virtual position onto the list: with 3 clips, position 7 shows clip 7 % 3 = 1.
        final int pos = position % mDatas.size();
        LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.coverflow_item, null);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                CoverflowClip clip = mDatas.get(pos);
                String url = clip.getAction();
                ActionHelper.doAction(mContext, url);
                Utils.addTrack("t3", "cf2_id", String.valueOf(clip.getId()));
            }
        });
        ImageView iv = (ImageView)view.findViewById(R.id.imageView);
        Picasso.Instance().load(mDatas.get(pos).getImageUrl()).into(iv);
        ((ViewPager)container).addView(view);
        return view;
    }

}

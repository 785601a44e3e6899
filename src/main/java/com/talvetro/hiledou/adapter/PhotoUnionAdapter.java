/*
 * Lists image bricks, each shown at its own pixel size with a title, and runs the brick's action
 * when its image is tapped. setData swaps in the caller's list, while addData appends to whatever
 * list is current. getView reuses a ViewHolder stored as the row's tag.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Brick;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoUnionAdapter extends BaseAdapter {

    private Activity mContext;
    private List<Brick> mBricks = new ArrayList<Brick>();

    public PhotoUnionAdapter(Activity context) {
        mContext = context;
    }

    /**
     * Keeps the given list itself, so later addData calls append into the caller's list. Neither
     * this method nor addData calls notifyDataSetChanged.
     */
    public void setData(List<Brick> datas) {
        mBricks = datas;
    }

    public void addData(List<Brick> datas) {
        mBricks.addAll(datas);
    }

    @Override
    public int getCount() {
        return mBricks.size();
    }

    @Override
    public Object getItem(int position) {
        return mBricks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the layout root's own layout parameters are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.photounion_list_item, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setTag(holder);
        holder.setData((Brick) getItem(position));
        return convertView;
    }

    public class ViewHolder {
        private View view;

        private ImageView imageView;
        private TextView descView;

        public ViewHolder(View v) {
            view = v.findViewById(R.id.item_view);
            imageView = (ImageView) v.findViewById(R.id.image);
            descView = (TextView) v.findViewById(R.id.desc);
        }

        public void setData(final Brick data) {

            int width = data.getWidth();
            int height = data.getHeight();
            // A zero width or height falls back to a fixed 100 by 80 pixels, so the image never
            // gets a zero size.
            if (width == 0 || height == 0) {
                width = 100;
                height = 80;
            }
            imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

            Picasso.Instance().load(data.getImageUrl()).placeholder(R.drawable.game_default).into(imageView);

            descView.setText(data.getTitle());
            
            // The listener is replaced on every bind, so a recycled row acts on the brick it
            // currently shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionHelper.doAction(mContext, data.getAction());
                }
            });
        }
    }

}

/*
 * Lists game categories, each row showing the category image loaded with Picasso, its name with
 * its game count, and a description from getGames. Rows reuse their view without a holder and look
 * up the child views on every bind.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.utils.Console;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CategoryAdapter extends MyBaseAdapter {

    private List<Category> mCategory;
    private Activity mActivity;

    public CategoryAdapter(Activity activity, List<Category> gamesets) {
        Console.poke();

        this.mCategory = gamesets;
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must not be null.
        return mCategory.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategory.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.gameset_list_row, parent, false);
            // The row view is tagged with itself, so a recycled convertView's tag returns that
            // same view.
            view.setTag(view);
        } else {
            view = (View) convertView.getTag();
        }

        Category category = mCategory.get(position);

        TextView textCategory = (TextView) view.findViewById(R.id.name);
        ImageView imageView = (ImageView) view.findViewById(R.id.gamesetImg);
        TextView des = (TextView) view.findViewById(R.id.desc);
        des.setText(category.getGames());

        Picasso.Instance().load(category.getImageUrl()).placeholder(R.drawable.game_default)
                .into(imageView);

        // Appends the count in parentheses after the name; a count of 12 gives "Name(共12款)".
        textCategory.setText(category.getName() + "(共" + category.getCount() + "款)");

        return view;
    }
}

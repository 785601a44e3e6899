/*
 * Binds a list of news entries to recycled rows, each showing the entry's trimmed title and its
 * publish date formatted by DateUtils.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.NewsEntry;
import com.talvetro.hiledou.utils.DateUtils;

import java.util.List;

public class NewsEntryAdapter extends MyBaseAdapter {

  /**
   * The list is held by reference, so getCount and getView read the caller's list directly.
   */
  private List<NewsEntry> mNewsEntries;
  private Activity mActivity;

  public NewsEntryAdapter(Activity activity, List<NewsEntry> newsEntries) {
    mActivity = activity;
    mNewsEntries = newsEntries;
  }

  public int getCount() {
    return mNewsEntries.size();
  }

  public Object getItem(int position) {
    return mNewsEntries.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;

    // A row is inflated only when none is recycled; attachToRoot false leaves attaching to the
    // list view.
    if (row == null) {
      row = mActivity.getLayoutInflater().inflate(R.layout.gameinfo_news_row, parent, false);
    }
    
    NewsEntry newsEntry = mNewsEntries.get(position);
    // The text views are looked up again on every bind, including for recycled rows.
    TextView textTitle = (TextView) row.findViewById(R.id.articleTitle);
    TextView textDate = (TextView) row.findViewById(R.id.articleTime);

    textTitle.setText(newsEntry.getTitle().trim());
    textDate.setText(DateUtils.getDateFormaterWithoutSS(newsEntry.getPublishDate()).toString());
    return row;
  }
}

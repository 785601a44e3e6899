/*
 * Shows the saved activity cards, read from a serialized file in the local cache, as a list whose
 * entries can be deleted one at a time or all at once. onCreateView inflates the layout,
 * initialise wires the list, adapter and header button, and loadCardBox fills the adapter from the
 * file and switches between list and empty view. Every deletion edits the adapter's own list in
 * place, refreshes the adapter, updates the empty view, and then writes the whole list back to the
 * same file, so the next load reflects it. Deletions come from a context menu or from the header's
 * clear button, and the clear button and the dialog's OK button each ask for confirmation first.
 */
package com.talvetro.hiledou.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.CardBoxAdapter;
import com.talvetro.hiledou.beans.ActivityCard;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;

import java.util.ArrayList;

public class CardBoxFragment extends BaseFragment {

    private ListView mListView;

    private CardBoxAdapter mAdapter;
    
    private String TAG = CardBoxFragment.class.getSimpleName();

    private Header mHeaderBar;

    /**
     * The order of the labels matches the item ids handled in onContextItemSelected, where 0
     * deletes one card and 1 deletes all.
     */
    public String[] strs = { "删除", "删除全部" };

    private View contentView;
    private View view;

    @Override
    public String getFragmentName() {
        return "存号箱";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Inflated as a LinearLayout and stored in a View field; initialise looks up its child
         // views through it.
         view = (LinearLayout) inflater.inflate(R.layout.listview_activity_refresh, container, false);
        initialise();
        loadCardBox();
        // Records the event each time the view is created, not only the first time the fragment is
        // shown.
        DSTrackAPI.getInstance().trackEvent("a8");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initialise() {
        Console.poke();
        contentView = view.findViewById(R.id.content_layout);
        ((TextView)contentView.findViewById(R.id.tv_empty))
        .setText("暂时没有任何信息!");
        // Hides the retry button of the empty view, since the list is read from a local file and
        // there is nothing to fetch.
        contentView.findViewById(R.id.no_data_refresh).setVisibility(View.GONE);
        mHeaderBar = (Header) view.findViewById(R.id.title_bar);
        // The header is hidden here, yet its right button is still wired below and hidden again
        // once the list becomes empty.
        mHeaderBar.setVisibility(View.GONE);
        mListView =  (ListView)view.findViewById(R.id.pullToRefreshListView);
        mAdapter = new CardBoxAdapter(getActivity());
        mAdapter.setFragment(this);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        
        mHeaderBar.setRightBtn(R.drawable.btn_clear_message_selector, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With an empty list the clear button does nothing and no dialog is shown.
				if (mAdapter.getCount() != 0) {
	                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage("确定删除全部吗?")
	                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                deleteAllMessage();
	                            }
	                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                dialog.dismiss();
	                            }
	                        }).show();
	                // Taps outside the dialog do not dismiss it, so deleting everything needs an
	                // explicit choice of button.
	                dialog.setCanceledOnTouchOutside(false);
	            }
			}
		});
        

    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row id from the context menu info is cast to int and used as the index into the
        // adapter.
        int MID = (int) info.id;
        switch (item.getItemId()) {
            case 0:
                if (mAdapter != null) {
                	ActivityCard notification = (ActivityCard) mAdapter.getItem(MID);
                    deleteMessage(notification);
                }

                break;
            case 1:
                deleteAllMessage();
                break;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks for confirmation in a custom dialog before removing a single card; Cancel only
     * dismisses it, leaving the list and the file unchanged.
     */
    public void deleteMessage(final ActivityCard card) {
        LayoutInflater factory = getActivity().getLayoutInflater();
        View view = factory.inflate(R.layout.delete_dialog, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
        dialog.setCancelable(true);
        dialog.setContentView((View) view);
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss(); 
                // Removes the card by object equality from the adapter's list, so the saved file
                // is rewritten from that same list.
                mAdapter.cards.remove(card);
                mAdapter.notifyDataSetChanged();
                // When the last card is removed, the empty view is shown and the clear button is
                // hidden, since there is nothing left to clear.
                if(mAdapter.getCount() == 0) { 
                	CardBoxFragment.this.showEmpty( contentView, true);
                	if(mHeaderBar != null)
                		mHeaderBar.getRightBtn().setVisibility(View.GONE);
                } else
                	CardBoxFragment.this.showEmpty( contentView, false);
                // Writes the whole remaining list, not just the change, to the cache file that
                // loadCardBox reads.
                Utils.object2File(mAdapter.cards, Utils.getLocalCache()+"activity_card");
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Saving the now empty list overwrites the file, so the next loadCardBox also finds no cards.
     */
    public void deleteAllMessage() {
            mAdapter.cards.clear();
            mAdapter.notifyDataSetChanged();
            CardBoxFragment.this.showEmpty( contentView, true);
        	if(mHeaderBar != null)
        		mHeaderBar.getRightBtn().setVisibility(View.GONE);
            Utils.object2File(mAdapter.cards, Utils.getLocalCache()+"activity_card");
    }
    public void loadCardBox() {
        // The file is read only when external storage is available; otherwise the adapter keeps
        // whatever data it already holds.
        if (Utils.isSDcardAvalible()) {
        	ArrayList<ActivityCard> cards = (ArrayList<ActivityCard>) Utils.file2Object(Utils.getLocalCache()+"activity_card");
            mAdapter.setData(cards);
        }
    	
        // The empty view is chosen from the adapter's count after loading, so a missing or
        // unreadable file that leaves it empty shows the empty message.
        if(mAdapter.getCount() == 0)
        	CardBoxFragment.this.showEmpty( contentView, true);
        else 
        	CardBoxFragment.this.showEmpty( contentView, false);
    }
}

/*
 * Shows a player's comments in a pull-to-refresh list, loading them page by page on a worker
 * thread and posting results back through handlers. newInstance stores the player id, onCreate
 * reads it into mPlayID, and onActivityCreated starts the first load. A refresh resets the page
 * index and sets isRefresh so the next result replaces the list, while the footer callback
 * advances the page and appends. A long press lets the signed-in owner delete one comment or all
 * of them. The isLoading, isRefresh, commentCurrentPageIndex and listComment fields are read and
 * written from both the worker thread and posted runnables.
 */
package com.talvetro.hiledou.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseWebViewFragment;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.MyCommentAdapter;
import com.talvetro.hiledou.beans.MyComment;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.helpers.action.Action;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.CommentModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCommentFragment extends BaseWebViewFragment {

	private PullToRefreshListView mPrListView;
	public FooterView footerView;
	
	private MyCommentAdapter commentAdapter;
    private View mEmptyRecord;

	private final int MIN_CONTENT_LENGTH = 10;
	public static final int MAX_LENGTH = 140;
    /**
     * Backing data handed to the adapter: replaced by the loaded page on refresh, extended
     * otherwise, and its size decides whether the empty view is shown.
     */
    private List<MyComment> listComment = new ArrayList<MyComment>();
    public static final String TAG = "COMMENT";
    
    public static final String GAME = "GAME";
    private int commentPageSize = 20;
    /**
     * Zero-based page requested next; the footer increments it before loading, and loadComment
     * steps it back when a page comes back empty (while connected) or the load fails.
     */
    private int commentCurrentPageIndex = 0;
	
    /**
     * Guards loadComment and the footer callback against starting a second load; the worker sets
     * it and the finally block clears it.
     */
    private boolean isLoading = false;
    /**
     * Tells the result runnable to replace listComment instead of appending; cleared after each
     * outcome of a load.
     */
    private boolean isRefresh = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; the worker posts list and
     * footer updates through it.
     */
    private Handler hander = new Handler();
    public String mPlayID;

    /**
     * 新建评论fragment 实例
     */
    public static MyCommentFragment newInstance(String playerId) {
        MyCommentFragment fragment = new MyCommentFragment();

        // 将参数传递给fragment
        Bundle args = new Bundle();
        // Read back under the same key in onCreate.
        args.putString("playerId", playerId);
        fragment.setArguments(args);
        
		// Each new instance logs one page-view event with this page id.
		HashMap<String,String> dimension = new HashMap<String,String>();
    	dimension.put("PAGE_ID", "GAMECENTER_PAGE_GAME_GAME_COMMENTS");
		SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW",dimension);
        return fragment;
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Empty Handler subclass used, like hander, to run the empty-view and refresh-complete updates
	 * on the creating thread.
	 */
	public Handler mHandler = new Handler() {

	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Needs the arguments set by newInstance; a fragment built without them has no arguments
		// to read.
		mPlayID = (String) getArguments().get("playerId");
    }

    @Override
    public String getFragmentNameEx() {
        return "游戏评论";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parentView = inflater
    			.inflate(R.layout.mycomment, container, false);

        mLoadingView = parentView.findViewById(R.id.loading_process);
        mEmptyRecord = parentView.findViewById(R.id.empty_record);
        setEmptyRecord(mEmptyRecord);
        // The no-data view's refresh control is hidden on this screen.
        parentView.findViewById(R.id.no_data_refresh).setVisibility(View.GONE);

		mPrListView = (PullToRefreshListView) parentView
				.findViewById(R.id.listview_comment);
		mPrListView.getRefreshableView().setHeaderDividersEnabled(false);
		mPrListView.getRefreshableView().setFooterDividersEnabled(false);
		mPrListView.getRefreshableView().setCacheColorHint(0);
		mPrListView.getRefreshableView().setFadingEdgeLength(0);
		mPrListView.getRefreshableView().setFastScrollEnabled(false);
		mPrListView.getRefreshableView().setScrollingCacheEnabled(false);

        footerView = new FooterView(mPrListView.getRefreshableView(), this.getActivity());
        footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {

            @Override
            public void requestData() {
                // Advance the page before loading; with page size 20, a third request asks for
                // page index 2.
                if (!isLoading) {
                    commentCurrentPageIndex++;
                    loadComment();
                }
            }
        });

        commentAdapter = new MyCommentAdapter(this.getActivity(), listComment,null);
		mPrListView.setAdapter(commentAdapter);
		mPrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                MyComment comment = (MyComment) commentAdapter.getItem(position);
				// Opens the commented game by turning its gameID into a gameinfo action.
				String action = "gameinfo://"+comment.gameID;
				Action.getAction(getActivity(), action, false).doAction();
			}
        });
        
		mPrListView.getRefreshableView().setOnItemLongClickListener(new ListView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// only the owner of these comments may delete them
				if (mPlayID != null && DGCInternal.getInstance().getCurrentPlayer() != null
						&& mPlayID.equals(DGCInternal.getInstance().getCurrentPlayer().uid)) {
					MyComment comment = (MyComment) commentAdapter.getItem(pos);
					ShowMenuDialog(comment,pos);
				}

				// The long press is reported as not consumed.
				return false;
			}
			
		});


        mPrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                reloadData();
            }
        });

        return parentView;
    }

    @Override
    public void reloadData() {
        isRefresh = true;
        // Restart from the first page so the result replaces the whole list.
        commentCurrentPageIndex = 0;
        loadComment();
    }
    
	void ShowMenuDialog(final MyComment comment,final int pos)
	{
		// Dialog index 0 deletes the pressed comment; index 1 deletes all of them, matching the
		// null id below.
		final CharSequence[] items = { "删除", "删除全部" };
		AlertDialog dlg = new AlertDialog.Builder(getActivity()).setItems(items,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int index)
				{
					// a null id deletes all comments
					String id = null;
					if(index == 0)
						id = comment.id;
					// Final copy of the chosen index so the callback can tell single from full
					// deletion.
					final int index2 = index;
					CommentModel.deleteComment(id, new Callback() {

						@Override
						public void onSuccess(String t) {
							// Item 1 ("delete all") empties the adapter; item 0 removes only the
							// row at pos (the list's header row comes first, as in getItem).
							if(index2 == 1)
								commentAdapter.clear();
							else
								commentAdapter.delete(pos - 1);
							// The toast is posted to the main handler because the callback's
							// thread is not fixed by this code.
							DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				
								@Override
								public void run() {
									Toast.makeText(getActivity(), "删除成功！", Toast.LENGTH_SHORT).show();
								}
							});
						}
				
						@Override
						public void onFail(Callback.ErrorMsg errorMsg) {
							DGCInternal.getInstance().getMainHandler().post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getActivity(), "删除失败！", Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				}
				
			}).create();
			dlg.show();
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First page load, once the activity exists for the adapter and network checks.
        loadComment();
    }
    
    private void loadComment() {
        if (!isLoading) {
            // The network fetch runs on a new thread; all view changes go through posted
            // runnables.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        isLoading = true;
                        // Fetches commentPageSize items at the current page index for the player
                        // from the arguments.
                        final List<MyComment> templist = CommentModel.getMyComments(mPlayID, commentCurrentPageIndex, commentPageSize);
                        if (templist != null && templist.size() > 0) {
                            hander.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isRefresh) {
                                        // On refresh the fetched list becomes the backing list
                                        // itself, so setList below must hand it to the adapter.
                                        listComment = templist;
                                    }else {
                                        // Paging appends, e.g. 20 new items after 40 shown gives
                                        // 60 rows.
                                        listComment.addAll(templist);
                                    }
                                    commentAdapter.setList(listComment);
                                    commentAdapter.notifyDataSetChanged();
                                    if (footerView != null) {
                                        footerView.restoreState();
                                    }
                                    // A short page marks the end of the data: 7 items against a
                                    // page size of 20 removes the footer.
                                    if (footerView != null && templist.size() < commentPageSize) {
                                        footerView.lastPageRemoveView();
                                    }
                                    isRefresh = false;
                                }
                            });
                        }else {
                            // An empty page with nothing loaded yet shows the empty view with its
                            // text.
                            if (listComment.size() == 0) {
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showEmpty(mEmptyRecord, true);
                                        TextView tv_empty = (TextView) mEmptyRecord.findViewById(R.id.tv_empty);
                                        tv_empty.setText("暂时没有任何信息");
                                        isRefresh = false;
                                    }
                                });
                            }
                            if (getActivity() != null) {
                                // When the network is reachable, an empty page is read as the end
                                // of data and the footer is removed.
                                if (footerView != null && NetUtil.isConnecting(getActivity())) {
                                    hander.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            footerView.lastPageRemoveView();
                                            isRefresh = false;
                                        }
                                    });
                                }
                                if (NetUtil.isConnecting(getActivity())) {
                                    // Steps the index back so the empty page is not counted, e.g.
                                    // page 3 returning nothing leaves the index at 2; offline the
                                    // index is left as it is.
                                    commentCurrentPageIndex--;
                                }

                            }
                        }

                    } catch (UpdateFailedException e) {
                        // A failed fetch undoes the footer's increment, but the index never goes
                        // below 0.
                        if (commentCurrentPageIndex > 0) {
                            commentCurrentPageIndex--;
                        }
                        hander.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listComment.size() == 0) {
                                    showEmpty(mEmptyRecord, true);
                                }
                                // The footer switches to its load-failed state, and the empty view
                                // appears only if nothing was loaded.
                                footerView.loadFailHideView();
                            }
                        });
                        isRefresh = false;
                    } finally {
                        // Runs after success, empty result or failure, so a later load or footer
                        // request can start again.
                        isLoading = false;
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The pull-to-refresh indicator is stopped only while the list
                                // view still exists.
                                if (mPrListView != null) {
                                    mPrListView.onRefreshComplete();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}

}

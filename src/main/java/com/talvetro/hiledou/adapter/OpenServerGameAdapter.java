/*
 * Feeds a sticky-header list of game server openings split into three sections in a fixed order:
 * today, upcoming, then already opened. setOpenServerGames sorts each game into a bucket by
 * comparing its service time with today's start and end. It then builds sectionIndices and
 * sectionsLetters, which getItem, getHeaderView, getHeaderId and the SectionIndexer methods read
 * to turn a flat position into a section. getView reuses one Holder per row view, and
 * Holder.setData fills in the icon, date, button style and click handlers. setOpenServerGames has
 * to run before any call that takes a position, because sectionIndices stays null until then.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.beans.OpenServerGame;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.utils.DateUtils;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.ViewFixedTags;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OpenServerGameAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	public Activity mActivity;
	public List<OpenServerGame> games = new ArrayList<OpenServerGame>();

	/**
	 * Buckets filled by setOpenServerGames; flat list positions run through todayGames first, then
	 * upcomingGames, then openedGames.
	 */
	private ArrayList<OpenServerGame> upcomingGames = new ArrayList<OpenServerGame>();
	private ArrayList<OpenServerGame> todayGames = new ArrayList<OpenServerGame>();
	private ArrayList<OpenServerGame> openedGames = new ArrayList<OpenServerGame>();

	/**
	 * Start position of each of the three sections in the flat list: 0, the today count, then
	 * today plus upcoming. For example, 2 today and 3 upcoming give {0, 2, 5}.
	 */
	private int[] sectionIndices;
	private String[] sectionsLetters;
	/**
	 * Section titles indexed like sectionIndices (0 today, 1 upcoming, 2 already opened);
	 * getHeaderId relies on their first characters being different.
	 */
	private String[] titles = { "今日开服", "即将开服", "已开新服" };

	public OpenServerGameAdapter(Activity activity) {
		this.mActivity = activity;
	}

    /**
     * Orders by service time descending, so newer openings come first: times 100 and 200 sort as
     * 200, 100.
     */
    Comparator<OpenServerGame> comparator = new Comparator<OpenServerGame>() {

        @Override
        public int compare(OpenServerGame openServerGame1, OpenServerGame openServerGame2) {
            return Long.valueOf(openServerGame2.getService_time()).compareTo(
                    openServerGame1.getService_time());
        }
    };

	@Override
	public int getCount() {
        // Sums the three buckets; before setOpenServerGames all lists are empty, so this returns
        // 0.
        int length = 0;
        if (todayGames != null) {
            length += todayGames.size();
        }

        if (upcomingGames != null) {
            length += upcomingGames.size();
        }

        if (openedGames != null) {
            length += openedGames.size();
        }

        return length;
	}

	@Override
	public OpenServerGame getItem(int position) {
        // Maps a flat position to its bucket using the bounds in sectionIndices. With 2 today, 3
        // upcoming and 4 opened (indices {0, 2, 5}), position 6 takes the last branch and returns
        // openedGames.get(1). Today starts at 0, so no offset is subtracted there.
        if (position >= sectionIndices[0] && position < sectionIndices[1]) {
            if (todayGames != null) {
                return todayGames.get(position);
            } else {
                return null;
            }
        } else if (position >= sectionIndices[1] && position < sectionIndices[2]) {
            if (upcomingGames != null) {
                return upcomingGames.get(position - sectionIndices[1]);
            } else {
                return null;
            }
        } else {
            if (openedGames != null) {
                return openedGames.get(position - sectionIndices[2]);
            } else {
                return null;
            }
        }
	}

	public void setOpenServerGames(List<OpenServerGame> games) {
		// A null list is treated as empty, which leaves all three buckets and sections empty.
		if (games == null) {
		    games = new ArrayList<OpenServerGame>();
		}
		// Buckets are cleared first so that repeated calls replace earlier contents rather than
		// append to them.
		upcomingGames.clear();
		todayGames.clear();
		openedGames.clear();
	    
		// Today's bounds are built from the formatted date plus 00:00 and 23:59, then parsed back
		// to epoch milliseconds.
		Date date = new Date(System.currentTimeMillis());
		String strS = DateUtils.format.format(date) + " 00:00";
		String strE = DateUtils.format.format(date) + " 23:59";

		long startTime = 0;
		long endTime = 0;
		// If parsing throws, endTime stays 0, so every positive service time goes to
		// upcomingGames.
		try {
			startTime = DateUtils.dateFormaterWithoutSS.parse(strS).getTime();
			endTime = DateUtils.dateFormaterWithoutSS.parse(strE).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Split games into after today, before today (newest first) and today
		for (OpenServerGame game : games) {
			// Service time is held in seconds; multiplying by 1000 as a long puts it in the same
			// milliseconds as the bounds.
			long serviceTime = game.getService_time() * 1000l;
			if (serviceTime > endTime) {
				upcomingGames.add(game);
			} else if (serviceTime < startTime){
			    openedGames.add(game);
			    // Sorting after each add leaves openedGames newest first once the loop ends.
			    Collections.sort(openedGames, comparator);
			} else {
				todayGames.add(game);
			}
		}

		// Must come after the bucketing, because the indices are derived from the bucket sizes.
		sectionIndices = getSectionIndices(todayGames, upcomingGames, openedGames);
		sectionsLetters = getStartingLetters();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    final OpenServerGame data = getItem(position);

		// A recycled row already carries its Holder as a tag, so view lookups happen only once per
		// row view.
		Holder h = null;
		if (convertView == null) {
		    ViewFixedTags fixed = new ViewFixedTags(mActivity);
            convertView = fixed.init(R.layout.open_server_game_item);
            h = new Holder(convertView);
            convertView.setTag(h);
		} else {
		    h = (Holder) convertView.getTag();
		}

		// setData rebinds every Holder field and both listeners, so a reused row keeps nothing
		// from its previous game.
		h.setData(data);

		return convertView;
	}

	public class Holder {
		public View view;

		public ImageView gameIcon;
		public TextView gameName;
		public TextView service_time;
		public TextView game_details;
		public TextView remark;
		public View re_item;

		public Holder(View view) {
			this.view = view;
			gameIcon = (ImageView) view.findViewById(R.id.gameIcon);
			gameName = (TextView) view.findViewById(R.id.gameName);
			service_time = (TextView) view.findViewById(R.id.service_time);
			remark = (TextView) view.findViewById(R.id.remark);
			game_details = (TextView) view.findViewById(R.id.game_details);
			re_item = view.findViewById(R.id.re_item);
		}

		/**
		 * Binds one game to the row: the icon with an optional overlay, the opening date or time,
		 * the detail button style and two click handlers.
		 */
		public void setData(final OpenServerGame datas) {
			final OpenServerGame game = datas;
			gameName.setText(game.getGame().getName());
			Picasso.Instance().load(game.getGame().getIcon())
			.placeholder(R.drawable.game_default)
			.transform(new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    // Only games whose download URL ends in .lpk (in any case) get
                    // one_package_icon merged onto the icon at the ImageView's size. The source
                    // bitmap is recycled when a new bitmap replaces it, as Picasso requires of
                    // transformations.
                    if (!StringUtil.isEmpty(game.getGame().getIcon())
                            && game.getGame().getDownloadUrl().toLowerCase().endsWith(".lpk")) {
                        Bitmap result = Utils.mergeBitmap(source, R.drawable.one_package_icon, gameIcon.getWidth(), gameIcon.getHeight(), mActivity);
                        if (result != source) {
                            source.recycle();
                        }
                        return result;
                    }
                    return source;
                }

                @Override
                public String key() {
                    return "OpenServerGameAdapter";
                }
            })
			.into(gameIcon);
			
			Calendar cal = Calendar.getInstance();
			long servece_time = game.getService_time() * 1000l;
			cal.setTimeInMillis(servece_time);
			// Calendar.MONTH is zero-based, hence the +1 here and for monthNow.
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			
			long millis = System.currentTimeMillis();
			cal.setTimeInMillis(millis);
			int monthNow = cal.get(Calendar.MONTH) + 1;
			int dayNow = cal.get(Calendar.DAY_OF_MONTH);
			// Only month and day are compared, not the year. A game opening today shows its time
			// through dateFormaterTime; any other day shows month and day, so 3 and 15 give 3月15日.
			if(dayNow == day && monthNow == month) {
				service_time.setText(DateUtils.dateFormaterTime.format(servece_time));
			} else {
				service_time.setText(month + "月" + day + "日");
			}
			
            // A nonzero activity id marks a gift event, and the button uses the activities icon,
            // label and color; otherwise it uses the details set.
            if (game.getActivity_id() != 0) {
                game_details.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_activities, 0, 0);
                game_details.setText("领取礼包");
                game_details.setTextColor(mActivity.getResources().getColor(R.color.activities_color));
            } else {
                game_details.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_details, 0, 0);
                game_details.setText("游戏详情");
                game_details.setTextColor(mActivity.getResources().getColor(R.color.download_state_default));
            }
			remark.setText(game.getRemark());

			// Tapping the icon always opens the game's detail page, passing the game as a
			// serializable extra under GAME.
			gameIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                Intent intent = new Intent(mActivity, GameInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("GAME", game.getGame());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
				}
			});

	        re_item.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                
	                // Every row tap is tracked as event n9, with the activity id as news_id, even
	                // when that id is 0.
	                HashMap<String, String> param = new HashMap<String, String>();
	                param.put("news_id", game.getActivity_id() + "");
	                DSTrackAPI.getInstance().trackEvent("n9", param);
	                
                    
	                if (game.getActivity_id() == 0) {
	                    Intent intent = new Intent(mActivity, GameInfoActivity.class);
	                    Bundle bundle = new Bundle();
	                    bundle.putSerializable("GAME", game.getGame());
	                    intent.putExtras(bundle);
	                    mActivity.startActivity(intent);
                    } else {
                        // Rows with an activity open that activity's page in WebViewActivity,
                        // built from the server base and the id and URL-decoded before it is
                        // passed on.
                        String url = DGCInternal.getInstance().getHiledouServer() + "activity/detail207?id=" + game.getActivity_id();
                        Intent webviewIntent = new Intent(mActivity, WebViewActivity.class);
                        webviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        webviewIntent.putExtra("WEB_TYPE", "OTHER");
                        webviewIntent.putExtra("url", URLDecoder.decode(url));
                        mActivity.startActivity(webviewIntent);
                    }
	            }
	        });

		}
	}

	class HeaderViewHolder {
		TextView title;
	}

	/**
	 * Always returns three start positions. An empty section shares its start with the next one,
	 * so no today games and 2 upcoming give {0, 0, 2}.
	 */
	private int[] getSectionIndices(ArrayList<OpenServerGame> todayGames, ArrayList<OpenServerGame> upcomingGames, ArrayList<OpenServerGame> openedGames) {
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

		sectionIndices.add(0);
		sectionIndices.add(todayGames.size());
		sectionIndices.add(upcomingGames.size() + todayGames.size());
        
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}

		return sections;
	}

	/**
	 * Copies one title per section index, so getSections returns the three titles.
	 */
	private String[] getStartingLetters() {
		String[] letters = new String[sectionIndices.length];
		for (int i = 0; i < sectionIndices.length; i++) {

			letters[i] = titles[i];
		}
		return letters;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.open_server_list_header, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		String headerText = "";
		// Picks the header title and color with the same bounds as getItem; only today's header is
		// yellow_m.
		if (position >= 0 && position < sectionIndices[1]) {
			headerText = titles[0];
			holder.title.setTextColor(mActivity.getResources().getColor(R.color.yellow_m));
		} else if(position >= sectionIndices[1] && position < sectionIndices[2]) {
			headerText = titles[1];
			holder.title.setTextColor(mActivity.getResources().getColor(R.color.black_light));
        } else if(position >= sectionIndices[2]){
			headerText = titles[2];
			holder.title.setTextColor(mActivity.getResources().getColor(R.color.black_light));
		}
		
		holder.title.setText(headerText);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The header id is the first character of the section's title. The three titles start with
		// different characters, so each section gets its own id and the sticky list groups rows by
		// section.
		if (position >= sectionIndices[2]) {
			return titles[2].subSequence(0, 1).charAt(0);	
		} else if(position >= sectionIndices[1]){
			return titles[1].subSequence(0, 1).charAt(0);
		} else {
			return titles[0].subSequence(0, 1).charAt(0);
		}
	}

	@Override
	public Object[] getSections() {
		return sectionsLetters;
	}

	@Override
	public int getPositionForSection(int section) {
		// A section number outside 0..2 is clamped to that range before the lookup.
		if (section >= sectionIndices.length) {
			section = sectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return sectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns one less than the first section whose start lies beyond position. With {0, 0,
		// 2}, position 0 passes both equal starts and gets section 1 (upcoming), since today is
		// empty. Positions past every start belong to section 2.
		for (int i = 0; i < sectionIndices.length; i++) {
			if (position < sectionIndices[i]) {
				return i - 1;
			}
		}
		return sectionIndices.length - 1;
	}
}

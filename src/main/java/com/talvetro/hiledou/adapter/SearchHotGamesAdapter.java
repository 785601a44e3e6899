/*
 * Turns two game lists (index 0 for the first section, index 1 for the second) into rows of up to
 * four games each, with the first section's rows placed before the second's, and serves them to a
 * sticky-header list. setGameList builds the rows and the section boundaries that getCount,
 * getView, the SectionIndexer methods and the header methods all read. Because sectionIndices
 * stays null until then, setGameList must succeed once before any header or section call.
 * ViewHolder draws one row as four icon cells. Tapping a cell records an event and opens
 * GameInfoActivity for that game.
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
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class SearchHotGamesAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{

	private Activity context;
	/**
	 * The last input accepted by setGameList, kept as given and returned by getGameList.
	 */
	private List<List<Game>> list = new ArrayList<List<Game>>();
	/**
	 * Flattened rows of at most four games each. It is cleared and refilled rather than replaced,
	 * so every ViewHolder, which keeps this same reference, sees the current rows.
	 */
	private List<List<Game>> gameItemlist = new ArrayList<List<Game>>();

	/**
	 * Header text for section 0 and section 1. getStartingLetters and getHeaderId also read these,
	 * so the array needs at least two entries, and each needs at least three characters.
	 */
	private String[] titles = { "热门网游", "热门单机" ,};
	/**
	 * Game counts per input list, and the number of four-game rows each list produces.
	 */
	private int netGamesSize = 0;
	private int pcGamesSize = 0;
	private int netGameItemSize = 0;
	private int pcGameItemSize = 0;

	public SearchHotGamesAdapter(Activity _context) {
		this.context = _context;
	}

	/**
	 * A null or empty input returns early and keeps the previous rows. Otherwise the input must
	 * hold at least two inner lists, or list.get(1) throws.
	 */
	public void setGameList(List<List<Game>> templist) {
		if (templist == null || templist.size() == 0) {
			return;
		}
		this.list = templist;
		netGameItemSize = 0;
		pcGameItemSize = 0;
		gameItemlist.clear();
		netGamesSize = list.get(0).size();
		pcGamesSize = list.get(1).size();
		// Row count is the ceiling of games / 4. For example, 9 games gives ceil(2.25) = 3 rows, 4
		// games gives 1 row, and 0 games gives 0 rows, which also leaves that section without
		// rows.
		if(netGamesSize != 0){
			if(netGamesSize <=4){
				netGameItemSize = 1;
			} else {
				netGameItemSize = (int) Math.ceil(netGamesSize/4.0);
			}
		}
		if(pcGamesSize != 0){
			if(pcGamesSize <= 4){
				pcGameItemSize = 1;
			} else{
				pcGameItemSize = (int) Math.ceil(pcGamesSize/4.0);
			}
		}
		if(netGameItemSize != 0){
			for (int i = 0; i < netGameItemSize; i++) { 
				List<Game> tempList = new ArrayList<Game>();
				// Row i takes indices i*4 up to i*4+3 and stops early at the list end. With 9
				// games, row 2 holds only index 8.
				for(int j=i*4; j<i*4+4; j++){
					if(j == netGamesSize){
						break;
					}
					tempList.add(list.get(0).get(j));
				}
				gameItemlist.add(i, tempList);
			}
		}
		if(pcGameItemSize != 0){
			for (int i = 0; i < pcGameItemSize; i++) { 
				List<Game> tempList = new ArrayList<Game>();
				for(int j=i*4; j<i*4+4; j++){
					if(j == pcGamesSize){
						break;
					}
					tempList.add(list.get(1).get(j));
				}
				// Second-section rows go after all first-section rows. With 3 first-section rows,
				// second-section row 0 lands at index 3.
				gameItemlist.add(netGameItemSize + i, tempList);
			}
		}
		// This must run before getStartingLetters, which sizes its result from the sectionIndices
		// field set here.
		sectionIndices = getSectionIndices(netGameItemSize);
		sectionsLetters = getStartingLetters();
	}

	public List<List<Game>> getGameList() {
		return list;
	}

	@Override
	public int getCount() {
		// Equals the size of gameItemlist, since each row counted here is added there.
		return netGameItemSize + pcGameItemSize;
	}

	@Override
	public List<Game> getItem(int position) {
		return gameItemlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled. A reused view keeps its ViewHolder in the tag and is rebound to the
		// new position.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.search_hotgames_item, null);
			holder = new ViewHolder(convertView, gameItemlist);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(position);
		return convertView;
	}
	
	 private int[] sectionIndices;
	 private String[] sectionsLetters;

	/**
	 * Always returns two entries: 0 and the first row of the second section. With 3 first-section
	 * rows this gives [0, 3]. With no first-section games it gives [0, 0].
	 */
	private int[] getSectionIndices(int netGameItemSize) {
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		sectionIndices.add(0);
		sectionIndices.add(netGameItemSize);
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		return sections;
	}
	
	/**
	 * Gives one title per section boundary, so there are as many letters as sectionIndices has
	 * entries.
	 */
	private String[] getStartingLetters() {
		String[] letters = new String[sectionIndices.length];
		for (int i = 0; i < sectionIndices.length; i++) {
			letters[i] =  titles[i];
		}
		return letters;
	}

	@Override
	public Object[] getSections() {
		return sectionsLetters;
	}

	@Override
	public int getPositionForSection(int section) {
		// The section is clamped to 0..1. For example, section 5 becomes 1 and returns
		// netGameItemSize, and section -2 becomes 0 and returns 0.
		if (section >= sectionIndices.length) {
			section = sectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return sectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section before the first boundary greater than position. With boundaries [0,
		// 3], position 2 returns 0, and position 3 falls through to return 1. With boundaries [0,
		// 0], every position from 0 on returns 1.
		for (int i = 0; i < sectionIndices.length; i++) {
			if (position < sectionIndices[i]) {
				return i - 1;
			}
		}
		return sectionIndices.length - 1;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.search_hotgames_list_header, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Positions below the second boundary get the first title, and the rest get the second. A
        // negative position keeps empty text.
        String headerText = "";
        if(position>=0 && position < sectionIndices[1]){
        	headerText = titles[0];
        } else if(position >= sectionIndices[1]){
        	headerText = titles[1];
        }
        holder.title.setText(headerText);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
    	// The header id is the third character of the chosen title, as a long. The two titles
    	// differ there, so the list groups rows into two distinct headers.
    	if(position >= sectionIndices[1]){
    		return titles[1].subSequence(2, 3).charAt(0);
    	}
		return titles[0].subSequence(2, 3).charAt(0);
	}
	
	class HeaderViewHolder {
	    TextView title;
	}

	/**
	 * Caches the four name/icon cells of one row layout. It reads rows from the adapter's shared
	 * gameItemlist by position.
	 */
	class ViewHolder {
		private View view; 
		private List<List<Game>> gameList;
		private ImageView icon1;
		private TextView name1;
		private ImageView icon2;
		private TextView name2;
		private ImageView icon3;
		private TextView name3;
		private ImageView icon4;
		private TextView name4;
		private View icon_layout1;
		private View icon_layout2;
		private View icon_layout3;
		private View icon_layout4;
		
		public ViewHolder(View _view, List<List<Game>> list) {
			this.view = _view;
			this.gameList = list;
			icon1 = (ImageView) view.findViewById(R.id.icon1);
			name1 = (TextView) view.findViewById(R.id.name1);
			icon2 = (ImageView) view.findViewById(R.id.icon2);
			name2 = (TextView) view.findViewById(R.id.name2);
			icon3 = (ImageView) view.findViewById(R.id.icon3);
			name3 = (TextView) view.findViewById(R.id.name3);
			icon4 = (ImageView) view.findViewById(R.id.icon4);
			name4 = (TextView) view.findViewById(R.id.name4);
			icon_layout1 = view.findViewById(R.id.icon_layout1);
			icon_layout2 = view.findViewById(R.id.icon_layout2);
			icon_layout3 = view.findViewById(R.id.icon_layout3);
			icon_layout4 = view.findViewById(R.id.icon_layout4);
		}

		/**
		 * Rows always hold one to four games, so this chooses how many cells to show. Cells 2 to 4
		 * are reset on every bind, so a recycled row never keeps stale cells. Cell 1 is never
		 * hidden here.
		 */
		public void setData(int position) {
			final List<Game> games = gameList.get(position);
			if (games.size() == 1) {
				icon_layout2.setVisibility(View.INVISIBLE);
				icon_layout3.setVisibility(View.INVISIBLE);
				icon_layout4.setVisibility(View.INVISIBLE);
			} else if (games.size() == 2) {
				icon_layout2.setVisibility(View.VISIBLE);
				icon_layout3.setVisibility(View.INVISIBLE);
				icon_layout4.setVisibility(View.INVISIBLE);
			} else if (games.size() == 3){
				icon_layout2.setVisibility(View.VISIBLE);
				icon_layout3.setVisibility(View.VISIBLE);
				icon_layout4.setVisibility(View.INVISIBLE);
			} else{
				icon_layout2.setVisibility(View.VISIBLE);
				icon_layout3.setVisibility(View.VISIBLE);
				icon_layout4.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < games.size(); i++) {
				final Game game = games.get(i);
				final String iconUrl = game.getIcon();
				if(i == 0){
					name1.setText(game.getName());
					// Picasso shows game_default while loading, then passes the decoded bitmap
					// through this transformation before setting it on icon1.
					Picasso.Instance().load(iconUrl).placeholder(R.drawable.game_default).transform(new Transformation() {  
	                     @Override  
	                     public String key() {  
	                          // Identifies this transformation to Picasso's cache. Each cell slot
	                          // uses its own fixed key.
	                          return  "SearchHGAdapterIcon1";  
	                     }  
	                     
	                     @Override  
	                     public Bitmap transform(Bitmap source) {  
	                          Bitmap result;  
	                          // When the icon URL is non-empty and the download URL ends in .lpk
	                          // (compared in lower case), one_package_icon is merged onto the icon
	                          // at the ImageView's current size. Otherwise the bitmap passes
	                          // through unchanged.
	                          if(!StringUtil.isEmpty(iconUrl) && game.getDownloadUrl().toLowerCase().endsWith(".lpk")){  
	                               result = Utils.mergeBitmap(source, R.drawable.one_package_icon, icon1.getWidth(), icon1.getHeight(), context);  
		                            // Picasso requires a transformation that returns a new bitmap
		                            // to recycle the source. When mergeBitmap hands back the same
		                            // bitmap, it must stay alive.
		                            if(result != source) {
		    							source.recycle();
		    						}
	                          } else{  
	                               result = source;  
	                          }  
	                          return result;  
	                     }  
	                }).into(icon1);
					// The listener is replaced on every bind, so a recycled cell always opens the
					// game it currently shows. The game is passed as a Serializable under the key
					// "GAME".
					icon_layout1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DSTrackAPI.getInstance().trackEvent("s2");
							Intent intent = new Intent(context, GameInfoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("GAME", game);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
				}
				if(i == 1){
					name2.setText(game.getName());
					// Same loading and .lpk overlay as cell 1, applied to icon2 with its own cache
					// key.
					Picasso.Instance().load(iconUrl).placeholder(R.drawable.game_default).transform(new Transformation() {  
	                     @Override  
	                     public String key() {  
	                          return  "SearchHGAdapterIcon2";  
	                     }  
	                     
	                     @Override  
	                     public Bitmap transform(Bitmap source) {  
	                          Bitmap result;  
	                          if(!StringUtil.isEmpty(iconUrl) && game.getDownloadUrl().toLowerCase().endsWith(".lpk")){  
	                               result = Utils.mergeBitmap(source, R.drawable.one_package_icon, icon2.getWidth(), icon2.getHeight(), context);  
		                            if(result != source) {
		    							source.recycle();
		    						}
	                          } else{  
	                               result = source;  
	                          }  
	                          return result;  
	                     }  
	                }).into(icon2);
					icon_layout2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DSTrackAPI.getInstance().trackEvent("s2");
							Intent intent = new Intent(context, GameInfoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("GAME", game);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
				}
				if(i == 2){
					name3.setText(game.getName());
					// Same loading and overlay path, for the third game in the row.
					Picasso.Instance().load(iconUrl).placeholder(R.drawable.game_default).transform(new Transformation() {  
	                     @Override  
	                     public String key() {  
	                          return  "SearchHGAdapterIcon3";  
	                     }  
	                     
	                     @Override  
	                     public Bitmap transform(Bitmap source) {  
	                          Bitmap result;  
	                          if(!StringUtil.isEmpty(iconUrl) && game.getDownloadUrl().toLowerCase().endsWith(".lpk")){  
	                               result = Utils.mergeBitmap(source, R.drawable.one_package_icon, icon3.getWidth(), icon3.getHeight(), context);  
		                            if(result != source) {
		    							source.recycle();
		    						}
	                          } else{  
	                               result = source;  
	                          }  
	                          return result;  
	                     }  
	                }).into(icon3);
					icon_layout3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DSTrackAPI.getInstance().trackEvent("s2");
							Intent intent = new Intent(context, GameInfoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("GAME", game);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
				}
				if(i == 3){
					name4.setText(game.getName());
					// Same loading and overlay path, for the fourth and last possible game in the
					// row.
					Picasso.Instance().load(iconUrl).placeholder(R.drawable.game_default).transform(new Transformation() {  
	                     @Override  
	                     public String key() {  
	                          return  "SearchHGAdapterIcon4";  
	                     }  
	                     
	                     @Override  
	                     public Bitmap transform(Bitmap source) {
	                          Bitmap result;  
	                          if(!StringUtil.isEmpty(iconUrl) && game.getDownloadUrl().toLowerCase().endsWith(".lpk")){  
	                               result = Utils.mergeBitmap(source, R.drawable.one_package_icon, icon4.getWidth(), icon4.getHeight(), context);  
		                            if(result != source) {
		    							source.recycle();
		    						}
	                          } else{  
	                               result = source;  
	                          }  
	                          return result;  
	                     }  
	                }).into(icon4);
					icon_layout4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DSTrackAPI.getInstance().trackEvent("s2");
							Intent intent = new Intent(context, GameInfoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("GAME", game);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
				}
			}
		}
	}
}

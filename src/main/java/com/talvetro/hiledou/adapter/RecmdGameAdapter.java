/*
 * Shows recommended games as an icon plus a name, with the row layout chosen by the recommendation
 * source passed to the constructor. getView inflates either the ledou or the zaiyan layout and
 * caches its views in a ViewHolder tag. It then loads the icon through Picasso, adding a package
 * overlay for games that download as .lpk.
 */
package com.talvetro.hiledou.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class RecmdGameAdapter extends BaseAdapter {
	private Context contxt;
	private List<Game> gameList;
	/**
	 * Source codes accepted by the constructor: LEDOU picks the ledou row layout, while ZAIYAN and
	 * OTHER share the zaiyan layout.
	 */
	public static final byte SRC_LEDOU_RECMD =    0x11;
	public static final byte SRC_ZAIYAN_RECMD =   0x12;
	public static final byte SRC_OTHER_RECMD =    0x13;
	
	private byte recmdSrc;

	/**
	 * src must be one of the three SRC_ constants, since only those make getView inflate a layout.
	 * The game list is kept as given, not copied.
	 */
	public RecmdGameAdapter(Context contxt, List<Game> gameList, byte src) {
		this.contxt = contxt;
		this.gameList = gameList;
		this.recmdSrc = src;
	}

	@Override
	public int getCount() {
		return this.gameList.size();
	}

	@Override
	public Object getItem(int position) {
		// On an empty list this returns the boxed Integer 0 instead of a Game.
		if (this.gameList.size() > 0) {
			return this.gameList.get(position);
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		ImageView imgView;
		TextView txtView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vHolder;

		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(contxt);

			// recmdSrc is set only in the constructor, so every row of one adapter uses the same
			// layout and recycled views always match it.
			if (SRC_LEDOU_RECMD == recmdSrc ){
				convertView = mInflater.inflate(R.layout.layout_ledou_recmd_game_item, parent, false);
			}else if(SRC_ZAIYAN_RECMD == recmdSrc || SRC_OTHER_RECMD == recmdSrc ){
				convertView = mInflater.inflate(R.layout.layout_zaiyan_recmd_game_item, parent, false);
			}
			
			vHolder = new ViewHolder();
			vHolder.txtView = (TextView) convertView.findViewById(R.id.item_tv);
			vHolder.imgView = (ImageView) convertView.findViewById(R.id.item_iv);
			convertView.setTag(vHolder);

		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		// Reads the list directly rather than through getItem, so it never sees the Integer
		// fallback.
		final Game item = (Game) this.gameList.get(position);
		final String iconUrl = item.getIcon();
		final ImageView iv = vHolder.imgView;
		vHolder.txtView.setText(((Game) item).getName());
		// Clears any click listener left on a recycled image view; this adapter sets none of its
		// own.
		iv.setOnClickListener(null);
        Picasso.Instance().load(iconUrl).placeholder(R.drawable.game_default)
                .transform(new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source) {
                        // Games whose download URL ends in .lpk, ignoring case, get
                        // one_package_icon merged on at the ImageView's size. The replaced source
                        // bitmap is recycled, as Picasso requires when a new bitmap is returned.
                        if (!StringUtil.isEmpty(iconUrl)
                                && item.getDownloadUrl().toLowerCase().endsWith(".lpk")) {
                            Bitmap result = Utils.mergeBitmap(source, R.drawable.one_package_icon, iv.getWidth(), iv.getHeight(), contxt);
                            if (result != source) {
                                source.recycle();
                            }
                            return result;
                        }
                        return source;
                    }

                    @Override
                    public String key() {
                        return "RecmdGameAdapter";
                    }
                })
        .into(iv);

		return convertView;
	}

}

/*
 * Shows the user's claimed activity cards in a list, each row with game icon, name, card number,
 * HTML guide text, claim time and a VIP mark. Rows are bound through a reused Holder. The copy
 * button puts the card number on the clipboard, tracks the tap and opens a dialog that either
 * starts downloading the game or launches it, depending on whether its package is installed. The
 * delete button hands the card to the CardBoxFragment set through setFragment.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.ActivityCard;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.fragment.CardBoxFragment;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.GameUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardBoxAdapter extends BaseAdapter {

    /**
     * Public and replaced by setData, so addData appends to whichever list setData last supplied.
     */
    public List<ActivityCard> cards = new ArrayList<ActivityCard>();
    private LayoutInflater inflater;
    private Activity mActivity;

    /**
     * Stays null until setFragment is called; until then delete taps do nothing.
     */
    private CardBoxFragment cardBoxFragment;

    public CardBoxAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
        mActivity = activity;
    }

    public void setFragment(CardBoxFragment fragment) {
        cardBoxFragment = fragment;
    }

    @Override
    public int getCount() {
        // A null list passed to setData shows no rows.
        return cards == null ? 0 : cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list reference instead of copying it, then redraws.
     */
    public void setData(List<ActivityCard> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    public void addData(List<ActivityCard> cards) {
        // An empty batch returns early and skips the redraw.
        if (cards.size() == 0) {
            return;
        }
        this.cards.addAll(cards);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.activity_card_item, null);

            // The Holder only looks up child views; binding happens below for both new and
            // recycled rows.
            holder = new Holder(view, (ActivityCard) getItem(position));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }

        holder.setData((ActivityCard) getItem(position), position);

        return view;
    }

    private class Holder {
        ImageView icon;
        TextView title;
        TextView content;
        TextView decription;

        TextView content_01;
        TextView decription_01;

        Button delete;
        ImageView vip;
        Button copy;
        TextView time;
        View item_view;

        public Holder(View view, final ActivityCard card) {

            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            decription = (TextView) view.findViewById(R.id.description);

            content_01 = (TextView) view.findViewById(R.id.content_01);
            decription_01 = (TextView) view.findViewById(R.id.description_01);

            delete = (Button) view.findViewById(R.id.delete);
            vip = (ImageView) view.findViewById(R.id.vip_icon);
            copy = (Button) view.findViewById(R.id.copy_button);
            time = (TextView) view.findViewById(R.id.time);
            item_view = view.findViewById(R.id.item_view);

        }

        public void setData(final ActivityCard card, int pos) {

            // Type 0 hides the VIP badge; any other type shows it.
            if (card.getType() == 0) {// 不是vip显示
                vip.setVisibility(View.GONE);
            } else {
                vip.setVisibility(View.VISIBLE);
            }

            Picasso.Instance().load(card.getGameIconUrl()).placeholder(R.drawable.game_default)
                    .into(icon);
            title.setText(card.getName());
            content.setText(card.getCardNO());
            // A null guide is rendered as an empty string so that Html.fromHtml always gets text.
            decription.setText(Html.fromHtml(card.getGuide() == null ? "" : card.getGuide()));

            // The label reads as claim time and is followed by the raw value of getCreateTime.
            time.setText("领取时间:" + card.getCreateTime());

            decription.setText(Html.fromHtml(card.getGuide() == null ? "" : card.getGuide()));

            // The card rides on the button's tag so the listener reads the card of the row as
            // currently bound.
            copy.setTag(card);

            copy.setOnClickListener(new OnClickListener() {

                // android.text.ClipboardManager is the deprecated text-only clipboard, hence the
                // suppression.
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {

                    ActivityCard card = (ActivityCard) v.getTag();
                    HashMap<String, String> param = new HashMap<String, String>();
                    if (card != null) {
                        // act_id is added only when a card is present, but the event is tracked
                        // either way.
                        param.put("act_id", card.getActNo() + "");
                    }
                    DSTrackAPI.getInstance().trackEvent("p2", param);

                    ClipboardManager clipboard = (ClipboardManager) mActivity
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(card.getCardNO());

                    showDialog(card);
                }
            });

            // A new listener is set on each bind, so the captured card is always the row's current
            // card.
            delete.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (cardBoxFragment != null) {
                        cardBoxFragment.deleteMessage(card);
                    }
                }
            });
        }
    }

    /**
     * Both branches reuse the delete_dialog layout, swap in a message saying the card number was
     * copied, and dismiss before acting. The not-installed branch asks to download the game now;
     * the installed branch asks to start it now.
     */
    private void showDialog(final ActivityCard card) {
        boolean isInstalled = LocalAppModel.isGameInstalled(card.getPackageName());
        if (!isInstalled) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("package", "" + card.getPackageName());
            // Tracked when the dialog opens; o3 and o4 below record which button the user chose.
            DSTrackAPI.getInstance().trackEvent("o2", param);

            View view = mActivity.getLayoutInflater().inflate(R.layout.delete_dialog, null);
            TextView deleteMessage = (TextView) view.findViewById(R.id.content);
            deleteMessage.setText("卡号已复制，立即下载游戏？");
            final Dialog dialog = new Dialog(mActivity, R.style.dialogStyle);
            dialog.setCancelable(true);
            dialog.setContentView(view);
            view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    // A Game is built from the card's fields with a fixed id of "1" so
                    // DownloadModel can start the download from the card's APK URL.
                    Game game = new Game();
                    game.setId("1");
                    game.setName(card.getName());
                    game.setPackageName(card.getPackageName());
                    game.setApk(card.getApkUrl());
                    game.setIcon(card.getGameIconUrl());

                    DownloadModel.getInstance().start(game);
                    DGCInternal.getInstance().makeToast(R.string.start_download);

                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("package", "" + card.getPackageName());
                    DSTrackAPI.getInstance().trackEvent("o3", param);

                }
            });

            view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("package", "" + card.getPackageName());
                    DSTrackAPI.getInstance().trackEvent("o4", param);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            View view = mActivity.getLayoutInflater().inflate(R.layout.delete_dialog, null);
            TextView deleteMessage = (TextView) view.findViewById(R.id.content);
            deleteMessage.setText("卡号已复制，立即开始游戏？");
            final Dialog dialog = new Dialog(mActivity, R.style.dialogStyle);
            dialog.setCancelable(true);
            dialog.setContentView(view);
            view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Launches the installed package named by the card.
                    GameUtil.excute(mActivity, card.getPackageName());
                }
            });

            view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}

package com.talvetro.hiledou.widgets.quickaction;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Tag;
import com.talvetro.hiledou.fragment.BriefFragment;

/**
 * 安全说明弹窗: drops down under the game page's security bar and explains each security tag of
 * the game (virus check, ads, charges). Closing it puts the bar's arrow back.
 */
public class SecurityTipView extends PopupWindows implements PopupWindow.OnDismissListener {

	private BriefFragment mFragment;
	private TextView mVirus, mAd, mCharge;

	public SecurityTipView(BriefFragment fragment, int layout) {
		super(fragment.getActivity());
		mFragment = fragment;
		View root = LayoutInflater.from(mContext).inflate(layout, null);
		mVirus = (TextView) root.findViewById(R.id.security_virus);
		mAd = (TextView) root.findViewById(R.id.security_ad);
		mCharge = (TextView) root.findViewById(R.id.security_charge);
		setContentView(root);
		setOnDismissListener(this);
	}

	/**
	 * Tag types as on the security bar: 2 no virus, 3 no ads, 4 ads, 5 charges, 6 free. A later
	 * tag of the same pair overwrites the earlier one.
	 */
	public void initSecurityView(Game game) {
		mVirus.setVisibility(View.GONE);
		mAd.setVisibility(View.GONE);
		mCharge.setVisibility(View.GONE);
		if (game == null || game.tags == null) {
			return;
		}
		for (Tag tag : game.tags) {
			if ("2".equals(tag.type)) {
				setLine(mVirus, true, R.string.security_no_virus, "已通过安全检测，未发现病毒和恶意代码");
			} else if ("3".equals(tag.type)) {
				setLine(mAd, true, R.string.security_no_ad, "游戏中不含广告");
			} else if ("4".equals(tag.type)) {
				setLine(mAd, false, R.string.security_ad, "游戏中含有广告");
			} else if ("5".equals(tag.type)) {
				setLine(mCharge, false, R.string.security_charge, "游戏中部分道具或功能需要付费");
			} else if ("6".equals(tag.type)) {
				setLine(mCharge, true, R.string.security_no_charge, "游戏可免费畅玩，无需付费");
			}
		}
	}

	private void setLine(TextView line, boolean safe, int label, String desc) {
		line.setCompoundDrawablesWithIntrinsicBounds(safe ? R.drawable.icon_security_safe
				: R.drawable.icon_security_warning, 0, 0, 0);
		line.setText(mContext.getString(label) + "：" + desc);
		line.setTextColor(mContext.getResources().getColor(safe ? R.color.green_m : R.color.yellow_m));
		line.setVisibility(View.VISIBLE);
	}

	public void show(View anchor) {
		preShow();
		mWindow.showAsDropDown(anchor);
	}

	@Override
	public void onDismiss() {
		mFragment.setSecurityArrowColse();
	}
}

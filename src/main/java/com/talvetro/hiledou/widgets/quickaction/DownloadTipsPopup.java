/*
 * Wraps the download_tips_pop layout in a dialog. init inflates it once and keeps references to
 * its title, text, two containers and buttons, which the getters expose so callers can fill in
 * text and set visibility. Callers attach click handling through the three listener setters, and
 * Back can be blocked with setCanDismiss(false).
 */
package com.talvetro.hiledou.widgets.quickaction;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvetro.hiledou.lib.R;

public class DownloadTipsPopup extends Dialog {

    private static final String TAG = DownloadTipsPopup.class.getSimpleName();
    private TextView tips_content;
    private Context context;
    private Button yes;
    private Button no;
    private TextView title;
    private Button update;

    /**
     * Both containers come from the inflated layout, and this class never changes their
     * visibility.
     */
    private View updateView;
    private View forceUpdateView;
    private boolean backDismiss = true;

    public DownloadTipsPopup(Context context) {
        super(context, R.style.dialogStyle);
        this.context = context;
        init();
    }

    public DownloadTipsPopup(Context context, int theme) {
        // Inflates the layout the same way as the single-argument constructor.
        super(context, theme);
        this.context = context;
        init();
        
    }

    public View getUpdateView() {
        return updateView;
    }

    /**
     * Only the stored reference changes; the inflated layout keeps its own views.
     */
    public void setUpdateView(View updateView) {
        this.updateView = updateView;
    }

    public View getForceUpdateView() {
        return forceUpdateView;
    }

    public void setForceUpdateView(View forceUpdateView) {
        this.forceUpdateView = forceUpdateView;
    }

    public Button getUpdate() {
        return update;
    }

    public void setUpdate(Button update) {
        this.update = update;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

    public TextView getTips_content() {
        return tips_content;
    }

    public void setTips_content(TextView tips_content) {
        this.tips_content = tips_content;
    }

    public Button getYes() {
        return yes;
    }

    /**
     * Replaces the button that setOnYesClickListener targets, while the dialog's content stays as
     * inflated.
     */
    public void setYes(Button yes) {
        this.yes = yes;
    }

    public Button getNo() {
        return no;
    }

    public void setNo(Button no) {
        this.no = no;
    }

    public void showPopupWindow() {
        // Touches outside never close the dialog; Back does unless setCanDismiss(false) was
        // called.
        setCanceledOnTouchOutside(false);
        show();
    }

    private void init() {
        // Inflated without a parent, then set as the dialog's whole content.
        View v = LayoutInflater.from(context).inflate(R.layout.download_tips_pop, null);
        tips_content = (TextView) v.findViewById(R.id.tips_content);
        updateView = v.findViewById(R.id.updateView);
        forceUpdateView = v.findViewById(R.id.forceUpdateView);
        title = (TextView) v.findViewById(R.id.title);
        yes = (Button) v.findViewById(R.id.yes);
        no = (Button) v.findViewById(R.id.no);
        update = (Button) v.findViewById(R.id.update);
        setContentView(v);
    }

    public void setCanDismiss(boolean bool) {
        backDismiss = bool;
    }

    public void setOnNoClickListener(View.OnClickListener listener) {
        // These buttons do not dismiss the dialog by themselves; the listener passed in decides
        // what happens.
        no.setOnClickListener(listener);
    }

    public void setOnYesClickListener(View.OnClickListener listener) {
        yes.setOnClickListener(listener);
    }
    public void setOnUpdateClickListener(View.OnClickListener listener) {
        update.setOnClickListener(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back here keeps the dialog open when backDismiss is false.
        if (!backDismiss && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}

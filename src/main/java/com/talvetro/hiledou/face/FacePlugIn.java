/*
 * Builds a chat-style input bar on top of an inflated layout, with a text field, an emoji pager,
 * an emoticon pager, image-plugin pagers, a photo and camera add panel, and a quick-comment strip.
 * One of the constructors binds an Activity or a support Fragment and then runs init, which looks
 * up views, wires listeners and builds the tab row. Tab clicks rebuild the shared ViewPager and
 * indicator, and selected items are inserted at the cursor or handed to a PluginCallback. Panel
 * visibility is tracked in shared boolean flags. These flags are reconciled by onClick, back, a
 * size-change listener that detects the soft keyboard, and a Handler message that collapses every
 * panel once the keyboard opens.
 */
package com.talvetro.hiledou.face;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.beans.CustomPlugin;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.lib.R;
import com.talvetro.hiledou.utils.Avatar;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.CusViewPager;
import com.talvetro.hiledou.widgets.HorScrollView;
import com.talvetro.hiledou.widgets.MTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FacePlugIn implements View.OnClickListener {

    /**
     * 表情资源
     */
    public static final boolean EXPRESSION_RESOURCE = false;
    /**
     * 键盘资源
     */
    public static final boolean KEYBOARD_RESOURCE = true;
    public static final boolean BACK = true;
    public static final boolean NO_BACK = false;

    /**
     * What value of the messages sent to mHandler; handling one collapses the expression, add and
     * quick-comment panels, and repeats within 500 ms are dropped.
     */
    public static final int KEY_ALREADY_OPEN_KEYBOARD = 0;
    /**
     * 键盘没有打开
     */
    public static final int KEY_NO_OPEN_KEYBOARD = 1;
    /**
     * 当前所处的activity
     */
    private Activity mActivity;
    private View mParentView;
    private ViewGroup plugin_layout;
    public CusViewPager vp_expression;
    private View re_expression;
    private RadioGroup tab_layout;
    private View lin_expression;
    private View lin_add;
    private EditText et_send_content;
    private LinearLayout recording;
    private CheckBox cbo_recording_keyboard;
    private CircleIndicator circleIndicator;
    private ImageButton img_btn_photo;
    private ImageButton img_btn_camera;
    private ImageButton img_btn_face;
    private ResizeLinearLayout resizeLinearLayout;
    private RelativeLayout img_add;
    private ImageView img_add_sign;
    private ImageView img_add_icon;
    private LinearLayout lin_photo;
    private LinearLayout lin_crmera;
    private LinearLayout lin_quick_comment;
    /**
     * 当前选中的标签页
     */
    private String currentTab;
    public ListView mListView;
    /**
     * 评论最大字数
     */
    public int MAX_COUNT = 140;
    public TextView tv_content_count;
    private Button btn_send;
    /**
     * Page shown in whichever pager is active, shared by all three item-click handlers to turn a
     * grid position into an absolute index; reset to 0 by initIndicator.
     */
    private int mCurrentPage = 0;
    private Avatar avatar;
    private PluginCallback pluginCallback;
    private OnSendButtonClickListener mOnSendButtonClickListener;
    private Fragment mFragment;
    public OnSizeChangeCallBack OnSizeChangeCallBack;
    private boolean isActivity = true;
    // 是否可以发送图片
    public boolean isSendPic = true;
    // 是否显示表情
    private boolean isShowExpression = false;
    // 是否打开了键盘
    private boolean isOpenKeyBoard = false;
    // 是否显示添加
    public boolean isShowAdd = false;
    // 显示录音
    private boolean isRecording = false;
    public boolean isShowQuickLayout = false;
    public boolean isShowQuickComment = false;
    private OnRecordingCallBack onRecordingCallBack;
    private HorScrollView horScrollView;
    private View rl_quick_parent1;
    private View rl_quick_parent2;
    private View rl_quick_parent3;
    private View rl_quick_parent4;
    private View rl_quick_parent5;
    private View rl_quick_parent6;

    private TextView tv_quick1;
    private TextView tv_quick2;
    private TextView tv_quick3;
    private TextView tv_quick4;
    private TextView tv_quick5;
    private TextView tv_quick6;
    public Button headSendButton;
    private Game mgame;

    public HorScrollView getHorScrollView() {
        return horScrollView;
    }

    public void setGame(Game game) {
        this.mgame = game;
    }

    public Game getGame() {
        return mgame;
    }

    /**
     * activity或fragment模式
     *
     * @param object activity或fragment
     */
    public FacePlugIn(Object object, View mParentView) {

        if (object instanceof Activity) {
            mActivity = (Activity) object;
            new_avatar(mActivity, ouputX, ouputY, isCorp);
            isActivity = true;
        } else if (object instanceof Fragment) {
            mFragment = (Fragment) object;
            this.mActivity = mFragment.getActivity();
            new_avatar(mFragment, ouputX, ouputY, isCorp);
            isActivity = false;
        } else {
            throw new RuntimeException("object params Only can preach activity or fragment");
        }
        this.mParentView = mParentView;
        init();
    }

    /**
     * Creates the Avatar helper that opens the photo picker and camera; a failure is only printed,
     * which leaves avatar null, and the photo, camera and result methods then skip their work.
     */
    public void new_avatar(Object object, int ouputX, int ouputY, boolean isCorp) {
        try {
            avatar = new Avatar(object, ouputX, ouputY, isCorp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int ouputX = 400;
    private int ouputY = 400;
    private boolean isCorp = false;

    /**
     * Avatar is created from the parameters before they are copied into the fields, so the helper
     * gets the caller's output size and crop flag and not the 400 defaults.
     */
    public FacePlugIn(Object object, View mParentView, boolean isSendPic, boolean isRecording, int ouputX,
                      int ouputY, boolean isCorp) {

        if (object instanceof Activity) {
            mActivity = (Activity) object;
            new_avatar(mActivity, ouputX, ouputY, isCorp);
            isActivity = true;
        } else if (object instanceof Fragment) {
            mFragment = (Fragment) object;
            this.mActivity = mFragment.getActivity();
            new_avatar(mFragment, ouputX, ouputY, isCorp);
            isActivity = false;
        } else {
            throw new RuntimeException("object params Only can preach activity or fragment");
        }

        this.mParentView = mParentView;
        this.isSendPic = isSendPic;
        this.isRecording = isRecording;

        this.ouputX = ouputX;
        this.ouputY = ouputY;
        this.isCorp = isCorp;
        init();
    }

    /**
     * Same binding as the two-argument constructor, with the avatar left at the defaults;
     * additionally records whether quick comments should be offered.
     */
    public FacePlugIn(Object object, View mParentView, boolean isSendPic, boolean isRecording,
                      boolean isShowQuickComment) {
        if (object instanceof Activity) {
            mActivity = (Activity) object;
            new_avatar(mActivity, ouputX, ouputY, isCorp);
            isActivity = true;
        } else if (object instanceof Fragment) {
            mFragment = (Fragment) object;
            this.mActivity = mFragment.getActivity();
            new_avatar(mFragment, ouputX, ouputY, isCorp);
            isActivity = false;
        } else {
            throw new RuntimeException("object params Only can preach activity or fragment");
        }

        this.mParentView = mParentView;
        this.isSendPic = isSendPic;
        this.isRecording = isRecording;
        this.isShowQuickComment = isShowQuickComment;

        init();
    }

    /**
     * Every id looked up here must exist in mParentView, since most results are used without a
     * null check; tv_content_count is the only optional view.
     */
    private void init() {
        cbo_recording_keyboard = (CheckBox) mParentView.findViewById(R.id.cbo_recording_keyboard);
        img_add = (RelativeLayout) mParentView.findViewById(R.id.img_add);
        btn_send = (Button) mParentView.findViewById(R.id.btn_send);
        et_send_content = (EditText) mParentView.findViewById(R.id.et_send_content);
        plugin_layout = (ViewGroup) mParentView.findViewById(R.id.plugin_layout);
        vp_expression = (CusViewPager) mParentView.findViewById(R.id.vp_expression);
        re_expression = mParentView.findViewById(R.id.re_expression);
        tab_layout = (RadioGroup) mParentView.findViewById(R.id.tab_layout);
        circleIndicator = (CircleIndicator) mParentView.findViewById(R.id.dots);
        resizeLinearLayout = (ResizeLinearLayout) mParentView.findViewById(R.id.resizeLinearLayout);
        lin_expression = mParentView.findViewById(R.id.lin_expression);
        lin_add = mParentView.findViewById(R.id.lin_add);

        img_btn_photo = (ImageButton) mParentView.findViewById(R.id.img_btn_photo);
        img_btn_camera = (ImageButton) mParentView.findViewById(R.id.img_btn_camera);
        img_btn_face = (ImageButton) mParentView.findViewById(R.id.img_btn_face);
        recording = (LinearLayout) mParentView.findViewById(R.id.recording);
        img_add_sign = (ImageView) mParentView.findViewById(R.id.img_add_sign);
        img_add_icon = (ImageView) mParentView.findViewById(R.id.img_add_icon);
        lin_photo = (LinearLayout) mParentView.findViewById(R.id.lin_photo);
        lin_crmera = (LinearLayout) mParentView.findViewById(R.id.lin_camera);
        lin_quick_comment = (LinearLayout) mParentView.findViewById(R.id.lin_quick_comment);
        horScrollView = (HorScrollView) mParentView.findViewById(R.id.horScrollView);
        resizeLinearLayout.setOnSizeChangedListener(mOnSizeChangedListener);
        et_send_content.addTextChangedListener(mTextWatcher);
        btn_send.setOnClickListener(this);
        img_add_icon.setOnClickListener(this);
        img_btn_photo.setOnClickListener(this);
        img_btn_camera.setOnClickListener(this);
        img_btn_face.setOnClickListener(this);
        // Clears plugin_layout and re-adds re_expression, which was found earlier, so the
        // expression area is the container's only child.
        plugin_layout.removeAllViews();
        plugin_layout.addView(re_expression);

        // 选择录音
        cbo_recording_keyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Posts the swap onto mHandler, so it also runs when hiddenExpression unchecks the
                // box: checked hides the text field and shows the recording bar, unchecked does
                // the reverse.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (isChecked) {
                            et_send_content.setVisibility(View.GONE);
                            recording.setVisibility(View.VISIBLE);
                        } else {
                            et_send_content.setVisibility(View.VISIBLE);
                            recording.setVisibility(View.GONE);
                        }
                    }
                });

            }
        });
        recording.setClickable(false);
        recording.setOnTouchListener(new View.OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 当前事件为按下时的事件
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 当前事件为松开时的事件

                }
                // Returns true, so every touch on the recording bar is consumed and nothing
                // beneath it receives the event.
                return true;
            }
        });

        // Flags chosen by the constructor: without recording the toggle is hidden, and without
        // picture sending both photo and camera entries are hidden.
        if (!isRecording) {
            cbo_recording_keyboard.setVisibility(View.GONE);
        }

        if (!isSendPic) {
            lin_crmera.setVisibility(View.GONE);
            lin_photo.setVisibility(View.GONE);
        }
        tv_content_count = (TextView) mParentView.findViewById(R.id.tv_content_count);

        if (tv_content_count != null) {
            tv_content_count.setText(MAX_COUNT + "");
        }

        rl_quick_parent1 = mParentView.findViewById(R.id.rl_quick_parent1);
        rl_quick_parent2 = mParentView.findViewById(R.id.rl_quick_parent2);
        rl_quick_parent3 = mParentView.findViewById(R.id.rl_quick_parent3);
        rl_quick_parent4 = mParentView.findViewById(R.id.rl_quick_parent4);
        rl_quick_parent5 = mParentView.findViewById(R.id.rl_quick_parent5);
        rl_quick_parent6 = mParentView.findViewById(R.id.rl_quick_parent6);
        tv_quick1 = (TextView) mParentView.findViewById(R.id.tv_quick1);
        tv_quick2 = (TextView) mParentView.findViewById(R.id.tv_quick2);
        tv_quick3 = (TextView) mParentView.findViewById(R.id.tv_quick3);
        tv_quick4 = (TextView) mParentView.findViewById(R.id.tv_quick4);
        tv_quick5 = (TextView) mParentView.findViewById(R.id.tv_quick5);
        tv_quick6 = (TextView) mParentView.findViewById(R.id.tv_quick6);
        rl_quick_parent1.setOnClickListener(mOnClickListener);
        rl_quick_parent2.setOnClickListener(mOnClickListener);
        rl_quick_parent3.setOnClickListener(mOnClickListener);
        rl_quick_parent4.setOnClickListener(mOnClickListener);
        rl_quick_parent5.setOnClickListener(mOnClickListener);
        rl_quick_parent6.setOnClickListener(mOnClickListener);

        // The emoji pager is built first so the pager has content, and then the tab row is built;
        // its performClick can rebuild the pager again for the selected tab.
        initExpression();

        initCustomExpression();

    }

    /**
     * Rebuilds the tab row from scratch: the built-in emoji and emoticon tabs, one tab per stored
     * CustomPlugin, then an add button. It re-selects the tab whose name matches currentTab, or
     * the emoji tab otherwise. It is public, so callers can run it again after the plugin table
     * changes.
     */
    public void initCustomExpression() {
        tab_layout.removeAllViews();
        RadioButton tab_expression = (RadioButton) mActivity.getLayoutInflater().inflate(R.layout.plugin_tab_item,
                tab_layout, false);
        RadioButton currentButton = tab_expression;
        tab_expression.setText("表情");
        tab_layout.addView(tab_expression);
        tab_expression.setOnClickListener(this);

        RadioButton tab_color_text = (RadioButton) mActivity.getLayoutInflater().inflate(R.layout.plugin_tab_item,
                tab_layout, false);
        tab_color_text.setText("颜文字");
        tab_layout.addView(tab_color_text);
        tab_color_text.setOnClickListener(this);

        List<CustomPlugin> plugins = DataBase.getInstance().getTablePlugin().getAll();

        // Each plugin tab is inserted at index 2, right after the two built-in tabs, so stored
        // plugins A then B end up ordered as emoji, emoticon, B, A.
        for (CustomPlugin plugin : plugins) {
            RadioButton child = (RadioButton) mActivity.getLayoutInflater().inflate(R.layout.plugin_tab_item,
                    tab_layout, false);
            child.setText(plugin.name);
            child.setOnClickListener(this);
            // The CustomPlugin is kept as the tag, and onClick reads it back to build that
            // plugin's pager.
            child.setTag(plugin);
            tab_layout.addView(child, 2);
            if (plugin.name.equals(currentTab)) {
                currentButton = child;
            }
        }

        ImageButton tab_add = new ImageButton(mActivity);
        tab_add.setBackgroundResource(R.drawable.tab_expression_selector);
        tab_add.setImageResource(R.drawable.tab_add_selector);
        // The add button records a tracking event with the current game id, or an empty id when no
        // game is set, and then hands the face_plugin action to LibApplication.
        tab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("game_id", mgame == null ? "" : mgame.getId());
                DSTrackAPI.getInstance().trackEvent("m9", param);
                LibApplication.getInstance().doAction(mActivity, "face_plugin", false);
            }
        });
        tab_layout.addView(tab_add);

        if (currentButton == null) {
            if (tab_expression.getText().toString().equals(currentTab)) {
                currentButton = tab_expression;
            } else if (tab_color_text.getText().toString().equals(currentTab)) {
                currentButton = tab_color_text;
            }
        }

        // Clicking the chosen tab goes through onClick, which rebuilds the pager only when the
        // tab's text differs from currentTab.
        if (currentButton != null) {
            currentButton.performClick();
        }
    }

    /**
     * 初始化表情
     */
    private void initExpression() {
        // Splits the emoji map into pages of 24 shown in an 8-column grid, each with its own
        // adapter offset. For example, 50 faces give ceil(50/24) = 3 pages holding 24, 24 and 2
        // items.
        FaceViewPageAdapter faceViewPageAdapter = new FaceViewPageAdapter(mActivity);

        // 总的组数
        @SuppressWarnings("deprecation")
        final HashMap<Integer, FaceData.FacesInfo> facesMap = FaceData.getFacesMap;
        int pageCount = (int) Math.ceil(facesMap.size() / 24f);
        ArrayList<View> mListViews = new ArrayList<View>();
        for (int i = 0; i < pageCount; i++) {
            final FacesAdapter facesAdapter = new FacesAdapter(mActivity, facesMap, 24);
            GridView gvFacePage = new GridView(mActivity);
            gvFacePage.setDrawSelectorOnTop(true);
            gvFacePage.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            gvFacePage.setVerticalSpacing(10);
            gvFacePage.setHorizontalSpacing(10);
            gvFacePage.setVerticalScrollBarEnabled(false);
            gvFacePage.setNumColumns(8);
            gvFacePage.setAdapter(facesAdapter);
            gvFacePage.setFocusableInTouchMode(false);
            gvFacePage.setDrawSelectorOnTop(false);
            gvFacePage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> absView, View view, int position, long arg3) {
                    @SuppressWarnings("deprecation")
                    FaceData.FacesInfo facesInfo = facesMap.get(mCurrentPage * 24 + position);
                    // Inserts the face's string form at the cursor, and the text watcher then
                    // turns the inserted range into a span through FacesParse.
                    setContent(facesInfo.toString());
                }
            });
            facesAdapter.setCurrentPageIndex(i);
            mListViews.add(gvFacePage);
        }
        initIndicator(pageCount);

        faceViewPageAdapter.setmListViews(mListViews);
        vp_expression.setAdapter(faceViewPageAdapter);
        vp_expression.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
                circleIndicator.setSelectIndex(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Each pager builder re-registers this listener. Touching the field queues the collapse
        // message, and returning false still lets the EditText handle the touch itself.
        et_send_content.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mHandler.sendEmptyMessage(KEY_ALREADY_OPEN_KEYBOARD);
                }
                return false;
            }
        });
    }

    /**
     * 初始化颜文字
     */
    private void initTextExpression() {
        // Same paging scheme as the emoji pager, with nine emoticon strings per page in three
        // columns, taken from the expression string array; for example, 20 strings give 3 pages of
        // 9, 9 and 2.
        FaceViewPageAdapter faceViewPageAdapter = new FaceViewPageAdapter(mActivity);

        // 总的组数
        final String[] expressions = mActivity.getResources().getStringArray(R.array.expression);

        int pageCount = (int) Math.ceil(expressions.length / 9f);
        ArrayList<View> mListViews = new ArrayList<View>();
        for (int i = 0; i < pageCount; i++) {
            final TextAdapter facesAdapter = new TextAdapter(mActivity, expressions, 9);
            GridView gvFacePage = new GridView(mActivity);
            gvFacePage.setDrawSelectorOnTop(true);
            gvFacePage.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            gvFacePage.setVerticalSpacing(10);
            gvFacePage.setHorizontalSpacing(10);
            gvFacePage.setVerticalScrollBarEnabled(false);
            gvFacePage.setNumColumns(3);
            gvFacePage.setAdapter(facesAdapter);
            gvFacePage.setFocusable(false);
            gvFacePage.setFocusableInTouchMode(false);
            gvFacePage.setDrawSelectorOnTop(false);
            gvFacePage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> absView, View view, int position, long arg3) {
                    // Absolute index is page times 9 plus the grid position; the emoticon string
                    // itself is inserted at the cursor.
                    String facesInfo = expressions[mCurrentPage * 9 + position];
                    setContent(facesInfo);
                }
            });
            facesAdapter.setCurrentPageIndex(i);
            mListViews.add(gvFacePage);
        }
        initIndicator(pageCount);

        faceViewPageAdapter.setmListViews(mListViews);
        vp_expression.setAdapter(faceViewPageAdapter);
        vp_expression.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
                circleIndicator.setSelectIndex(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        et_send_content.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mHandler.sendEmptyMessage(KEY_ALREADY_OPEN_KEYBOARD);
                }
                return false;
            }
        });
    }

    /**
     * Serves one page of the emoji map; mCurrentPos picks the page and mMaxSize is the page size,
     * so each grid shows a window of the shared map.
     */
    private class FacesAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int mMaxSize;
        private HashMap<Integer, FaceData.FacesInfo> facesMap;
        private int mCurrentPos = 0;

        public FacesAdapter(Context mContext, HashMap<Integer, FaceData.FacesInfo> facesMap, int maxSize) {
            mInflater = LayoutInflater.from(mContext);
            this.facesMap = facesMap;
            this.mMaxSize = maxSize;
        }

        public void setCurrentPageIndex(int pageIndex) {
            mCurrentPos = pageIndex;
        }

        @Override
        public int getCount() {
            int c = mCurrentPos * mMaxSize;
            return facesMap.size() - c < mMaxSize ? facesMap.size() - c : mMaxSize;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Turns the grid-local position into the absolute map key before the lookup.
            position = mCurrentPos * mMaxSize + position;
            ViewHolder holder = null;
            FaceData.FacesInfo facesInfo = facesMap.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.input_faces_face_item, null);
                holder.mFaceIcon = (ImageView) convertView.findViewById(R.id.face_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (!facesInfo.isEmpty) {
                // Picks the drawable id by adding the face's imgId to the id of f100, so the face
                // drawables must be numbered consecutively from f100; an empty face leaves the
                // image as it was.
                holder.mFaceIcon.setImageResource(R.drawable.f100 + facesInfo.imgId);
            }
            return convertView;
        }

        public final class ViewHolder {
            ImageView mFaceIcon;
        }

    }

    /**
     * Same windowing as FacesAdapter, but over the emoticon string array, with each string shown
     * in an MTextView.
     */
    private class TextAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int mMaxSize;
        private String[] expressions;
        private int mCurrentPos = 0;

        public TextAdapter(Context mContext, String[] expressions, int maxSize) {
            mInflater = LayoutInflater.from(mContext);
            this.expressions = expressions;
            this.mMaxSize = maxSize;
        }

        public void setCurrentPageIndex(int pageIndex) {
            mCurrentPos = pageIndex;
        }

        @Override
        public int getCount() {
            int c = mCurrentPos * mMaxSize;
            return expressions.length - c < mMaxSize ? expressions.length - c : mMaxSize;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            position = mCurrentPos * mMaxSize + position;
            ViewHolder holder = null;
            String text = expressions[position];
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.input_expression_item, null);
                holder.text = (MTextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(text);
            return convertView;
        }

        public final class ViewHolder {
            MTextView text;
        }

    }

    /**
     * Same windowing over a plugin's image URL list, loading each image with Picasso and a default
     * placeholder.
     */
    private class PluginAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int mMaxSize;
        private CustomPlugin plugin;
        private int mCurrentPos = 0;

        public PluginAdapter(Context mContext, CustomPlugin plugin, int maxSize) {
            mInflater = LayoutInflater.from(mContext);
            this.plugin = plugin;
            this.mMaxSize = maxSize;
        }

        public void setCurrentPageIndex(int pageIndex) {
            mCurrentPos = pageIndex;
        }

        @Override
        public int getCount() {
            int c = mCurrentPos * mMaxSize;
            return plugin.urls.size() - c < mMaxSize ? plugin.urls.size() - c : mMaxSize;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            position = mCurrentPos * mMaxSize + position;
            ViewHolder holder = null;
            String url = plugin.urls.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.input_plugin_item, null);
                holder.mFaceIcon = (ImageView) convertView.findViewById(R.id.face_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Picasso.Instance().load(url).placeholder(R.drawable.game_default).into(holder.mFaceIcon);

            return convertView;
        }

        public final class ViewHolder {
            ImageView mFaceIcon;
        }

    }

    /**
     * Builds pages of eight plugin images in four columns. Unlike the other pagers, a tap is not
     * inserted into the text field and goes only to pluginCallback. With no callback set, the tap
     * does nothing.
     */
    private void initPluginExpression(final CustomPlugin plugin) {
        FaceViewPageAdapter faceViewPageAdapter = new FaceViewPageAdapter(mActivity);

        // 总的组数

        int pageCount = (int) Math.ceil(plugin.urls.size() / 8f);
        ArrayList<View> mListViews = new ArrayList<View>();
        for (int i = 0; i < pageCount; i++) {
            final PluginAdapter facesAdapter = new PluginAdapter(mActivity, plugin, 8);
            GridView gvFacePage = new GridView(mActivity);
            gvFacePage.setDrawSelectorOnTop(true);
            gvFacePage.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            gvFacePage.setVerticalSpacing(20);
            gvFacePage.setHorizontalSpacing(10);
            gvFacePage.setVerticalScrollBarEnabled(false);
            gvFacePage.setNumColumns(4);
            gvFacePage.setAdapter(facesAdapter);
            gvFacePage.setFocusableInTouchMode(false);
            gvFacePage.setDrawSelectorOnTop(false);
            gvFacePage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> absView, View view, int position, long arg3) {
                    String facesInfo = plugin.urls.get(mCurrentPage * 8 + position);

                    if (pluginCallback != null) {
                        // Wraps the URL in cus markers; for example, a URL u becomes [cus]u[/cus].
                        pluginCallback.onPluginClick(String.format("[cus]%s[/cus]", facesInfo.toString()));
                    }
                }
            });
            facesAdapter.setCurrentPageIndex(i);
            mListViews.add(gvFacePage);
        }
        initIndicator(pageCount);

        faceViewPageAdapter.setmListViews(mListViews);
        vp_expression.setAdapter(faceViewPageAdapter);
        vp_expression.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
                circleIndicator.setSelectIndex(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        et_send_content.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mHandler.sendEmptyMessage(KEY_ALREADY_OPEN_KEYBOARD);
                }
                return false;
            }
        });
    }

    /**
     * 初始化圆点指示器信息初始化
     *
     * @param indicatorNum 数量
     */
    private void initIndicator(int indicatorNum) {
        circleIndicator.setNum(indicatorNum);
        circleIndicator.setSelectIndex(0);
        mCurrentPage = 0;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.cbo_recording_keyboard) {
            // 录音
        } else if (id == R.id.img_add_icon || id == R.id.img_add) {

            // An open keyboard is hidden first, so it does not stay up under the panel that is
            // about to appear.
            if (isOpenKeyBoard) {
                hideInputMethod(mActivity, et_send_content);
            }
            // 可以发送图片，直接显示
            if (isSendPic) {
                // When pictures are allowed, the add panel toggles after a 50 ms delay, and the
                // expression panel is closed without reopening the keyboard.
                if (!isShowAdd) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAdd();
                        }
                    }, 50);

                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hiddenAdd(false);
                        }
                    }, 50);
                }
                hiddenExpression(true);
            } else {
                // 先显示添加，再显示表情
                showAdd();
                if (!isShowExpression) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("game_id", mgame == null ? "" : mgame.getId());
                    DSTrackAPI.getInstance().trackEvent("m8", param);
                    showExpression();
                } else {
                    hiddenExpression(false);
                }
                lin_add.setVisibility(View.GONE);
            }
        } else if (id == R.id.btn_send) {
            if (mOnSendButtonClickListener != null) {
                // An empty or whitespace-only field turns the send button into a toggle for the
                // quick-comment strip. Opening the strip closes the expression panel, also clears
                // the add state if expressions were showing, and hides the keyboard.
                if (et_send_content.getText().toString().trim().equals("")) {
                    if (!isShowQuickLayout) {
                        if (isShowExpression) {
                            hiddenAdd(false);
                        }
                        lin_quick_comment.setVisibility(View.VISIBLE);
                        hiddenExpression(true);
                        isShowQuickLayout = true;
                        hideInputMethod(mActivity, et_send_content);
                    } else {
                        lin_quick_comment.setVisibility(View.GONE);
                        isShowQuickLayout = false;
                    }
                } else {
                    // Non-empty text is passed on untrimmed, together with the field itself.
                    mOnSendButtonClickListener.onClick(et_send_content, et_send_content.getText().toString());
                }
            }
        } else if (id == R.id.img_btn_photo) {
            if (avatar != null) {
                avatar.openPhoto();
            }
        } else if (id == R.id.img_btn_camera) {
            if (avatar != null) {
                avatar.openCamera();
            }
        } else if (id == R.id.img_btn_face) {

            // Toggles the expression panel; closing it refocuses the field and shows the keyboard,
            // and the add panel and quick comments are always hidden.
            if (!isShowExpression) {
                showExpression();
            } else {
                hiddenExpression(false);
            }
            lin_add.setVisibility(View.GONE);

            lin_quick_comment.setVisibility(View.GONE);

        } else {
            Object o = v.getTag();

            RadioButton rb = (RadioButton) v;
            // A changed tab is recorded and the pager is rebuilt for it by label, with built-in
            // labels first and otherwise the CustomPlugin tag; a tab without a plugin tag only
            // updates currentTab.
            if (!rb.getText().toString().equals(currentTab)) {
                currentTab = rb.getText().toString();
                if (currentTab.equals("表情")) {
                    initExpression();
                } else if (currentTab.equals("颜文字")) {
                    initTextExpression();
                } else {
                    if (o != null && o instanceof CustomPlugin) {
                        initPluginExpression((CustomPlugin) o);
                    }
                }
            }
        }
    }

    /**
     * 设置editText内容
     *
     * @param text
     */
    private void setContent(CharSequence text) {
        // Inserts at the start of the selection, replacing nothing, so a selected range stays in
        // place and the new text goes before it.
        int cursor = et_send_content.getSelectionStart();
        et_send_content.getText().insert(cursor, text);
    }

    /**
     * 设置sizeChange回调
     *
     * @param onSizeChangeCallBack
     */
    public void setOnSizeChangeCallBack(OnSizeChangeCallBack onSizeChangeCallBack) {
        this.OnSizeChangeCallBack = onSizeChangeCallBack;
    }

    /**
     * Hides the keyboard at once, but the panel, isShowExpression and the closing of quick
     * comments only take effect 50 ms later, so the flag still reads false during that window.
     */
    private void showExpression() {
        hideInputMethod(mActivity, et_send_content);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isShowExpression = true;
                lin_expression.setVisibility(View.VISIBLE);
                lin_quick_comment.setVisibility(View.GONE);
                isShowQuickLayout = false;
            }
        }, 50);
    }

    /**
     * True leaves the keyboard alone, for when it is already opening or the bar is closing; false
     * moves focus back to the field and asks for the keyboard.
     */
    private void hiddenExpression(boolean isOnKeyDown) {
        isShowExpression = false;
        lin_expression.setVisibility(View.GONE);
        setExpressionState(false);
        if (!isOnKeyDown) {
            et_send_content.requestFocus();
            showInputMethod(mActivity, et_send_content);
        }
    }

    private void setExpressionState(boolean isKeyBoard) {
        // Unchecking the recording toggle fires its listener, which shows the text field and hides
        // the recording bar.
        cbo_recording_keyboard.setChecked(isKeyBoard);
    }

    /**
     * 按下返回键时收起已显示的面板，没有可收起的面板时返回true
     */
    public boolean back(boolean isSendEnd) {
        // Collapses one layer per call, in the order quick comments, then expressions together
        // with the add panel, then the add panel alone. It returns true only when nothing was
        // open. With isSendEnd set, the text is cleared and the keyboard hidden first.
        boolean isBack = false;

        if (isSendEnd) {
            end();
        }

        if (isShowQuickLayout) {
            lin_quick_comment.setVisibility(View.GONE);
            isShowQuickLayout = false;
        } else if (isShowExpression) {
            hiddenExpression(true);
            hiddenAdd(false);
        } else if (lin_add.isShown()) {
            hiddenAdd(false);
        } else {
            isBack = true;
        }
        return isBack;

    }

    /**
     * 设置结束
     */
    public void end() {
        et_send_content.setText("");
        Utils.hideInputMethod(mActivity, et_send_content);
    }

    public void setEditTextHint(String hintContent) {
        et_send_content.setHint(hintContent);
    }

    /**
     * 发送按钮的点击监听
     */
    public void setOnSendButtonClickListener(OnSendButtonClickListener onSendButtonClickListener) {
        this.mOnSendButtonClickListener = onSendButtonClickListener;
    }

    /**
     * 设置录音回调
     *
     * @param onRecordingCallBack
     */
    public void setOnRecordingCallBack(OnRecordingCallBack onRecordingCallBack) {
        this.onRecordingCallBack = onRecordingCallBack;
    }

    public void onPhotoForResult(int requestCode, Intent intent, Avatar.OnAvatarCallBack cb) {
        if (avatar != null) {
            avatar.onPhotoForResult(requestCode, intent, cb);
        }
    }

    /**
     * 显示键盘
     *
     * @param mContext
     * @param view
     */
    private boolean showInputMethod(Context mContext, View view) {
        InputMethodManager imm = getInputMethodManager(mContext);
        return imm.showSoftInput(view, 0);
    }

    /**
     * 暗藏键盘
     *
     * @param mContext
     * @param view
     */

    private boolean hideInputMethod(Context mContext, View view) {
        InputMethodManager imm = getInputMethodManager(mContext);
        return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private InputMethodManager getInputMethodManager(Context mContext) {
        return (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Detects the soft keyboard from the height of resizeLinearLayout. A zero old width marks the
     * first layout pass, which is skipped. A height equal to firstH is treated as keyboard closed,
     * and any other height as keyboard open.
     */
    private ResizeLinearLayout.OnSizeChangedListener mOnSizeChangedListener = new ResizeLinearLayout.OnSizeChangedListener() {

        @Override
        public void sizeChanged(int w, int h, int oldw, int oldh, int firstH) {
            if (oldw != 0) {
                boolean isOpenKeyboard = h == firstH ? true : false;
                if (isOpenKeyboard) {
                    isOpenKeyBoard = false;

                    if (OnSizeChangeCallBack != null) {
                        OnSizeChangeCallBack.sizeChanged(isOpenKeyBoard);
                    }
                } else {
                    // 已经打开键盘
                    isOpenKeyBoard = true;
                    if (OnSizeChangeCallBack != null) {
                        OnSizeChangeCallBack.sizeChanged(isOpenKeyBoard);
                    }
                    // Once the keyboard counts as open, the panels are collapsed through the
                    // debounced handler message.
                    mHandler.sendEmptyMessage(KEY_ALREADY_OPEN_KEYBOARD);
                }
            }
        }
    };

    /**
     * Keeps the start and length of the latest insertion between onTextChanged and
     * afterTextChanged, so the emoji conversion only scans the newly inserted characters.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        int start;
        int length;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.start = start;
            this.length = count;

            if (tv_content_count != null) {
                // Remaining characters is MAX_COUNT minus the current length; for example, 140 -
                // 12 shows 128, and the value goes negative past the limit.
                int c = MAX_COUNT - et_send_content.getText().toString().length();
                tv_content_count.setText(c + "");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            FacesParse.toSpan(s, start, length, mActivity);
            // A change that inserted nothing, such as a deletion, re-sends the current keyboard
            // state to the size callback.
            if (length == 0 && OnSizeChangeCallBack != null) {
                OnSizeChangeCallBack.sizeChanged(isOpenKeyBoard);
            }

        }
    };

    /**
     * 接口sizeChange监听
     */
    public interface OnSizeChangeCallBack {
        public void sizeChanged(boolean isOpen);
    }

    /**
     * 接口录音的回调
     */
    public interface OnRecordingCallBack {
        public void RecordingResult(String filePath);
    }

    /**
     * 点击事件监听
     */
    public interface OnSendButtonClickListener {
        void onClick(EditText et_send_content, String content);
    }

    /**
     * 声音文件上传
     *
     * @param fileName
     * @param flag     标识
     * @param cb       回到
     */
    public void upLoadRecording(final String fileName, final String flag, final UploadCallBack cb) {
    }

    /**
     * 文件上传
     *
     * @param bm
     * @param flag
     * @param cb
     */
    public void uploadFile(Bitmap bm, final String flag, final UploadCallBack cb) {
    }

    /**
     * Time in milliseconds of the last handled collapse message, used for the 500 ms debounce.
     */
    public long currentTime = 0;

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * this object; all delayed panel changes and the recording toggle go through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KEY_ALREADY_OPEN_KEYBOARD:
                    long t = System.currentTimeMillis();
                    // 500毫秒内的重复消息不处理
                    if (t - currentTime < 500) {
                        return;
                    }
                    currentTime = t;
                    hiddenExpression(true);
                    hiddenAdd(true);
                    lin_quick_comment.setVisibility(View.GONE);
                    isShowQuickLayout = false;
                    if (mListView == null) {
                        // The list to scroll is found once, as the ListView tagged tag inside
                        // resizeLinearLayout, and cached in the public mListView field, which a
                        // caller may also set.
                        View view = resizeLinearLayout.findViewWithTag("tag");
                        if (view != null && view instanceof ListView) {
                            mListView = (ListView) view;
                        }
                    }
                    if (mListView != null) {
                        // When the adapter holds at least two items, selection moves to position 2
                        // once the keyboard opens.
                        int count = mListView.getAdapter().getCount();
                        if (count >= 2) {
                            mListView.setSelection(2);
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void clearFocusable() {
        if (et_send_content != null) {
            et_send_content.clearFocus();
        }
    }

    public EditText getEditTextView() {
        return et_send_content;
    }


    /**
     * 切换添加按钮的图标
     *
     * @param isCancel 是否收起
     */
    public void xAnimation(boolean isCancel) {
        // True shows the face icon, meaning the add panel is closed; false shows the keyboard icon
        // while it is open.
        if (isCancel) {
            img_add_icon.setImageResource(R.drawable.btn_face);
        } else {
            img_add_icon.setImageResource(R.drawable.btn_keyboard);
        }
    }


    /**
     * 隐藏添加图片和拍摄
     */
    public void hiddenAdd(boolean isKeyBoard) {
        // Called with true from the keyboard path, where it does nothing unless the add panel was
        // flagged as shown; false always hides the panel and restores the icon.
        if (isKeyBoard) {
            if (!isShowAdd) {
                return;
            }
        }
        lin_add.setVisibility(View.GONE);
        isShowAdd = false;
        this.xAnimation(true);

    }

    /**
     * 显示添加图片和拍摄
     */
    public void showAdd() {
        lin_add.setVisibility(View.VISIBLE);

        this.xAnimation(false);
        isShowAdd = true;

    }

    public void setPluginCallback(PluginCallback pluginCallback) {
        this.pluginCallback = pluginCallback;
    }

    public interface PluginCallback {
        public void onPluginClick(String content);
    }

    public void hideInput() {
        hideInputMethod(mActivity, et_send_content);
    }

    public CusViewPager getVp_expression() {
        return vp_expression;
    }

    public interface UploadCallBack {
        public void onSuccess(String url);
    }

    public void setHeadSendButton(Button headSendButton) {
        this.headSendButton = headSendButton;
        // The header button sends whatever the field holds, even when empty, and skips the
        // quick-comment toggle that btn_send applies.
        headSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSendButtonClickListener != null) {
                    mOnSendButtonClickListener.onClick(et_send_content, et_send_content.getText().toString());
                }
            }
        });
    }

    /**
     * Handles the six quick-comment rows. It copies the tapped row's text into the field, which
     * updates the counter through the watcher, and then sends it at once. A send listener must
     * already be set.
     */
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String content = "";

            int id = v.getId();
            if (id == R.id.rl_quick_parent1) {
                content = tv_quick1.getText().toString();
            } else if (id == R.id.rl_quick_parent2) {
                content = tv_quick2.getText().toString();
            } else if (id == R.id.rl_quick_parent3) {
                content = tv_quick3.getText().toString();
            } else if (id == R.id.rl_quick_parent4) {
                content = tv_quick4.getText().toString();
            } else if (id == R.id.rl_quick_parent5) {
                content = tv_quick5.getText().toString();
            } else if (id == R.id.rl_quick_parent6) {
                content = tv_quick6.getText().toString();
            }

            et_send_content.setText(content);
            mOnSendButtonClickListener.onClick(et_send_content, et_send_content.getText().toString());
        }
    };

}

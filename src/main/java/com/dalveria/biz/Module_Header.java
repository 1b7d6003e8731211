/*
 * Provides a reusable header bar for screens: it inflates its layout, looks up its child views and
 * decides which buttons show from XML attributes that the constructor passes to ResetView. One
 * shared click listener handles six of the buttons and acts on the hosting Activity, for example
 * by finishing it or opening another screen. After construction, screens drive the header through
 * its public views and the Show/Hide methods, including a fading loading overlay whose mark layer
 * can absorb taps. The context must be an Activity because both constructors cast it.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.shenglian.utils.utils.CommonUtils;
import com.shenglian.utils.utils.ImageUtils;

public class Module_Header extends LinearLayout {

    /**
     * Filled with a tiled texture bitmap once the view has been measured.
     */
    private ImageView imgHeader_Bg;

    /**
     * These views are public so a hosting screen can set text or attach its own listeners; Filter,
     * Add, Enter, Light and the search views get no click listener in this class.
     */
    public TextView txtHeader_Title;
    public View txtHeader_Back;
    public View txtHeader_QRCode;
    public View txtHeader_Filter;
    public View txtHeader_Share;
    public View txtHeader_Add;
    public View txtHeader_Enter;
    private View rlHeader_Message;
    public View txtHeader_ChangeStore;
    public View txtHeader_Reload;
    public View txtHeader_Light;
    private View vHeader_Search;
    public View vHeader_Search_Enter;
    public EditText txtHeader_Search_Value;

    /**
     * Shown and hidden only through NotDate_Show and NotDate_Hide.
     */
    private View txtNotDate;

    private Animation anLoadingIn;
    private Animation anLoadingOut;
    private View vLoading;
    private View vLoadingMark;
    /**
     * Set by Loading_Show; when true, a tap on the loading mark shows a toast.
     */
    private boolean boolLoadingToask = false;

    private Context thisContext;
    private Activity thisActivity;

    /**
     * Delegates with null attrs, so obtainStyledAttributes has no XML values to read and every
     * visibility toggle in ResetView takes its false default.
     */
    public Module_Header(Context context) {
        this(context, null);
        thisContext = context;
        thisActivity = (Activity) context;
    }


    public Module_Header(Context context, AttributeSet attrs) {
        super(context, attrs);

        thisContext = context;
        // Throws ClassCastException if the header is created with a non-Activity context, such as
        // the application context.
        thisActivity = (Activity) context;

        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.module_header, this, true);

        imgHeader_Bg = (ImageView) findViewById(R.id.imgHeader_Bg);

        // Posted so it runs after the first layout pass; during construction the view's width and
        // height are still 0.
        imgHeader_Bg.post(new Runnable() {

            @Override
            public void run() {
                // Skipped when the height is still 0, so no bitmap is built for an unmeasured or
                // collapsed view.
                if (imgHeader_Bg.getHeight() > 0) {
                    imgHeader_Bg.setImageBitmap(ImageUtils.createRepeater(
                            thisContext,
                            imgHeader_Bg.getWidth(),
                            imgHeader_Bg.getHeight(),
                            R.drawable.icon_header_texture,
                            32));
                }
            }
        });

        txtHeader_Title = (TextView) findViewById(R.id.txtHeader_Title);
        txtHeader_Back = findViewById(R.id.txtHeader_Back);
        txtHeader_QRCode = findViewById(R.id.txtHeader_QRCode);
        txtHeader_Filter = findViewById(R.id.txtHeader_Filter);
        txtHeader_Share = findViewById(R.id.txtHeader_Share);
        txtHeader_Add = findViewById(R.id.txtHeader_Add);
        txtHeader_Enter = findViewById(R.id.txtHeader_Enter);
        rlHeader_Message = findViewById(R.id.rlHeader_Message);
        txtHeader_ChangeStore = findViewById(R.id.txtHeader_ChangeStore);
        txtHeader_Reload = findViewById(R.id.txtHeader_Reload);
        txtHeader_Light = findViewById(R.id.txtHeader_Light);
        vHeader_Search = findViewById(R.id.vHeader_Search);
        vHeader_Search_Enter = findViewById(R.id.vHeader_Search_Enter);
        txtHeader_Search_Value = (EditText) findViewById(R.id.txtHeader_Search_Value);

        txtNotDate = findViewById(R.id.txtNotDate);

        anLoadingIn = AnimationUtils.loadAnimation(thisContext, R.anim.fade_in);
        anLoadingOut = AnimationUtils.loadAnimation(thisContext, R.anim.fade_out);
        vLoading = findViewById(R.id.vLoading);
        vLoadingMark = findViewById(R.id.vLoadingMark);

        // A clickable view consumes the touches it receives, so while the mark is visible, taps do
        // not reach the views beneath it.
        vLoadingMark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (boolLoadingToask) {
                    CommonUtils.showToask(v.getContext(), "数据加载中...");
                }
            }
        });

        // Reads this view's styleable attributes; the TypedArray is recycled only after ResetView
        // has finished reading from it.
        TypedArray Parm = context.obtainStyledAttributes(attrs, R.styleable.Module_Header);
        ResetView(Parm);
        Parm.recycle();

        // Only these six views get the shared listener, and each case in the switch below matches
        // one of their ids.
        txtHeader_Back.setOnClickListener(Button_OnClickListener);
        txtHeader_QRCode.setOnClickListener(Button_OnClickListener);
        txtHeader_Share.setOnClickListener(Button_OnClickListener);
        txtHeader_ChangeStore.setOnClickListener(Button_OnClickListener);
        txtHeader_Reload.setOnClickListener(Button_OnClickListener);
        rlHeader_Message.setOnClickListener(Button_OnClickListener);

    }

    private View.OnClickListener Button_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtHeader_Back:
                    // Closes the hosting Activity, not just the header.
                    thisActivity.finish();
                    break;
                case R.id.txtHeader_QRCode:
                    APPUtils.Capture_To(thisActivity);
                    break;
                case R.id.rlHeader_Message:
                    APPUtils.ConversationList_To(thisActivity);
                    break;
                case R.id.txtHeader_Share:
                    Intent thisIntent = new Intent();
                    thisIntent.setClass(thisActivity, Dialog_Share.class);
                    // With CLEAR_TOP, if Dialog_Share is already in the task, the activities above
                    // it are cleared and it is reused rather than stacked again.
                    thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    thisActivity.startActivity(thisIntent);
                    break;
                case R.id.txtHeader_ChangeStore:
                    APPUtils.Dialog_ReplaceStore_To(thisActivity);
                    break;
                case R.id.txtHeader_Reload:
                    APPUtils.Dialog_Prompt_Open(
                            thisActivity,
                            "{fa-warning} 确认退出此登录信息吗？",
                            "此次登录注销后不可恢复，请谨慎操作。",
                            "{fa-check} 确定注销",
                            "{fa-times} 取消返回",
                            1000);
                    break;
            }
        }
    };

    /**
     * Without attributes, only the title is reset to app_name; the visibility of every button
     * stays as it was.
     */
    public void ResetView() {
        ResetView(null);
    }

    /**
     * With a TypedArray, each button is VISIBLE only if its boolean attribute is true, and GONE
     * otherwise, so the attributes fully decide the layout.
     */
    public void ResetView(TypedArray Parm) {

        String strTitle = null;

        if (Parm == null) {
            strTitle = this.getResources().getString(R.string.app_name);
        } else {
            strTitle = Parm.getString(R.styleable.Module_Header_Title);
        }

        // A missing Title attribute yields null, and the text already in the layout is kept.
        if (strTitle != null) {
            txtHeader_Title.setText(strTitle);
        }

        // Without attributes only the title can be reset
        if (Parm == null) {
            return;
        }

        txtHeader_Back.setVisibility(Parm.getBoolean(R.styleable.Module_Header_Back, false) ? View.VISIBLE
                : View.GONE);

        txtHeader_QRCode.setVisibility(Parm.getBoolean(R.styleable.Module_Header_QRCode, false) ? View.VISIBLE
                : View.GONE);

        txtHeader_Filter.setVisibility(Parm.getBoolean(R.styleable.Module_Header_Filter, false) ? View.VISIBLE
                : View.GONE);

        txtHeader_Add.setVisibility(Parm.getBoolean(R.styleable.Module_Header_Add, false) ? View.VISIBLE
                : View.GONE);

        txtHeader_Enter.setVisibility(Parm.getBoolean(R.styleable.Module_Header_Enter, false) ? View.VISIBLE
                : View.GONE);

        txtHeader_Share.setVisibility(Parm.getBoolean(R.styleable.Module_Header_Share, false) ? View.VISIBLE
                : View.GONE);

        txtHeader_ChangeStore
                .setVisibility(Parm.getBoolean(R.styleable.Module_Header_ChangeStore, false) ? View.VISIBLE
                        : View.GONE);

        txtHeader_Reload.setVisibility(Parm.getBoolean(R.styleable.Module_Header_Reload, false) ? View.VISIBLE
                : View.GONE);

        txtHeader_Light.setVisibility(Parm.getBoolean(R.styleable.Module_Header_Light, false) ? View.VISIBLE
                : View.GONE);

        rlHeader_Message
                .setVisibility(Parm.getBoolean(R.styleable.Module_Header_Message, false) ? View.VISIBLE
                        : View.GONE);

        // There is no else branch, so a later call with Search false leaves the search box visible
        // and the title hidden.
        if (Parm.getBoolean(R.styleable.Module_Header_Search, false)) {

            vHeader_Search.setVisibility(View.VISIBLE);
            txtHeader_Title.setVisibility(View.GONE);

            vHeader_Search.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Focusability is turned on right before requestFocus, so the field takes
                    // focus when the search area is tapped.
                    txtHeader_Search_Value.setFocusable(true);
                    txtHeader_Search_Value.setFocusableInTouchMode(true);
                    txtHeader_Search_Value.requestFocus();
                }
            });

            txtHeader_Search_Value.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The enter button appears only while the search field has focus.
                    vHeader_Search_Enter.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Looks up vConversationPoint on each call instead of keeping a field for it.
     */
    public void Conversation_Show() {
        findViewById(R.id.vConversationPoint).setVisibility(View.VISIBLE);
    }

    public void Conversation_Hide() {
        findViewById(R.id.vConversationPoint).setVisibility(View.GONE);
    }

    public void NotDate_Show() {
        txtNotDate.setVisibility(View.VISIBLE);
    }

    public void NotDate_Hide() {
        txtNotDate.setVisibility(View.GONE);
    }

    /**
     * Toggles itemContent, the container looked up here, rather than txtHeader_Title itself.
     */
    public void Title_Show() {
        findViewById(R.id.itemContent).setVisibility(View.VISIBLE);
    }

    public void Title_Hide() {
        findViewById(R.id.itemContent).setVisibility(View.GONE);
    }

    public void Loading_Show() {
        Loading_Show(false);
    }

    /**
     * Fades the overlay in. For example, Loading_Show() passes false, so the mark stays GONE and
     * taps still reach the content; Loading_Show(true) shows the mark and turns on the toast.
     */
    public void Loading_Show(boolean LoadingMark) {

        vLoading.startAnimation(anLoadingIn);
        vLoading.setVisibility(View.VISIBLE);

        boolLoadingToask = LoadingMark;
        vLoadingMark.setVisibility(!LoadingMark ? View.GONE : View.VISIBLE);
    }

    public void Loading_Hide() {
        // The fade-out starts before the overlay is set to GONE. The toast flag is left as it is,
        // but the mark is hidden, so it has no effect until the next Loading_Show resets it.
        vLoading.startAnimation(anLoadingOut);
        vLoading.setVisibility(View.GONE);
        vLoadingMark.setVisibility(View.GONE);
    }
}

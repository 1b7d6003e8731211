/*
 * A bottom navigation bar that inflates its own layout and highlights one of four tabs. Channel
 * swaps the highlight: it resets the previously selected tab to the inactive color and icon, then
 * applies the active color, icon and marker to the new one. The last selected index is stored so
 * that repeated calls with the same index do nothing. The tab views themselves are public; the
 * marker, text and icon views are private and changed only through Channel.
 */
package com.dalveria.biz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Module_Footer extends LinearLayout {

    /**
     * vFooter_QRCode is looked up but has no selected state in Channel.
     */
    public View vFooter_Find,vFooter_Home,vFooter_User,vFooter_Chat,vFooter_QRCode;
    private View vFooter_Find_Current,vFooter_Home_Current,vFooter_User_Current,vFooter_Chat_Current;
    private TextView txtFooter_Find_Text,txtFooter_Home_Text,txtFooter_User_Text,txtFooter_Chat_Text;
    private ImageView imgFooter_User_Icon,imgFooter_Home_Icon,imgFooter_Find_Icon,imgFooter_Chat_Icon;

    /**
     * Starts at -1, which matches no case, so the first Channel call has nothing to reset.
     */
    private int intLastChannelIndex=-1;

    public Module_Footer(Context context) {
        this(context, null);
    }

    public Module_Footer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the inflated layout directly to this LinearLayout, so findViewById below
        // searches its children.
        LayoutInflater.from(context).inflate(R.layout.module_footer,this,true);
        vFooter_Find=findViewById(R.id.vFooter_Find);
        vFooter_Home=findViewById(R.id.vFooter_Home);
        vFooter_User=findViewById(R.id.vFooter_User);
        vFooter_Chat=findViewById(R.id.vFooter_Chat);
        vFooter_QRCode=findViewById(R.id.vFooter_QRCode);

        vFooter_Find_Current=findViewById(R.id.vFooter_Find_Current);
        vFooter_Home_Current=findViewById(R.id.vFooter_Home_Current);
        vFooter_User_Current=findViewById(R.id.vFooter_User_Current);
        vFooter_Chat_Current=findViewById(R.id.vFooter_Chat_Current);

        txtFooter_Find_Text=(TextView)findViewById(R.id.txtFooter_Find_Text);
        txtFooter_Home_Text=(TextView)findViewById(R.id.txtFooter_Home_Text);
        txtFooter_User_Text=(TextView)findViewById(R.id.txtFooter_User_Text);
        txtFooter_Chat_Text=(TextView)findViewById(R.id.txtFooter_Chat_Text);

        imgFooter_Find_Icon=(ImageView)findViewById(R.id.imgFooter_Find_Icon);
        imgFooter_User_Icon=(ImageView)findViewById(R.id.imgFooter_User_Icon);
        imgFooter_Chat_Icon=(ImageView)findViewById(R.id.imgFooter_Chat_Icon);
        imgFooter_Home_Icon=(ImageView)findViewById(R.id.imgFooter_Home_Icon);

        // Highlights tab 0 (home) on construction.
        this.Channel(0);
    }

    /**
     * Indices are 0 home, 1 find, 2 chat and 3 user. Any other value clears the current highlight,
     * selects nothing and is still recorded.
     */
    public void Channel(int ChannelIndex){
        if (this.intLastChannelIndex!=ChannelIndex) {
            // Reverts the old tab first. For example, moving from 3 to 0 hides the user marker and
            // restores its inactive icon before the home tab is lit.
            switch (this.intLastChannelIndex) {
                case 0:
                    vFooter_Home_Current.setVisibility(View.INVISIBLE);
                    txtFooter_Home_Text.setTextColor(Color.parseColor("#a9a9a9"));
                    imgFooter_Home_Icon.setImageResource(R.drawable.icon_menu_home);
                    break;
                case 1:
                    vFooter_Find_Current.setVisibility(View.INVISIBLE);
                    txtFooter_Find_Text.setTextColor(Color.parseColor("#a9a9a9"));
                    imgFooter_Find_Icon.setImageResource(R.drawable.icon_menu_find);
                    break;
                case 2:
                    vFooter_Chat_Current.setVisibility(View.INVISIBLE);
                    txtFooter_Chat_Text.setTextColor(Color.parseColor("#a9a9a9"));
                    imgFooter_Chat_Icon.setImageResource(R.drawable.icon_menu_chat);
                    break;
                case 3:
                    vFooter_User_Current.setVisibility(View.INVISIBLE);
                    txtFooter_User_Text.setTextColor(Color.parseColor("#a9a9a9"));
                    imgFooter_User_Icon.setImageResource(R.drawable.icon_menu_user);
                    break;
            }
            switch (ChannelIndex) {
                case 0:
                    vFooter_Home_Current.setVisibility(View.VISIBLE);
                    txtFooter_Home_Text.setTextColor(Color.parseColor("#e2582e"));
                    imgFooter_Home_Icon.setImageResource(R.drawable.icon_menu_home_c);
                    break;
                case 1:
                    vFooter_Find_Current.setVisibility(View.VISIBLE);
                    txtFooter_Find_Text.setTextColor(Color.parseColor("#e2582e"));
                    imgFooter_Find_Icon.setImageResource(R.drawable.icon_menu_find_c);
                    break;
                case 2:
                    vFooter_Chat_Current.setVisibility(View.VISIBLE);
                    txtFooter_Chat_Text.setTextColor(Color.parseColor("#e2582e"));
                    imgFooter_Chat_Icon.setImageResource(R.drawable.icon_menu_chat_c);
                    break;
                case 3:
                    vFooter_User_Current.setVisibility(View.VISIBLE);
                    txtFooter_User_Text.setTextColor(Color.parseColor("#e2582e"));
                    imgFooter_User_Icon.setImageResource(R.drawable.icon_menu_user_c);
                    break;
            }
            // Recorded only after both switches have run, so the next call knows which tab to
            // revert.
            this.intLastChannelIndex = ChannelIndex;
        }
    }
}

package com.dalveria.biz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.shenglian.utils.module.Module_EditText;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Fragment_Main_Home_ extends Fragment_Main_Home
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public Fragment_Main_Home_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id) {
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.main_home, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        etSearch = ((Module_EditText) hasViews.findViewById(R.id.etSearch));
        imgHomeMember = ((ImageView) hasViews.findViewById(R.id.imgHomeMember));
        txtOrder = ((TextView) hasViews.findViewById(R.id.txtOrder));
        txtPensonFlow = ((TextView) hasViews.findViewById(R.id.txtPensonFlow));
        imgHomeEmployee = ((ImageView) hasViews.findViewById(R.id.imgHomeEmployee));
        txtNavToday = ((TextView) hasViews.findViewById(R.id.txtNavToday));
        mHeader = ((Module_Header) hasViews.findViewById(R.id.mHeader));
        imgHomeMemerCard = ((ImageView) hasViews.findViewById(R.id.imgHomeMemerCard));
        txtSearchEnter = ((TextView) hasViews.findViewById(R.id.txtSearchEnter));
        ptrPullToRefresh = ((PtrFrameLayout) hasViews.findViewById(R.id.ptrPullToRefresh));
        txtNavYesterday = ((TextView) hasViews.findViewById(R.id.txtNavYesterday));
        txtNavHalfMonth = ((TextView) hasViews.findViewById(R.id.txtNavHalfMonth));
        imgHomeSearchBg = ((ImageView) hasViews.findViewById(R.id.imgHomeSearchBg));
        txtNavMonth = ((TextView) hasViews.findViewById(R.id.txtNavMonth));
        txtAmount = ((TextView) hasViews.findViewById(R.id.txtAmount));
        imgHomeAmount = ((ImageView) hasViews.findViewById(R.id.imgHomeAmount));
        imgHomeDue = ((ImageView) hasViews.findViewById(R.id.imgHomeDue));
        imgHomeSubscribe = ((ImageView) hasViews.findViewById(R.id.imgHomeSubscribe));
        imgHomeStock = ((ImageView) hasViews.findViewById(R.id.imgHomeStock));
        imgHomeOrder = ((ImageView) hasViews.findViewById(R.id.imgHomeOrder));
        imgHomeMaintenance = ((ImageView) hasViews.findViewById(R.id.imgHomeMaintenance));
        txtNavWeek = ((TextView) hasViews.findViewById(R.id.txtNavWeek));
        View orderView = hasViews.findViewById(R.id.rlOrder);
        View memberView = hasViews.findViewById(R.id.rlMember);
        if (txtNavToday != null) {
            txtNavToday.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Fragment_Main_Home_.this.changeNav(view);
                }

            }
            );
        }
        if (txtNavYesterday != null) {
            txtNavYesterday.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Fragment_Main_Home_.this.changeNav(view);
                }

            }
            );
        }
        if (txtNavWeek != null) {
            txtNavWeek.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Fragment_Main_Home_.this.changeNav(view);
                }

            }
            );
        }
        if (txtNavHalfMonth != null) {
            txtNavHalfMonth.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Fragment_Main_Home_.this.changeNav(view);
                }

            }
            );
        }
        if (txtNavMonth != null) {
            txtNavMonth.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Fragment_Main_Home_.this.changeNav(view);
                }

            }
            );
        }
        if (orderView != null) {
            orderView .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Fragment_Main_Home_.this.Function(view);
                }

            }
            );
        }
        if (memberView != null) {
            memberView .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Fragment_Main_Home_.this.Function(view);
                }

            }
            );
        }
        if (txtSearchEnter != null) {
            txtSearchEnter.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Fragment_Main_Home_.this.SearchEnter();
                }

            }
            );
        }
        initView();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, Fragment_Main_Home>
    {


        public Fragment_Main_Home build() {
            Fragment_Main_Home_ fragment_ = new Fragment_Main_Home_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

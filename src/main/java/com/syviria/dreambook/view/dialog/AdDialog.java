package com.syviria.dreambook.view.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.BookStoreNewFragment;
import com.syviria.dreambook.model.AdvertisementModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 书城广告弹窗：显示广告的banner图，点图交给书城页按广告类型打开对应内容，点关闭只关掉弹窗。
 */
public class AdDialog extends DialogFragment implements View.OnClickListener {

    private AdvertisementModel model;

    public static AdDialog newInstance(AdvertisementModel model) {
        AdDialog dialog = new AdDialog();
        Bundle args = new Bundle();
        args.putSerializable("ad", model);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = (AdvertisementModel) getArguments().getSerializable("ad");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_ad_layout, container, false);
        ImageView bannerView = (ImageView) view.findViewById(R.id.iv_ad);
        bannerView.setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        if (model != null) {
            Picasso.with(getActivity()).load(model.getBannerUrl()).into(bannerView);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_ad && model != null) {
            BookStoreNewFragment storeFragment = findStoreFragment(getFragmentManager());
            if (storeFragment != null) {
                storeFragment.dispatchAd(model);
            }
        }
        dismissAllowingStateLoss();
    }

    /**
     * The store page that loaded the ad opens it, wherever it sits among the host's fragments.
     */
    private BookStoreNewFragment findStoreFragment(FragmentManager manager) {
        if (manager == null) {
            return null;
        }
        List<Fragment> fragments = manager.getFragments();
        if (fragments == null) {
            return null;
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof BookStoreNewFragment) {
                return (BookStoreNewFragment) fragment;
            }
            if (fragment != null && fragment != this) {
                BookStoreNewFragment found = findStoreFragment(fragment.getChildFragmentManager());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

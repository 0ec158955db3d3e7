package com.jallevo.sarawakclub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu page with no content of its own: it sets the activity's title to its menu label and
 * shows an empty page.
 */
public class FragmentPlainPage extends Fragment {

    private final String title;

    public FragmentPlainPage(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(title);
        return new FrameLayout(inflater.getContext());
    }
}

/*
 * Serves pager pages from fragments and tab titles held in two lists filled by addFragment;
 * getItem, getCount and getPageTitle read both lists by the same position.
 */
package com.norrerex.uisdk.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of fragments; pages appear in the order they are added.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public FragmentAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        // Fragment and title are added together, so both lists keep the same length and line up by
        // index.
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position that was never added throws from the list lookup.
        return mFragmentTitleList.get(position);
    }
}

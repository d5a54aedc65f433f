/*
 * Builds a two-tab pager for the history and stock pages. The page fragments and their titles sit
 * in two parallel arrays, so one index gives both a fragment and its tab label. TabLayout takes
 * its tabs from the adapter's page titles.
 */
package com.zentatix.orange.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentatix.orange.R;
import com.zentatix.orange.fragment.statFrag.SousStat;
import com.zentatix.orange.fragment.statFrag.Stock;

/**
 * The two statistics pages under tabs: the agent's history (SousStat) and the counts (Stock).
 */
public class Statistique extends Fragment {
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_statistique, container, false);
        // New page instances are made each time the view is created. FragmentPagerAdapter calls
        // getItem only when the child manager holds no fragment for that position, so after a
        // re-creation the earlier instances may be used instead.
        final Fragment[] pages = {new SousStat(), new Stock()};
        final String[] titles = {"Historique", "Stock"};
        ViewPager viewPager = view.findViewById(R.id.pager_stat);
        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) view.findViewById(R.id.tabs_stat)).setupWithViewPager(viewPager);
        // Consumes taps on blank parts of the page so they do not reach views stacked beneath it.
        view.setClickable(true);
        return view;
    }
}

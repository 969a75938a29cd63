/*
 * Hosts the leaderboard as three swipeable tabs. A state pager adapter on the child fragment
 * manager supplies the pages, and the tab strip is bound to the view pager. Each page is a
 * LeaderboardFragment for one period, with its title taken from string resources. Positions 0, 1
 * and 2 mean week, month and half year in both getItem and getPageTitle, and getCount fixes the
 * number of pages at three.
 */
package ru.brilalin.audit.fragments.leaderboard;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.fragments.BaseFragment;

/**
 * Экран лидерборда. Использует табы.
 */
public class LeaderboardTabsFragment extends BaseFragment {
    
    private SmartTabLayout tabLayout;
    
    private ViewPager viewPager;
    
    private LeaderboardPagerAdapter pagerAdapter;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_leaderboard_tabs, container, false);
        tabLayout = (SmartTabLayout) fragmentView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) fragmentView.findViewById(ru.brilalin.R.id.view_pager);
        return fragmentView;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the child fragment manager, so the page fragments are nested in this fragment and
        // follow its lifecycle.
        pagerAdapter = new LeaderboardPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Bound after the adapter is set, so the tab strip can read the page count and titles from
        // it.
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getString(R.string.side_menu_item_leaderboard);
    }

    /**
     * A state pager adapter may destroy off-screen pages and restore them later from their saved
     * state. Each LeaderboardFragment keeps its period and data through that bundle.
     */
    private static class LeaderboardPagerAdapter extends FragmentStatePagerAdapter {
        
        public LeaderboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            // These period strings go unchanged into the leaderboard request, so they must match
            // what the data manager expects.
            switch (position) {
                case 0:
                    return LeaderboardFragment.newInstance("week");
                case 1:
                    return LeaderboardFragment.newInstance("month");
                case 2:
                    return LeaderboardFragment.newInstance("halfYear");
            }
            // Not reached while getCount returns 3, because the pager only asks for positions 0 to
            // 2.
            return null;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            Resources resources = AuditApplication.Companion.getInstance().getResources();
            switch (position) {
                case 0:
                    return resources.getString(R.string.leaderboard_period_week);
                
                case 1:
                    return resources.getString(R.string.leaderboard_period_month);
                
                case 2:
                    return resources.getString(R.string.leaderboard_period_half_year);
            }
            return null;
        }
        
        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem and getPageTitle.
            return 3;
        }
    }
    
}

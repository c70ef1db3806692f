package com.lanrolor.voxcomobile.fragments.message;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrolor.voxcomobile.R;

/**
 * Messages screen: tabs for received (page 0) and sent (page 1) messages, each a MessagesFragment.
 */
public class MessagePagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_pager, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Child manager, so the pages go away with this fragment.
        viewPager.setAdapter(new MessagePageAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Ends the multi-select mode of the page left behind; the page now shown has
                // none, so both pages are simply asked.
                for (Fragment fragment : getChildFragmentManager().getFragments()) {
                    // getFragments may hold other fragments or null entries; instanceof skips
                    // both.
                    if (fragment instanceof MessagesFragment)
                        ((MessagesFragment) fragment).destroyMultiChoiceMode();
                }
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The tabs take their titles from getPageTitle and follow the pager's current page.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * Each page gets its MessagesPage under the "type" key.
     */
    private class MessagePageAdapter extends FragmentStatePagerAdapter {

        public MessagePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position but 0 gives SENT; getCount keeps positions at 0 and 1.
            Bundle args = new Bundle();
            args.putSerializable("type", position == 0
                    ? MessagesFragment.MessagesPage.RECEIVED
                    : MessagesFragment.MessagesPage.SENT);
            MessagesFragment fragment = new MessagesFragment();
            // Passed as arguments, not through a constructor, so the page type survives when the
            // system recreates the fragment.
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.messages_tab_received : R.string.messages_tab_sent);
        }

        @Override
        public int getCount() {
            // Two pages, received and sent. getItem and getPageTitle map any other position to
            // sent.
            return 2;
        }
    }
}

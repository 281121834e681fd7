/*
 * Feeds a ViewPager from a plain list of fragments, one page per entry in list order.
 */
package eu.quarivik.invisiblecity.view.map.infowindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class InfoWindowPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public InfoWindowPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Only swaps the list reference without notifying the pager, so callers set the adapter on the
     * pager again to show the new pages.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

}

package eu.quarivik.invisiblecity.view.map.infowindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.m;

import java.util.List;

/**
 * Serves pages straight from the list it holds. Count and items come from that list on every call.
 */
public class InfoWindowPagerAdapter extends m {

    private List<Fragment> fragments;

    public InfoWindowPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int a() {
        return fragments.size();
    }

    @Override
    public Fragment c(int position) {
        return fragments.get(position);
    }

    /**
     * Swaps the list reference without copying it. The pager has to be given the adapter again to
     * reread it.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

}

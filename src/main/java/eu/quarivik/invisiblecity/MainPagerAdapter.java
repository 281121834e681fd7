/*
 * Backs the main two-tab pager with one event list fragment and one map fragment, keeping each in
 * a field so filter and location changes can be pushed to them. getItem builds a fragment only
 * when its field is empty. instantiateItem overwrites the fields with whatever fragment the
 * manager actually attaches, which can be a restored one rather than one from getItem. setFilter
 * forwards a scope change to both fragments, and release drops the references.
 */
package eu.quarivik.invisiblecity;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.eventlist.EventListFragment;
import eu.quarivik.invisiblecity.view.map.MapTabFragment;

/**
 * Position 0 is the event list and position 1 is the map tab. count should not exceed 2, since getItem
 * returns null past 1.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private EventListFragment listFragment;
    private MapTabFragment mapFragment;
    private CharSequence titles[];
    private int count;

    public MainPagerAdapter(FragmentManager fm, CharSequence titles[], int count) {
        super(fm);
        this.titles = titles;
        this.count = count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                if (listFragment == null)
                    listFragment = new EventListFragment();
                return listFragment;
            case 1:
                if (mapFragment == null)
                    mapFragment = new MapTabFragment();
                return mapFragment;
        }
        return null;
    }

    public void release() {
        this.listFragment = null;
        this.mapFragment = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // On recreation the FragmentManager reattaches its saved fragments here without calling
        // getItem, so the fields are refreshed from the result to keep setFilter and setMapEnabled
        // aimed at the fragments on screen.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof EventListFragment) {
            listFragment = (EventListFragment) fragment;
        }
        if (fragment instanceof MapTabFragment) {
            mapFragment = (MapTabFragment) fragment;
        }
        return fragment;
    }

    public void setFilter(ListScope listScope, boolean forceRefresh) {
        // Creating any missing fragment here gives both calls below a target even before the pager
        // has instantiated a page.
        if (listFragment == null) {
            listFragment = new EventListFragment();
        }
        if (mapFragment == null) {
            mapFragment = new MapTabFragment();
        }
        listFragment.onFilterChanged(listScope, forceRefresh);
        mapFragment.onModeChanged(listScope, forceRefresh);
    }

    /**
     * mapFragment must be non-null: call this after getItem(1), instantiateItem or setFilter, and not
     * after release without one of those.
     */
    public void setMapEnabled(boolean enabled) {
        this.mapFragment.setMyLocationEnabled(enabled);
    }

}

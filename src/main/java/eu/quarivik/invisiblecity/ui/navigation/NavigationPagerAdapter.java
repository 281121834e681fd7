/*
 * Supplies the navigation pager's pages, an about page at position 0 and the venue list at
 * position 1, keeping one instance of each so setFilter can reach them. getCount returns the
 * pageCount given by the caller and titles are read by position, so titles needs at least
 * pageCount entries. Positions other than 0 and 1 get no fragment.
 */
package eu.quarivik.invisiblecity.ui.navigation;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.navigation.venues.NavigationVenuesFragment;
import eu.quarivik.invisiblecity.view.navigationview.navigationview.about.AboutFragment;

public class NavigationPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by page position; getPageTitle throws for positions past its end.
     */
    private CharSequence[] titles;
    private int pageCount;

    private NavigationVenuesFragment listFragment;
    private AboutFragment aboutFragment;

    public NavigationPagerAdapter(FragmentManager fm, CharSequence titles[], int pageCount) {
        super(fm);
        this.titles = titles;
        this.pageCount = pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return pageCount;
    }


    /**
     * Creates each page once and returns the cached instance afterwards; any position other than 0
     * and 1 yields null.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                }
                return aboutFragment;
            case 1:
                if (listFragment == null) {
                    listFragment = new NavigationVenuesFragment();
                }
                return listFragment;
            default:
                return null;
        }
    }

    // Drops the cached pages and empties the adapter.
    public void release() {
        aboutFragment = null;
        listFragment = null;
        // With a count of 0, notifyDataSetChanged leaves the pager with no pages.
        pageCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Re-point the cached references at the instance super returns for the page, so setFilter(ListScope,
     * boolean) updates the fragment actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof NavigationVenuesFragment) {
            this.listFragment = (NavigationVenuesFragment) fragment;
        }
        if (fragment instanceof AboutFragment) {
            this.aboutFragment = (AboutFragment) fragment;
        }
        return fragment;
    }

    /**
     * Creates missing fragments first, so the scope is applied even before either page has been
     * built. getItem(int) then returns these same instances.
     */
    public void setFilter(ListScope scope, boolean forced) {
        if (aboutFragment == null) {
            aboutFragment = new AboutFragment();
        }

        if (listFragment == null) {
            listFragment = new NavigationVenuesFragment();
        }

        // The about page takes the scope through setFilter and the list through onCityChanged;
        // forced is passed unchanged to both.
        aboutFragment.setFilter(scope, forced);
        listFragment.onCityChanged(scope, forced);
    }
}

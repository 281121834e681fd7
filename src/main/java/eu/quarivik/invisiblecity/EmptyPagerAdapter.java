/*
 * Supplies a ViewPager with count placeholder pages, each a fresh inflation of the empty layout,
 * titled from the titles array. instantiateItem adds the inflated view to the container and
 * returns that same view as the page key, so isViewFromObject compares by identity and destroyItem
 * casts the key back to a View.
 */
package eu.quarivik.invisiblecity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class EmptyPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * This must hold at least count entries, because getPageTitle(position) indexes it directly.
     */
    private CharSequence titles[];
    private int count;

    public EmptyPagerAdapter(Context context, CharSequence titles[], int count) {
        this.context = context;
        this.titles = titles;
        this.count = count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public void release() {
        this.context = null;
        this.count = 0;
        // With the count now 0 the pager drops every page, so instantiateItem, which reads
        // context, is no longer reached after release.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup rootView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.viewholder_empty, container, false);
        container.addView(rootView);
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Turns the auto-hide scroll listener's requests into BaseActivity calls: a negative offset hides
 * the toolbar and any other offset shows it.
 */
package eu.quarivik.invisiblecity.eventlist;

import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.R;

class ToolbarAutoHideListener extends EventListFragment.AutoHideScrollListener {
    final EventListFragment owner;

    ToolbarAutoHideListener(EventListFragment owner, EventListFragment fragment) {
        // The qualified super call supplies the enclosing EventListFragment that the inner
        // AutoHideScrollListener needs.
        owner.super(fragment);
        this.owner = owner;
    }

    @Override
    public void slideToolbar(int offset, int container) {
        if (owner.fragment.getActivity().findViewById(R.id.toolbar) != null) {
            switch (container) {
                case 1:
                    if (offset < 0)
                        ((BaseActivity)owner.fragment.getActivity()).hideToolbar();
                    else
                        ((BaseActivity)owner.fragment.getActivity()).showToolbar();
                    break;
                default:
                    return;
            }
        }
    }
}

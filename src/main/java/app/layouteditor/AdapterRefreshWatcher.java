/*
 * Text watcher whose only work happens in onTextChanged: each change re-runs notifier's filter,
 * then rebinds, redraws and repositions owner's device list, while the before and after callbacks
 * do nothing.
 */
package app.layouteditor;

import android.text.Editable;
import android.text.TextWatcher;

public final class AdapterRefreshWatcher implements TextWatcher {

    public final PcListFragment owner;
    public final PcListFragment notifier;

    public AdapterRefreshWatcher(PcListFragment owner, PcListFragment notifier) {
        this.owner = owner;
        this.notifier = notifier;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Refresh the filtered device list for the new query, swap the list adapter and selection.
        this.notifier.applyFilter(true);
        owner.pcListView.setAdapter(owner.adapter);
        owner.pcListView.invalidateViews();
        // Restores filteredScrollPos while a filtered list exists, else the unfiltered
        // listScrollPos.
        owner.pcListView.setSelection(owner.filteredDevices != null
                ? PcListFragment.filteredScrollPos : PcListFragment.listScrollPos);
    }
}

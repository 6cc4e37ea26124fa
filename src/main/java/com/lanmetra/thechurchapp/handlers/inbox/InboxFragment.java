package com.lanmetra.thechurchapp.handlers.inbox;

import android.view.View;
import android.widget.Button;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DeviceUtils;

import com.lanmetra.util.glide.GlideApp;

/**
 * Fragment for the inbox table view.
 */
public class InboxFragment extends TableFragment {
    // --------------------------------------------------------
    // Private Variables
    // --------------------------------------------------------
    private InboxAdapter adapter = null;
    private InboxHandler inboxHandler = null;

    // --------------------------------------------------------
    // Constructors
    // --------------------------------------------------------
    public InboxFragment() { }

    public InboxFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        inboxHandler = (InboxHandler)navigationHandler;
    }

    // --------------------------------------------------------
    // Methods
    // --------------------------------------------------------
	@Override
	protected int getErrorLayoutResourceId(ActionHandler.FailureReason finalFailureReason) {
		switch (finalFailureReason) {
			case EMPTY:
				return R.layout.inbox_error_empty;
			case DISABLED:
				return R.layout.inbox_error_disabled;
			default:
				return super.getErrorLayoutResourceId(finalFailureReason);
		}
	}

    @Override
    public int getLayoutResourceId() {
        return R.layout.inbox;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.inbox_row;
    }

    @Override
    public void initializeContent() {
        // Load the saved read time before the rows are bound
        if (inboxHandler != null) {
            InboxHandler.loadSavedReadTime();
        }

        // Defer to parent
        super.initializeContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

	public void refreshList() {
		adapter.setHeader(inboxHandler.header);
        adapter.setItems(inboxHandler.tableRows);
	}

    @Override
    protected void setupTableRowAdapter() {
        // Nothing to show without rows
        if (inboxHandler.tableRows == null) {
            return;
        }

        // For tablets, don't reuse adapters
        if (DeviceUtils.isTablet(getActivity())) {
            adapter = null;
        }

        if (adapter != null) {
            adapter.setHeader(inboxHandler.header);
            adapter.setItems(inboxHandler.tableRows);
        } else {
            adapter = new InboxAdapter<>(getActivity(), this, GlideApp.with(this), getRowLayoutResourceId(), inboxHandler);
        }

        setRecyclerViewAdapter(adapter);
    }

	@Override
	protected boolean shouldLoadDataOnResume() {
		boolean shouldLoad = super.shouldLoadDataOnResume();

		if (!shouldLoad && inboxHandler != null) {
			if (inboxHandler.inboxEnabled != SettingsHandler.notificationsEnabled(null)) {
				shouldLoad = true;
			}
		}

		return shouldLoad;
	}

	@Override
	protected boolean updateErrorView(ActionHandler.FailureReason finalFailureReason) {
		boolean updated = super.updateErrorView(finalFailureReason);
		if (!updated) {
			return false;
		}

		if (finalFailureReason == ActionHandler.FailureReason.DISABLED) {
			// Update the button
			Button editSettingsButton = (Button)errorView.findViewById(R.id.edit_settings_button);
			editSettingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationHandler settingsHandler = NavigationHandler.CreateHandler("settings", inboxHandler.settingsUrl);
					settingsHandler.navigate(getActivity());
				}
			});

			// Hide the button if we don't have a URL for it
			if (inboxHandler == null || inboxHandler.settingsUrl == null) {
				editSettingsButton.setVisibility(View.GONE);
			}
		}

		return true;
	}
}

/*
 * Requires the hosting activity to implement BaseOrderSearchFragmentListener and holds that
 * listener only between attach and detach. Subclasses react to search text through
 * onSearchQueryChanged.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.app.Activity;

import ru.brilalin.audit.fragments.BaseFragment;

public abstract class BaseOrderSearchFragment extends BaseFragment {
	protected BaseOrderSearchFragmentListener searchListener;

	/**
	 * Lifecycle
	 */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			searchListener = (BaseOrderSearchFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity and interface names, so a host that does not implement
			// the interface is reported when the fragment attaches.
			throw new ClassCastException(activity.toString() + " must implement " + BaseOrderSearchFragmentListener.class.getName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		searchListener = null;
	}

	/**
	 * Callback when user changes text in search field
	 * @param text to search by
	 */
	protected abstract void onSearchQueryChanged(String text);

	/**
	 * Accepts callbacks
	 */
	public interface BaseOrderSearchFragmentListener {
		void onSearchStarted();
		void onSearchStopped();
	}
}

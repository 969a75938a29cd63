/*
 * Hosts the product picker as three swipeable pages with a tab strip: two search pages and a
 * category hierarchy page. Back presses and search text go first to the fragment of the visible
 * page, which is found through the pager adapter. A scanned barcode is written into the product
 * name field inherited from the search base class.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.product.BaseProductSearchFragment;

public class OrderProductPickerFragment extends BaseProductSearchFragment {
	public static OrderProductPickerFragment newInstance() {
		return new OrderProductPickerFragment();
	}

	private SmartTabLayout tabLayout;
	private ViewPager pager;
	private PagerAdapter pagerAdapter;

	/**
	 * Lifecycle
	 */

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_order_product_picker, container, false);

		// Init views
		tabLayout = (SmartTabLayout) rootView.findViewById(R.id.tab_layout);
		pager = (ViewPager) rootView.findViewById(R.id.goods_pager);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Init pager
		pagerAdapter = new GoodsPagerAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		// With three pages, a limit of 3 keeps every page fragment alive, so switching tabs does
		// not recreate them.
		pager.setOffscreenPageLimit(3);

		// Bind pager and indicator
		tabLayout.setViewPager(pager);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the search progress indicator when the fragment is paused.
		hideSearchProgressBar();
	}

	@Override
	public boolean handleBackButtonPress() {
		// If current tab doesn't handle it - pass it to parent
		BaseFragment fragment = getCurrentPagerFragment();
		// The visible page gets the press first; if there is no page fragment or it declines, the
		// base class handling decides.
		boolean result = fragment != null && fragment.handleBackButtonPress();

		return result || super.handleBackButtonPress();
	}

	@Override
	protected void onSearchQueryChanged(String text) {
		BaseFragment fragment = getCurrentPagerFragment();
		// Pages that are not a BaseOrderSearchFragment do not receive the query.
		if (fragment != null && fragment instanceof BaseOrderSearchFragment) {
			((BaseOrderSearchFragment) fragment).onSearchQueryChanged(text);
		}
	}

	@Override
	protected void onBarcodeScanned(@NonNull String barcode) {
		etProductName.setText(barcode);
	}

	/**
	 * Utils
	 */

	private BaseFragment getCurrentPagerFragment() {
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		// For a position the fragment manager already holds, instantiateItem returns that existing
		// fragment instead of a new one. The cast requires every page fragment to extend
		// BaseFragment.
		return (BaseFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
	}

	@Override
	public String fragmentTitle() {
		return null;
	}

	/**
	 * Adapters
	 */

	private class GoodsPagerAdapter extends FragmentStatePagerAdapter {

		public GoodsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				// Positions 0 and 1 both create an OrderProductSearchFragment, and here only their
				// titles differ.
				case 0: return OrderProductSearchFragment.newInstance();
				case 1: return OrderProductSearchFragment.newInstance();
				case 2: return OrderProductsHierarchiesFragment.newInstance();
			}

			// Reached only for positions outside 0 to 2, which getCount excludes.
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from the application's resources, so they resolve without the fragment's
			// own context.
			Resources resources = AuditApplication.Companion.getInstance().getResources();

			switch (position) {
				case 0: return resources.getString(R.string.goods_pager_tab_all);
				case 1: return resources.getString(R.string.goods_pager_tab_recent);
				case 2: return resources.getString(R.string.goods_pager_tab_categories);
			}

			return null;
		}

		@Override
		public int getCount() {
			// Must match the cases handled in getItem and getPageTitle.
			return 3;
		}
	}
}

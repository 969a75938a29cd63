/*
 * Adds product picking to the order search fragment base. The hosting activity must implement
 * CategoryProductPickerFragmentListener, and onProductPicked forwards each chosen product to it.
 * Subclasses keep their current product list in products through setProducts.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.brilalin.audit.models.product.CategoryProduct;

public abstract class BaseOrderProductPickerFragment extends BaseOrderSearchFragment {
	protected CategoryProductPickerFragmentListener listener;
	protected List<CategoryProduct> products;

	/**
	 * Lifecycle
	 */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (CategoryProductPickerFragmentListener) activity;
		} catch (ClassCastException e) {
			// Fails at attach time with a message naming the required interface, rather than on
			// the first pick.
			throw new ClassCastException(activity.toString() + " must implement " + CategoryProductPickerFragmentListener.class.getName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Methods
	 */

	protected void setProducts(@Nullable List<CategoryProduct> products) {
		this.products = products;
	}

	protected void onProductPicked(@NonNull CategoryProduct product) {
		// After onDetach the listener is null, so picks made then are dropped.
		if (listener != null) {
			listener.onProductSelected(product);
		}
	}

	/**
	 * Utils
	 */

	public interface CategoryProductPickerFragmentListener {
		void onProductSelected(@NonNull CategoryProduct product);
	}
}

/*
 * Hosts a nested navigation of product hierarchy screens in a child fragment manager, with a row
 * of breadcrumb views that mirrors the child back stack. showChildContentFragment replaces the
 * content, pushes a back-stack entry and appends a crumb tagged with that entry's id. Tapping a
 * crumb removes it and every crumb after it and pops the back stack up to and including that id,
 * while the back button pops one entry and removes the last crumb. The back-stack listener hides
 * the crumb bar whenever the stack is empty, and the first screen is CustomersHierarchiesFragment,
 * added only on a fresh start.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.brilalin.audit.R;
import ru.brilalin.audit.fragments.BaseFragment;

public class OrderProductsHierarchiesFragment extends BaseFragment {
    /**
     * Holds one crumb view per child back-stack entry, in the same order, so crumb index i
     * corresponds to back-stack entry i.
     */
    private LinearLayout llCrumbsHolder;
    /**
     * Whole breadcrumb bar, shown or hidden as a unit.
     */
    private View crumbsContainer;

    private View.OnClickListener onCrumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The parent is llCrumbsHolder, since crumbs are only ever added there. Example: with
            // crumbs A, B, C, tapping B removes C and then B, and popping B's entry inclusively
            // brings back the screen that was showing before B was pushed, leaving crumb A
            // matching the single remaining entry.
            ViewGroup viewGroup = (ViewGroup) v.getParent();
            int index = viewGroup.indexOfChild(v);

            //удаление "хлебных крошек"
            for (int i = viewGroup.getChildCount() - 1; i >= index; i--) {
                llCrumbsHolder.removeViewAt(i);
            }

            //возврат фрагмента
            Integer backStackId = (Integer) v.getTag();
            // The tag is the back-stack id set in addBreadcrumbWithTitle; without it only the
            // crumb views are removed.
            if (backStackId != null) {
                getChildFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    };
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Runs after every child back-stack change, so the bar disappears when the user
            // returns to the root screen.
            crumbsContainer.setVisibility(getChildFragmentManager().getBackStackEntryCount() == 0 ? View.GONE : View.VISIBLE);
        }
    };

    public static OrderProductsHierarchiesFragment newInstance() {
        return new OrderProductsHierarchiesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_products_hierarchies, container, false);
        crumbsContainer = view.findViewById(R.id.breadcrumbs_container);
        llCrumbsHolder = (LinearLayout) view.findViewById(R.id.crumbs_holder);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getChildFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
        // On restore the child fragment manager brings back its own fragments, so adding the root
        // again here would stack a duplicate.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, CustomersHierarchiesFragment.newInstance())
                    .commit();
        }
        // The crumb views are new with each view, so they are rebuilt from any entries already
        // on the back stack.
        FragmentManager childFragmentManager = getChildFragmentManager();
        for (int i = 0; i < childFragmentManager.getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = childFragmentManager.getBackStackEntryAt(i);
            CharSequence title = entry.getBreadCrumbTitle();
            // A missing title is passed on as null, giving an empty crumb label; the entry id lets
            // a later tap pop back to this entry.
            addBreadcrumbWithTitle(title == null ? null : title.toString(), entry.getId());
        }
        // Called directly once because no back-stack change may follow, and the initial visibility
        // must still match the restored stack.
        onBackStackChangedListener.onBackStackChanged();
    }

    @Override
    public boolean handleBackButtonPress() {
        // Consumes the press while there is a child entry to pop, removing the matching last
        // crumb; only with an empty stack does the base class handle it.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            popChildContentFragment();
            //удаление "хлебной крошки"
            int crumbsCount = llCrumbsHolder.getChildCount();
            if (crumbsCount > 0) {
                llCrumbsHolder.removeViewAt(crumbsCount - 1);
            }
            return true;
        } else {
            return super.handleBackButtonPress();
        }
    }

    public void showChildContentFragment(@NonNull Fragment fragment, String crumbTitle) {
        // With addToBackStack set, commit returns the identifier of the new back-stack entry,
        // which the crumb stores so that a tap can pop back to exactly this entry.
        int backStackEntryId = getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, fragment)
                .setBreadCrumbTitle(crumbTitle)
                .addToBackStack(null)
                .commit();
        addBreadcrumbWithTitle(crumbTitle, backStackEntryId);
    }

    private void popChildContentFragment() {
        getChildFragmentManager().popBackStack();
    }

    private void addBreadcrumbWithTitle(String crumbTitle, int backStackEntryId) {
        LayoutInflater layoutInflater = getLayoutInflater(new Bundle());
        // Inflated against llCrumbsHolder without attaching, so the holder's layout params apply
        // before addView appends it at the end.
        final View crumbView = layoutInflater.inflate(R.layout.crumb, llCrumbsHolder, false);
        ((TextView) crumbView.findViewById(R.id.crumb_name)).setText(crumbTitle);
        crumbView.setTag(backStackEntryId);
        crumbView.setOnClickListener(onCrumbClickListener);
        llCrumbsHolder.addView(crumbView);
    }

    @Override
    public String fragmentTitle() {
        return null;
    }
}

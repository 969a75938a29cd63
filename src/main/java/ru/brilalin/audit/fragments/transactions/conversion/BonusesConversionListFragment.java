/*
 * Shows a list of bonus conversion rates and lets the user convert bonuses at a chosen rate, into
 * money or into rating depending on the conversion type. Rates arrive through setRates, which may
 * run before or after the adapter exists, since the adapter is built from the stored list in
 * onActivityCreated. Each row's convert button carries its rate key as a view tag. A click shows
 * progress and sends a request through the data manager. The static callback then hides progress
 * and, when the parent is the pager fragment, passes it the returned rates and notifies the host
 * activity.
 */
package ru.brilalin.audit.fragments.transactions.conversion;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seppius.i18n.plurals.PluralResources;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.models.BonusRates;
import ru.gk.commoncomponents.adapter.ListAdapter;

@Deprecated
public class BonusesConversionListFragment extends BaseFragment {
  public static final int TYPE_MONEY = 0;
  public static final int TYPE_RATING = 1;
  private static final String KEY_CONVERSION_TYPE = "KEY_CONVERSION_TYPE";
  private BonusesConversionListFragmentListener listener;
  private View contentFrame;
  private ListView listView;
  private View listEmptyView;
  private RatesAdapter adapter;

  //Model
  private List<BonusRates.Rate> rates;
  /**
   * Written to the saved state in onSaveInstanceState and read back in onCreate, so a value set
   * through setConversionType survives recreation.
   */
  private int conversionType = TYPE_MONEY;

  /**
   * Reads the rate key that getView put on the button; a button without a key does nothing.
   */
  private View.OnClickListener btnConvertClickListener = view -> {
    String rateKey = (String) view.getTag();
    if (rateKey != null) {
      convertBonuses(rateKey);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // Falls back to TYPE_MONEY when the bundle lacks the key.
      conversionType = savedInstanceState.getInt(KEY_CONVERSION_TYPE, TYPE_MONEY);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_bonus_conversion_list, container, false);
    contentFrame = rootView.findViewById(ru.brilalin.R.id.content_frame);
    listView = (ListView) rootView.findViewById(android.R.id.list);
    listEmptyView = rootView.findViewById(android.R.id.empty);
    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listView.setEmptyView(listEmptyView);
    // Whatever list setRates stored before this point is what the adapter first shows; later calls
    // update the adapter directly.
    adapter = new RatesAdapter(getActivity(), rates);
    listView.setAdapter(adapter);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement the listener; otherwise the cast fails and is rethrown
      // with a message naming the required interface.
      listener = (BonusesConversionListFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement " + BonusesConversionListFragmentListener.class.getName());
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so a conversion result that arrives after detach finds no listener and skips the
    // notification.
    listener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_CONVERSION_TYPE, conversionType);
  }

  @Override
  public void showProgressBar() {
    super.showProgressBar();
    // Null checks cover calls made before onCreateView has found the content frame.
    if (contentFrame != null) {
      contentFrame.setVisibility(View.GONE);
    }
  }

  @Override
  public void hideProgressBar() {
    super.hideProgressBar();
    if (contentFrame != null) {
      contentFrame.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before the adapter exists, only the field is set, and onActivityCreated picks it up.
   */
  public void setRates(List<BonusRates.Rate> rates) {
    this.rates = rates;
    if (adapter != null) {
      adapter.setItems(rates);
      adapter.notifyDataSetChanged();
    }
  }

  public void setConversionType(int conversionType) {
    this.conversionType = conversionType;
  }

  private void convertBonuses(String rateKey) {
    showProgressBar();
    ConvertBonusesCallback callback = new ConvertBonusesCallback(this);
    // Any value other than TYPE_MONEY, including unknown ones, is sent as a rating conversion.
    if (conversionType == TYPE_MONEY) {
      getDataManager().convertBonusesToMoney(rateKey, callback);
    } else {
      getDataManager().convertBonusesToRating(rateKey, callback);
    }
  }

  /**
   * Reaches the fragment only through the referent held by FragmentRequestCallback.
   */
  private static class ConvertBonusesCallback extends FragmentRequestCallback<BonusRates, BonusesConversionListFragment> {

    ConvertBonusesCallback(BonusesConversionListFragment referent) {
      super(referent);
    }

    @Override
    public void done(BonusRates bonusRates, Exception e) {
      // Progress is hidden on both success and failure, before the result is inspected.
      getReferent().hideProgressBar();
      if (e == null) {
        BonusesConversionListFragment fragment = getReferent();
        // The returned rates and the listener call both depend on the parent being the pager
        // fragment; under any other parent a successful conversion updates nothing.
        if (fragment.getParentFragment() != null
            && fragment.getParentFragment() instanceof BonusesConversionPagerFragment) {
          ((BonusesConversionPagerFragment) fragment.getParentFragment()).setBonusRates(bonusRates);
          if (fragment.listener != null) {
            fragment.listener.onBonusesConverted();
          }
        }
      } else {
        // A failed request only shows the exception's localized message; the list stays as it was.
        getReferent().showInfoMessage(e.getLocalizedMessage());
      }
    }
  }

  @Override
  public String fragmentTitle() {
    return null;
  }

  /**
   * Caches one row's views in the row's tag so recycled rows skip the lookups.
   */
  private static class ViewHolder {
    TextView bonusesAmountTextView;
    TextView rateTextView;
    View btnConvert;
  }

  private class RatesAdapter extends ListAdapter<BonusRates.Rate> {
    RatesAdapter(Context context, List<BonusRates.Rate> items) {
      super(context, items);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      if (convertView == null) {
        // Views are inflated and looked up only for a new row; a recycled row reuses its stored
        // holder.
        convertView = layoutInflater.inflate(R.layout.list_item_bonus_conversion, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.bonusesAmountTextView = (TextView) convertView.findViewById(ru.brilalin.R.id.bonuses_text);
        holder.rateTextView = (TextView) convertView.findViewById(R.id.rate_text);
        holder.btnConvert = convertView.findViewById(R.id.btn_convert);
        convertView.setTag(holder);
      }

      ViewHolder holder = (ViewHolder) convertView.getTag();
      BonusRates.Rate rate = items.get(i);

      // If PluralResources cannot be built, the platform plural rules are used for both text views.
      PluralResources pluralResources = null;
      try {
        // Built again on every getView call; the quantity also fills the format, so an amount of 5
        // picks the plural form for 5 and prints 5.
        pluralResources = new PluralResources(AuditApplication.Companion.getInstance().getResources());
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      if (pluralResources != null) {
        if (conversionType == TYPE_MONEY) {
          holder.rateTextView.setText(pluralResources.getQuantityString(R.plurals.bonus_conversion_money_amount_format, rate.getAmount(), rate.getAmount()));
        } else if (conversionType == TYPE_RATING) {
          // Rating text uses a plain format string with no plural form, the same in both branches.
          holder.rateTextView.setText(String.format(getString(R.string.bonus_conversion_rating_amount_format), rate.getAmount()));
        }
        holder.bonusesAmountTextView.setText(pluralResources.getQuantityString(R.plurals.bonus_conversion_bonuses_amount_format, rate.getBonuses(), rate.getBonuses()));
      } else {
        if (conversionType == TYPE_MONEY) {
          holder.rateTextView.setText(getResources().getQuantityString(R.plurals.bonus_conversion_money_amount_format, rate.getAmount(), rate.getAmount()));
        } else if (conversionType == TYPE_RATING) {
          holder.rateTextView.setText(String.format(getString(R.string.bonus_conversion_rating_amount_format), rate.getAmount()));
        }
        holder.bonusesAmountTextView.setText(getResources().getQuantityString(R.plurals.bonus_conversion_bonuses_amount_format, rate.getBonuses(), rate.getBonuses()));
      }
      // The key and listener are set on every bind because a recycled button may still carry an
      // earlier row's key.
      holder.btnConvert.setTag(rate.getKey());
      holder.btnConvert.setOnClickListener(btnConvertClickListener);
      return convertView;
    }
  }

  /**
   * Implemented by the host activity, as enforced in onAttach, and called after a successful
   * conversion.
   */
  public interface BonusesConversionListFragmentListener {
    void onBonusesConverted();
  }
}

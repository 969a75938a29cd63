package ru.brilalin.audit.fragments.mission;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

/**
 * Represents a screen which shows set of questions for a particular {@link ru.brilalin.audit.models.mission.Product} and also
 * all of the possible interactions with these questions
 */
public class ProductQuestionnaireFragment extends TaskQuestionnaireFragment {

    private static final String KEY_PRODUCT_IDENTIFIER = "KEY_PRODUCT_IDENTIFIER";

    private long productIdentifier;

    /**
     * Default public fabric method for the {@link ProductQuestionnaireFragment} creation
     *
     * @param missionIdentifier   global mission identifier
     * @param taskIdentifier      global task identifier
     * @param productIdentifier   global product identifier
     * @param currentMissionState mission status to deal with sent / editing rights
     * @return new instance of {@link ProductQuestionnaireFragment}
     */
    public static ProductQuestionnaireFragment newInstance(@NonNull String missionIdentifier, String taskIdentifier, long productIdentifier, int currentMissionState) {
        // The identifiers are set before the fragment is attached. After recreation each class
        // restores its own identifier from the saved state.
        ProductQuestionnaireFragment fragment = new ProductQuestionnaireFragment();
        fragment.setMissionIdentifier(missionIdentifier);
        fragment.setTaskIdentifier(taskIdentifier);
        fragment.setProductIdentifier(productIdentifier);
        // Called last so the mission identifier is already set. A new instance starts at status
        // -1, so any other status computes the flags here.
        fragment.setDisplayFlags(missionIdentifier, currentMissionState);

        return fragment;
    }

    //region Boilerplate

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Only the product identifier is restored here. The mission and task identifiers are
        // restored by the superclasses.
        if (savedInstanceState != null) {
            // Restoring stuff
            productIdentifier = savedInstanceState.getLong(KEY_PRODUCT_IDENTIFIER);
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(KEY_PRODUCT_IDENTIFIER, productIdentifier);
    }

    //endregion

    //region Setters & getters

    public void setProductIdentifier(long productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    //endregion

    @Override
    protected boolean shouldLoadQuestions() {
        // Questions are loaded only while none are held, so at most once per instance unless they
        // are cleared.
        return questions == null;
    }

    @Override
    protected void fetchQuestions() {
        showProgressBar();

        GetQuestionsCallback callback = new GetQuestionsCallback(this);
        getDataManager().getProductQuestions(productIdentifier, callback);
    }

    @Override
    public int getImageCompressRatio() {
        // Product photos use a ratio of 70, lower than the base default of 100.
        return 70;
    }

}

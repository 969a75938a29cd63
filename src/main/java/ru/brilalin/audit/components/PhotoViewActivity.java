/*
 * Builds its only view in code, a container with the fragment_container id, and adds
 * PhotoViewFragment to it on the first creation.
 */
package ru.brilalin.audit.components;

import android.os.Bundle;
import android.widget.FrameLayout;

import ru.brilalin.audit.R;
import ru.brilalin.audit.fragments.PhotoViewFragment;

/**
 * Full-screen host of PhotoViewFragment: the intent's extras (PhotoViewFragment's KEY_* values)
 * become the fragment's arguments.
 */
public class PhotoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);

        // After recreation the fragment manager restores the fragment on its own, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            PhotoViewFragment fragment = new PhotoViewFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}

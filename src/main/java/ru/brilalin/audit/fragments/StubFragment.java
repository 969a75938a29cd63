/*
 * Shows a plain layout and no title; the side menu falls back to it for an item id that has no
 * case of its own.
 */
package ru.brilalin.audit.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.brilalin.audit.R;

public class StubFragment extends BaseFragment {

    @Override
    public String fragmentTitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stub, container, false);
    }
}

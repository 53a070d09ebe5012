/*
 * Hosts the settings screen. It inflates a container layout, turns on options-menu callbacks, and,
 * once its view exists, places a new SettingsFragment into the main settings container using the
 * activity's fragment manager. Each time the options menu is prepared, it posts the "more" action
 * bar title. The other lifecycle methods only log.
 */
package com.zalleria.alo.apps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalleria.alo.R;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AppLog;

public class SettingsContainerFragment extends Fragment{

    private SettingsFragment mSettingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.i("[ALO]", "SettingsContainerFragment onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.i("[ALO]", "SettingsContainerFragment onCreateview");
        View root = inflater.inflate(R.layout.fragment_settings_container, container, false);
        // Without this flag, onPrepareOptionsMenu would not be called and the title event would
        // never be posted.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new SettingsFragment is created each time the view is created, replacing whatever the
        // container held before.
        mSettingsFragment = new SettingsFragment();

        this.getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_main_content_container, mSettingsFragment)
                .commit();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Posted on every menu preparation, so the title is restored whenever the menu is
        // invalidated.
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.more)));
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.i("[ALO]", "SettingsContainerFragment onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.i("[ALO]", "SettingsContainerFragment onPause");
    }
}

/*
 * Lists the interests saved under "matching_interest", each row with a checkbox to toggle it and a
 * delete button, and opens SettingInterestEditorFragment to add more. onCreateView reads the list
 * once into mPrefsChecks and gives that same list to CustomArrayAdapter, so row edits and the
 * saved list stay in step. Each change rewrites the whole JSON preference. Coming back from the
 * editor through the back stack rebuilds the view, which reloads the list with any new entries.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.model.PrefsCheck;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.Prefs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SettingInterestsFragment extends Fragment {
    private LinearLayout mInterestContainer;
    private Prefs mPrefs = SoftFactory.get().getApplicationPrefs();
    private List<PrefsCheck> mPrefsChecks = new ArrayList<>();
    private CustomArrayAdapter mAdapter;

    public SettingInterestsFragment() {
        // Required empty public constructor
    }

    public static SettingInterestsFragment newInstance() {
        return new SettingInterestsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting_interests, container, false);

        mInterestContainer = v.findViewById(R.id.interest_list_container);

        mPrefsChecks = loads();
        // The adapter and empty view are set up only when something is saved; otherwise the empty
        // view alone is made visible.
        if(!mPrefsChecks.isEmpty()) {

            mAdapter =
                    new CustomArrayAdapter(getContext(), R.layout.list_item_interest_row, mPrefsChecks);

            ListView listView = v.findViewById(R.id.interest_list);
            listView.setAdapter(mAdapter);
            listView.setEmptyView(v.findViewById(R.id.interest_empty));
            listView.setVisibility(View.VISIBLE);
            // A divider is drawn after the list while it has rows; it moves to the beginning once
            // the last row is deleted.
            mInterestContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
        } else {
            View emptyResult = v.findViewById(R.id.interest_empty);
            emptyResult.setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.interest_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddButtonClick();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, including the return from the editor, so the action bar title is
        // restored.
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.interest)));
    }

    public void onAddButtonClick() {
        Fragment fragment = SettingInterestEditorFragment.newInstance();
        // Added to the back stack so that back returns to this list.
        getFragmentManager().beginTransaction().replace(R.id.settings_content_container, fragment).addToBackStack(null).commit();
    }

    public class CustomArrayAdapter extends ArrayAdapter<PrefsCheck> {

        public CustomArrayAdapter(Context context, int resource, List<PrefsCheck> prefsChecks) {
            super(context, resource, prefsChecks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final PrefsCheck item = getItem(position);
            final String key = item.getKey();
            // A fresh row is inflated on every call; convertView is not reused.
            convertView = getLayoutInflater(getArguments()).inflate(R.layout.list_item_interest_row, parent, false);
            TextView labelTextView = convertView.findViewById(R.id.item_id);
            labelTextView.setText(key);

            ImageButton deleteBtn = convertView.findViewById(R.id.delete_interest);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PrefsCheck item = getItem(position);
                    // removePrefsInterest already takes the entry out of mPrefsChecks, which is
                    // the adapter's own backing list; mAdapter.remove then notifies the ListView
                    // to redraw.
                    removePrefsInterest(item);
                    mAdapter.remove(item);

                    if(mAdapter.getCount() == 0) {
                        mInterestContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);
                    }

                }
            });

            final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox_interest);
            // The initial state is set before the listener is attached, so binding a row does not
            // trigger a save.
            checkBox.setChecked(getItem(position).isCheck());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    PrefsCheck item = getItem(position);

                    item.setCheck(b);
                    // item and mPrefsChecks.get(position) are the same object through the shared
                    // list, so the rewritten JSON carries the new state.
                    updatePrefsInterest(position, item, b);
                    checkBox.setChecked(b);
                }
            });


            // return the view to render on screen
            return convertView;
        }
    }

    private List<PrefsCheck> loads() {
        // Same loading as in the editor: an empty or missing value gives an empty list.
        String prefsText = mPrefs.getString("matching_interest", "");
        Gson gson = new Gson();
        Type listType = new TypeToken<List<PrefsCheck>>(){}.getType();
        List<PrefsCheck> prefsChecks = gson.fromJson(prefsText, listType);
        if(prefsChecks == null) {
            prefsChecks = new ArrayList<>();
        }
        return prefsChecks;
    }

    /**
     * Removes by equality, then persists the whole remaining list.
     */
    private void removePrefsInterest(PrefsCheck key) {
        mPrefsChecks.remove(key);
        Gson gson = new Gson();
        String json = gson.toJson(mPrefsChecks);
        mPrefs.putString("matching_interest", json);
    }

    private void updatePrefsInterest(int idx, PrefsCheck key, boolean check) {
        // idx must be a valid index into mPrefsChecks; it is the adapter position, which matches
        // because both use the same list.
        PrefsCheck prefsCheck = mPrefsChecks.get(idx);
        prefsCheck.setCheck(check);
        Gson gson = new Gson();
        String json = gson.toJson(mPrefsChecks);
        mPrefs.putString("matching_interest", json);
    }


}

/*
 * Lets the user add matching interests, by typing one or by tapping a suggested keyword, and saves
 * them as a JSON list of PrefsCheck under the "matching_interest" preference. onCreateView loads
 * the saved list and then asks ChatSoftService for parameters. Its callback filters each server
 * keyword group against the saved keys, keeps the groups that still have keywords in
 * mRecommandKeywords, and shows one of them at random; with nothing saved, it shows one raw server
 * group instead. Every add goes through addPrefsInterest, which appends to mPrefsChecks and
 * rewrites the whole preference.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.ParamsApiResponse;
import com.zalleria.alo.model.PrefsCheck;
import com.zalleria.alo.util.Prefs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class SettingInterestEditorFragment extends Fragment {

    private View mSeparator2;

    private ListView mDataList;

    private EditText mInterestInput;

    private AppCompatImageView mLoader;

    /**
     * The same Prefs store and key are read by SettingInterestsFragment, so interests saved here
     * show up there.
     */
    private Prefs mPrefs = SoftFactory.get().getApplicationPrefs();

    /**
     * In-memory copy of the saved interests, which each save serializes in full.
     */
    private List<PrefsCheck> mPrefsChecks = new ArrayList<>();

    /**
     * Server keyword groups that still have entries after saved keys are removed; filled by
     * compareList and read once, at random.
     */
    private List<List<String>> mRecommandKeywords = new ArrayList<>();

    private InterestAdapter mAdapter;

    public SettingInterestEditorFragment() {
        // Required empty public constructor
    }

    public static SettingInterestEditorFragment newInstance() {
        return new SettingInterestEditorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting_interest_editor, container, false);

        mLoader = v.findViewById(R.id.loader);
        mDataList = v.findViewById(R.id.recommend_interest_list);
        mInterestInput = v.findViewById(R.id.interest_input);
        mSeparator2 = v.findViewById(R.id.interest_separator_2);
        View btn = v.findViewById(R.id.add_interest_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = mInterestInput.getText().toString();
                if(TextUtils.isEmpty(text)) {
                    return;
                }

                // On false, which is returned when the limit is reached, the typed text stays in
                // the box.
                if(!addPrefsInterest(text)) {
                    return;
                }

                mInterestInput.getText().clear();
            }
        });

        mPrefsChecks = loads();

        // When the service is already ready, the loader is hidden at once instead of waiting for
        // the callback.
        if(ChatSoftService.get().isReady()) {
            waitFormView(false);
        }

        ChatSoftService.get().getParameters(new ChatSoftService.OnParseParamsListener() {
            @Override
            public void onParseParamsComplete(ParamsApiResponse resp) {
                // The response can arrive after the fragment is detached, when getContext would be
                // null for the adapter.
                if (!isAdded()) return;

                Random random = new Random();
                List<String> keywords = null;
                List<JsonArray> interestList = resp.getInterestList();
                // Example: saved [music] and a group [music, film] leaves [film], which is kept; a
                // group holding only [music] becomes empty and is dropped.
                if(!mPrefsChecks.isEmpty()) {
                    for (int i = 0;i < interestList.size();i++) {
                        List<String> recommandKeywords = new ArrayList<String>();
                        JsonArray keywordList = interestList.get(i);
                        for(int j = 0;j < keywordList.size();j++) {
                            recommandKeywords.add(keywordList.get(j).getAsString());
                        }
                        compareList(mPrefsChecks, recommandKeywords);
                    }
                } else if (!interestList.isEmpty()) {
                    // With no server groups, keywords stays null and nothing is suggested.
                    int idx = random.nextInt(interestList.size());
                    keywords = new ArrayList<String>();
                    JsonArray keywordList = interestList.get(idx);
                    for(int j = 0;j < keywordList.size();j++) {
                        keywords.add(keywordList.get(j).getAsString());
                    }
                }

                if(!mRecommandKeywords.isEmpty()) {
                    // Only one surviving group is shown, chosen at random, so each visit can
                    // suggest a different set.
                    int rand = random.nextInt(mRecommandKeywords.size());
                    List<String> recommendList = mRecommandKeywords.get(rand);
                    mAdapter = new InterestAdapter(getContext(), R.layout.list_item_recommand_interest_row, recommendList);
                    mDataList.setAdapter(mAdapter);
                } else if(keywords != null) {
                    mPrefsChecks = new ArrayList<PrefsCheck>();
                    mAdapter = new InterestAdapter(getContext(), R.layout.list_item_recommand_interest_row, keywords);
                    mDataList.setAdapter(mAdapter);
                } else {
                    // Every group was fully covered by saved interests, or the server sent none, so
                    // there is nothing to suggest.
                    mDataList.setVisibility(View.INVISIBLE);
                    mSeparator2.setVisibility(View.INVISIBLE);
                }
                // Runs on every path, so the loader stops whether or not suggestions were found.
                waitFormView(false);

            }
        });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard when the screen goes away, for example on back navigation.
        hideKeyboard(mInterestInput);
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private boolean addPrefsInterest(String key) {
        // The size check runs before adding, so an add at size 20 still succeeds and the list can
        // reach 21 entries.
        if(mPrefsChecks.size() > 20) {
            Toast.makeText(getContext(), R.string.overinterest, Toast.LENGTH_LONG).show();
            return false;
        }
        // Keys are stored lowercased with all whitespace removed, e.g. " Rock Music " becomes
        // "rockmusic"; existing keys are not checked, so a key can be saved twice.
        key = key.toLowerCase().trim();
        key = key.replaceAll("\\s","");
        PrefsCheck prefsCheck = new PrefsCheck(key, true);
        mPrefsChecks.add(prefsCheck);
        Gson gson = new Gson();
        String json = gson.toJson(mPrefsChecks);
        mPrefs.putString("matching_interest", json);
        return true;
    }


    /**
     * Shows one suggested keyword per row; tapping a row saves it and takes it out of the
     * suggestions.
     */
    public class InterestAdapter extends ArrayAdapter<String> {

        public InterestAdapter(Context context, int resource, List<String> interests) {
            super(context, resource, interests);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final String item = getItem(position);

            // A new row is inflated on every call; convertView is not reused.
            convertView = getLayoutInflater(getArguments()).inflate(R.layout.list_item_recommand_interest_row, parent, false);

            TextView textView = convertView.findViewById(R.id.item_id);
            textView.setText(item);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   // If the limit blocks the add, the keyword stays in the list.
                   if(!addPrefsInterest(item)) {
                       return;
                   }
                   // Removes the raw suggestion string, not the normalized key that was saved.
                   mAdapter.remove(item);
                   notifyDataSetChanged();
                }
            });
            // return the view to render on screen
            return convertView;
        }
    }

    // Drops keywords the user already has and keeps the rest as a recommendation group
    private void compareList(List<PrefsCheck> prefsList, List<String> recommandList) {
        // Comparison is exact string equality, and List.remove drops only the first occurrence of
        // each saved key.
        if(prefsList.isEmpty()) {
            return;
        }
        Iterator<PrefsCheck> itr = prefsList.iterator();
        while(itr.hasNext()) {
            PrefsCheck checkItem = itr.next();
            String key = checkItem.getKey();
            if(recommandList.contains(key)) {
                recommandList.remove(key);
            }
        }

        if(!recommandList.isEmpty()) {
            mRecommandKeywords.add(recommandList);
        }
    }

    private List<PrefsCheck> loads() {
        // Gson returns null for the empty default string, so when nothing is saved this method
        // yields an empty list.
        String prefsText = mPrefs.getString("matching_interest", "");
        Gson gson = new Gson();
        Type listType = new TypeToken<List<PrefsCheck>>(){}.getType();
        List<PrefsCheck> prefsChecks = gson.fromJson(prefsText, listType);
        if(prefsChecks == null) {
            prefsChecks = new ArrayList<>();
        }
        return prefsChecks;
    }

    private void waitFormView(boolean show) {
        Drawable drawable = mLoader.getDrawable();
        // With a drawable that is not Animatable, neither the animation nor the visibility
        // changes.
        if(drawable instanceof Animatable) {
            Animatable animatable = (Animatable)drawable;
            if (show) {
                mLoader.setVisibility(View.VISIBLE);
                animatable.start();
            } else {
                animatable.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }
}

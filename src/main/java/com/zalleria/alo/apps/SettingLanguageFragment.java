/*
 * Lets the user pick the languages used for matching and keeps the choice in the
 * "matching_language" preference as names joined by "/". Once the service delivers its parameters,
 * the language map's keys become list rows in map order, and the saved string is split and
 * replayed onto an adapter so earlier choices show as selected. Each language's "type" decides its
 * row: "include" languages act as multi-select check boxes, and every other type acts as an
 * exclusive radio choice. The adapter's selection map, count and last radio index are shared by
 * all click handlers, and every change is written straight back to the preference.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.ParamsApiResponse;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.Prefs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the language list; the preference object is taken at construction, the view fields are set
 * in onCreateView, and mParams is set only when the parameters callback runs.
 */
public class SettingLanguageFragment extends Fragment {

    private AppCompatImageView         mLoader;
    private ListView          mPrefsList;
    private Prefs             mPrefs;
    private PrefsAdapter      mPrefsAdapter;
    private ParamsApiResponse mParams;
    /**
     * Star coin balance below which check box rows past the second one are refused.
     */
    private static final int LIMIT_SETTING_STAR = 5;

    /**
     * Request codes that tag the "not enough stars" dialogs, so each listener reacts only to its
     * own popup.
     */
    public static final int POPUP_REQUEST_CODE_DISPLAY_CHECKABLE = 101;
    public static final int POPUP_REQUEST_CODE_LIMIT_CHECK       = 102;

    /**
     * Joins and splits language names in the stored preference, so a name containing "/" would
     * come back as two names on load.
     */
    private static final String SEPARATOR = "/";

    /**
     * View type values returned by the adapter: radio for exclusive languages, checkable for
     * "include" ones.
     */
    private static final int SETTINGS_DISPLAY_RADIO     = 90000;
    private static final int SETTINGS_DISPLAY_CHECKABLE = 90001;

    public static SettingLanguageFragment newInstance() {
        SettingLanguageFragment fragment = new SettingLanguageFragment();
        return fragment;
    }

    /**
     * Preferences are fetched here, so they exist before any view or callback reads them.
     */
    public SettingLanguageFragment() {
        mPrefs = SoftFactory.get().getApplicationPrefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_language, container, false);

        mLoader = (AppCompatImageView) view.findViewById(R.id.loader);
        mPrefsList = (ListView) view.findViewById(R.id.prefs_list);

        // When the service already reports ready the loader is hidden at once; otherwise it stays
        // as laid out until the parameters callback hides it.
        if (ChatSoftService.get().isReady()) {
            waitFormView(false);
        }

        // The callback may run after the fragment has left its activity, which is why it checks
        // isAdded before touching views or resources.
        ChatSoftService.get().getParameters(new ChatSoftService.OnParseParamsListener() {
            @Override
            public void onParseParamsComplete(ParamsApiResponse params) {
                if (!isAdded()) return;
                mParams = params;
                LinkedHashMap<String, JsonElement> LanguageMap = params.getLanguageMap();
                // Row positions follow the map's key order, so position i in the adapter always
                // names the i-th key.
                ArrayList<String> spinnerlist = new ArrayList<String>(LanguageMap.keySet());
                mPrefsAdapter = new PrefsAdapter(getContext(), R.layout.list_item_country_checkable_row, spinnerlist);
                // Replays saved selections: each stored name is matched against every key, and the
                // language type picks the same path a click would, toggleChecked for an exclusive
                // language and eventCheckBox for an include one. Example: stored "A/B" with both
                // include gives two eventCheckBox calls and a count of 2; stored names no longer
                // in the map match nothing and are dropped.
                String[] loaddata = loads(spinnerlist);
                for(String data : loaddata){
                    for (int i=0; i < spinnerlist.size(); i++) {
                        String key = spinnerlist.get(i);
                        if (key.equals(data)) {
                            if(!LanguageMap.get(data).getAsJsonObject().get("type").getAsString().equals("include")) {
                                mPrefsAdapter.toggleChecked(i);
                            }else{
                                mPrefsAdapter.eventCheckBox(i);
                            }
                        }
                    }
                }
                // The adapter is attached only after selections are restored, and only then is the
                // loader stopped.
                mPrefsList.setAdapter(mPrefsAdapter);
                mPrefsAdapter.notifyDataSetChanged();
                waitFormView(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is posted on every resume, so returning to this screen from the back stack
        // restores it.
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.preference_language_title)));
    }

    /**
     * Returns the saved language names. With no saved value it falls back to the first key, saves
     * it and returns it alone, so the list must hold at least one key. Example: stored
     * "English/Korean" gives {"English", "Korean"}.
     */
    public String[] loads(ArrayList<String> spinnerlist) {
        String langs = mPrefs.getString("matching_language", "");
        if (TextUtils.isEmpty(langs)) {
            String firstlang = spinnerlist.get(0);
            mPrefs.putString("matching_language", firstlang);
            return new String[]{firstlang};
        }
        return langs.split(SEPARATOR);
    }

    /**
     * Builds the stored form: ["English", "Korean"] becomes "English/Korean", a single item has no
     * separator, and an empty list gives "".
     */
    private String format(List<String> values) {
        String result = "";
        for (int i = 0 ; i < values.size(); i++) {
            if (i == 0) {
                result = String.valueOf(values.get(i));
            } else {
                result += SEPARATOR + String.valueOf(values.get(i));
            }
        }
        return result;
    }

    /**
     * Shows and starts the loader for true, stops and hides it for false; if the drawable is not
     * Animatable nothing changes, not even visibility.
     */
    private void waitFormView(boolean flag) {
        Drawable drawable = mLoader.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable anime = (Animatable) drawable;
            if (flag) {
                mLoader.setVisibility(View.VISIBLE);
                anime.start();
            } else {
                anime.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps selection state by row position: mSelects maps each position to checked or not,
     * selectCount counts its true entries, and singleSelect holds the position last set by
     * toggleChecked, or -1.
     */
    public class PrefsAdapter extends ArrayAdapter<String> {

        Map<Integer, Boolean> mSelects = new Hashtable<Integer, Boolean>();
        int singleSelect = -1;
        int selectCount = 0;

        public PrefsAdapter(Context context, int resource, ArrayList<String> data) {
            super(context, resource, data);

            // 전부 false로 초기화하기.
            clearSelect();
        }

        /**
         * Reads the row's "type" from the parameters on every call, so mParams must be set before
         * the adapter is used.
         */
        @Override
        public int getItemViewType(int position) {
            String key = getItem(position);
            JsonObject country = mParams.getLanguageValue(key).getAsJsonObject();
            String Type = country.get("type").getAsString();
            if(!Type.equals("include")) {
                return SETTINGS_DISPLAY_RADIO;
            }
            else
            {
                return SETTINGS_DISPLAY_CHECKABLE;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so listeners
            // and checked state are rebuilt from mSelects each time.
            View view = convertView;
            switch(getItemViewType(position)) {
                case SETTINGS_DISPLAY_RADIO:
                    LayoutInflater inflater = getLayoutInflater(getArguments());
                    view = inflater.inflate(R.layout.list_item_country_radio_row, parent, false);
                    // Picking an exclusive language clears every selection, checks only this row
                    // and saves it, so it also removes any ticked check boxes; the button below
                    // repeats the same steps.
                    view.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            clearSelect();
                            toggleChecked(position);
                            setPreference();
                        }
                    });
                    RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
                    radioButton.setText(getItem(position));
                    radioButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            clearSelect();
                            toggleChecked(position);
                            setPreference();
                        }
                    });
                    // A new row starts unchecked, so only a true entry needs applying.
                    Boolean select = mSelects.get(position);
                    if (select) {
                        radioButton.setChecked(select);
                    }
                    break;
                case SETTINGS_DISPLAY_CHECKABLE:
                    inflater = getLayoutInflater(getArguments());
                    view = inflater.inflate(R.layout.list_item_country_checkable_row, parent, false);
                    view.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {//체크박스 이벤트 추가
                            // Positions 0 and 1 are free; past them the user needs at least
                            // LIMIT_SETTING_STAR coins. Otherwise a dialog offers the star store
                            // and the selection is reset to the first language at once, whichever
                            // button is later pressed, because show does not wait for the user.
                            int coins = AloApplicationPrefs.getPrefs().getInt("star_coin",0);
                            if(position > 1 && coins < LIMIT_SETTING_STAR) {
                                SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                                        .useLightTheme()
                                        .setIcon(R.drawable.ico_popheader_alert)
                                        .setTitle(R.string.notice)
                                        .setMessage(R.string.enoughstar_popup)
                                        .setPositiveButtonText(R.string.popup_ok)
                                        .setNegativeButtonText(R.string.popup_cancel)
                                        .setRequestCode(POPUP_REQUEST_CODE_DISPLAY_CHECKABLE)
                                        .setListener(new IPositiveButtonDialogListener() {
                                            @Override
                                            public void onPositiveButtonClicked(int requestCode) {
                                                if (requestCode == POPUP_REQUEST_CODE_DISPLAY_CHECKABLE) {
                                                    FragmentManager manger = getFragmentManager();
                                                    manger.beginTransaction()
                                                            .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                                            .addToBackStack(null)
                                                            .commit();
                                                }
                                            }
                                        })
                                        .show();
                                clearSelect();
                                toggleChecked(0);
                                setPreference();
                            }else{
                                // Within the limit the box toggles through eventCheckBox and the
                                // result is saved.
                                eventCheckBox(position);
                                setPreference();
                            }
                        }
                    });
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                    checkBox.setText(getItem(position));
                    // The box repeats the row's rules with its own request code, so tapping either
                    // gives the same result.
                    checkBox.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            int coins = AloApplicationPrefs.getPrefs().getInt("star_coin",0);
                            if(position > 1 && coins < LIMIT_SETTING_STAR) {
                                SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                                        .useLightTheme()
                                        .setIcon(R.drawable.ico_popheader_alert)
                                        .setTitle(R.string.notice)
                                        .setMessage(R.string.enoughstar_popup)
                                        .setPositiveButtonText(R.string.popup_ok)
                                        .setNegativeButtonText(R.string.popup_cancel)
                                        .setRequestCode(POPUP_REQUEST_CODE_LIMIT_CHECK)
                                        .setCancelable(true)
                                        .setListener(new IPositiveButtonDialogListener() {
                                            @Override
                                            public void onPositiveButtonClicked(int requestCode) {
                                                if (requestCode == POPUP_REQUEST_CODE_LIMIT_CHECK) {
                                                    FragmentManager manger = getFragmentManager();
                                                    manger.beginTransaction()
                                                            .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                                            .addToBackStack(null)
                                                            .commit();
                                                }
                                            }
                                        })
                                        .show();
                                clearSelect();
                                toggleChecked(0);
                                setPreference();
                            }else{
                                eventCheckBox(position);
                                setPreference();
                            }

                        }
                    });
                    if (mSelects.get(position)) {
                        checkBox.setChecked(mSelects.get(position));
                    }
                    break;
            }
            return view;
        }

        /**
         * Collects names in position order, not click order, so the saved string always follows
         * the list order; mSelects holds one entry per position after clearSelect, so its size
         * matches the row count.
         */
        public List<String> getCheckedItems() {
            List<String> checkedItems = new ArrayList<String>();
            for (int i = 0; i < mSelects.size(); i++) {
                if(mSelects.get(i)) {
                    checkedItems.add(getItem(i));
                }
            }
            return checkedItems;
        }

        /**
         * Flips one position, adjusts the count and records it as the radio selection. Radio
         * clicks call clearSelect first, so there the flip always lands on true.
         */
        public void toggleChecked(int position) {
            if (mSelects.get(position)) {
                mSelects.put(position, false);
                selectCount--;
            } else {
                mSelects.put(position, true);
                selectCount++;
            }
            singleSelect = position;
            notifyDataSetChanged();
        }

        /**
         * Flips a check box, then drops any radio selection. Example: radio row 0 checked (count
         * 1), tick row 2: count becomes 2, then row 0 is cleared, count 1, singleSelect -1,
         * leaving only row 2. When singleSelect is -1 the lookup finds no entry and nothing more
         * changes.
         */
        private void eventCheckBox(int position) {
            if (mSelects.get(position)) {
                mSelects.put(position, false);
                selectCount--;
            } else {
                mSelects.put(position, true);
                selectCount++;
            }

            Boolean singleChecked = mSelects.get(singleSelect);
            if (singleChecked != null) {
                mSelects.put(singleSelect, false);
                singleSelect = -1;
                // Decrements only when the cleared entry was true; if the flipped box was itself
                // singleSelect it is already false here and the count was adjusted above.
                if (singleChecked) {
                    selectCount--;
                }
            }

            if(selectCount==0)
            {
                toggleChecked(0); //모두 체크가 안되어있을시 첫 번째 항목을 체크로 변환
                setPreference();
            }
            notifyDataSetChanged();
        }

        /**
         * Marks every row position false and resets both counters; it runs in the constructor
         * after super, so getCount already reflects the data.
         */
        private void clearSelect() {
            for (int i = 0; i < getCount(); i++) {
                mSelects.put(i, false);
            }
            selectCount = 0;
            singleSelect = -1;
        }

        /**
         * Overwrites the preference with the current checked names, for example rows 0 and 2
         * checked give "name0/name2".
         */
        private void setPreference() {
            mPrefs.putString("matching_language", format(getCheckedItems()));
        }
    }
}

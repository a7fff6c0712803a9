/*
 * Holds the search form where the user edits a SearchQuery and sends it back to MainActivity. The
 * starting query arrives in the intent. Text boxes, checkboxes and spinners are filled either from
 * saved preferences or, in quick mode, from the passed query's tag. Spinner listeners and clear
 * buttons write straight into the working query. fillQuery copies the remaining form state into it
 * when Search is pressed. saveQuery persists the query's fields to Prefs, both on search and every
 * time the screen pauses, so the next visit starts from the same values.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Relationship;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.SearchQuery;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

/**
 * The screen's views are looked up once in findAlViews and then read or written by the other
 * methods, so each view field is non-null only after that call in onCreate.
 */
public class EditSearchActivity extends BaseActivity {

    private EditText includeTagsEd;
    private EditText excludeTagsEd;
    private EditText titleEditText;
    private EditText authorEditText;
    private EditText dateEditText;
    private EditText fandomsEditText;
    private EditText charactersEditText;
    private EditText relEditText1;
    private EditText relEditText2;
    private Spinner langSpinner;
    private Spinner ratingSpinner;
    private Spinner sortBySpinner;
    private Spinner sortDirectionSpinner;
    private InputMethodManager imm;
    private LinearLayout bgLayout;
    private EditText wordCountEd;
    private EditText wordCountMaxEd;
    private EditText kudosEd;
    private EditText hitsEd;
    private EditText commentsEd;
    private EditText bookmarksEd;
    private EditText kudosMaxEd;
    private EditText hitsMaxEd;
    private EditText commentsMaxEd;
    private EditText bookmarksMaxEd;
    private ImageButton relationshipsClearBtn;
    private ImageButton wordcountClearBtn;
    private ImageButton dateClearBtn;
    private ImageButton fandomsClearBtn;
    private ImageButton titleClearButton;
    private ImageButton authorClearButton;
    private ImageButton charactersClearBtn;
    private CheckBox firstFicCheckBox;
    private CheckBox nowarnsCheckBox;
    private CheckBox gvCheckBox;
    private CheckBox mcdCheckBox;
    private CheckBox nowarnsapplyCheckBox;
    private CheckBox rCheckBox;
    private CheckBox uCheckBox;
    private CheckBox ffCheckBox;
    private CheckBox fmCheckBox;
    private CheckBox genCheckBox;
    private CheckBox mmCheckBox;
    private CheckBox multiCheckBox;
    private CheckBox otherCheckBox;
    private CheckBox completeCheckBox;
    private CheckBox singleChapterCheckBox;

    /**
     * Working query shared by every listener and by fillQuery. It is taken from the intent or
     * created empty in onCreate, then returned whole as the "query" extra on search.
     */
    private SearchQuery query;

    /**
     * Each map goes from a stored key to the label shown in its spinner. The adapter lists only
     * the labels, so a selection is turned back into a key with Utils.getKeyByValue and a saved
     * key into a position with map.get plus getPosition.
     */
    ArrayAdapter<String> langAdapter;
    Map<String, String> langMap;
    ArrayAdapter<String> ratingAdapter;
    Map<String, String> ratingMap;
    ArrayAdapter<String> sortByAdapter;
    Map<String, String> sortByMap;
    ArrayAdapter<String> sortDirAdapter;
    Map<String, String> sortDirMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadData and loadDonated run before the layout is set, so at this point no view exists
        // yet.
        super.onCreate(savedInstanceState);
        loadData();
        loadDonated();

        setContentView(R.layout.activity_edit_search);
        // Set up ActionBar
        Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.editsearch));

        // Must run right after setContentView: every line below uses the view fields it fills.
        findAlViews();

        langMap = Utils.getHashMapResource(this, R.xml.lang_map);
        // The spinner order is whatever order langMap.values() yields. Positions are therefore
        // always found by label through getPosition, never assumed.
        langAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, new ArrayList<>(langMap.values()));
        langSpinner.setAdapter(langAdapter);

        ratingMap = Utils.getHashMapResource(this, R.xml.rating_map);
        ratingAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, new ArrayList<>(ratingMap.values()));
        ratingSpinner.setAdapter(ratingAdapter);

        sortByMap = Utils.getHashMapResource(this, R.xml.sortby_map);
        sortByAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, new ArrayList<>(sortByMap.values()));
        sortBySpinner.setAdapter(sortByAdapter);

        sortDirMap = Utils.getHashMapResource(this, R.xml.sortdir_map);
        sortDirAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, new ArrayList<>(sortDirMap.values()));
        sortDirectionSpinner.setAdapter(sortDirAdapter);

        // Spinner selections reach the query only through these listeners. fillQuery never reads
        // the spinners, so language, rating and sort settings depend on the listeners having
        // fired.
        ratingSpinner.setOnItemSelectedListener(ratingSpinnerListener);
        langSpinner.setOnItemSelectedListener(langSpinnerListener);
        sortBySpinner.setOnItemSelectedListener(sortBySpinnerListener);
        sortDirectionSpinner.setOnItemSelectedListener(sortDirSpinnerListener);

        relationshipsClearBtn.setOnClickListener(relationshipsClearListener);
        wordcountClearBtn.setOnClickListener(wordcountClearListener);
        dateClearBtn.setOnClickListener(dateClearListener);
        fandomsClearBtn.setOnClickListener(fandomsClearListener);
        charactersClearBtn.setOnClickListener(charactersClearListener);
        titleClearButton.setOnClickListener(titleClearListener);
        authorClearButton.setOnClickListener(authorClearListener);


        // Recolours every view found above, so it has to follow findAlViews.
        applyTheme();

        // A missing extra gives a fresh SearchQuery. The clear and spinner listeners dereference
        // query, so it must not stay null.
        query = (SearchQuery) getIntent().getSerializableExtra("query");
        if (query == null) {
            query = new SearchQuery();
        }

        // Quick mode seeds only the include box and the first-fic checkbox from the passed query.
        // Otherwise every field is restored from preferences.
        if (getIntent().hasExtra("quick") && getIntent().getBooleanExtra("quick", false)) {
            // Strips the exact suffix that fillQuery appends when first-fic is unchecked. For
            // example, a tag of `dragons -"first fic" -"first work"` becomes `dragons`. Other
            // exclusions stay in the text.
            includeTagsEd.setText(query.tag.replaceAll(" -\\\"first fic\\\" -\\\"first work\\\"", ""));
            firstFicCheckBox.setChecked(Prefs.getBoolPref(EditSearchActivity.this, Prefs.SHOW_FIRST_FIC, true));
        } else {
            loadValuesFromPrefs();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();


        // nightTheme comes from the base class. Both branches set the same views, so a view added
        // to one branch needs adding to the other.
        if (nightTheme) {
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_bg_dark));
            includeTagsEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            excludeTagsEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            titleEditText.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            authorEditText.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            dateEditText.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            fandomsEditText.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            charactersEditText.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            relEditText1.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            relEditText2.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            kudosEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            kudosMaxEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            hitsEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            hitsMaxEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            commentsEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            commentsMaxEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            bookmarksEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            bookmarksMaxEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            wordCountEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            wordCountMaxEd.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            completeCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            singleChapterCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            ffCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            fmCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            mmCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            otherCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            genCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            multiCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            nowarnsapplyCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            mcdCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            gvCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            rCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            uCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));
            nowarnsCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_light));

        } else {
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
            includeTagsEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            excludeTagsEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            titleEditText.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            authorEditText.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            dateEditText.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            fandomsEditText.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            charactersEditText.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            relEditText1.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            relEditText2.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            kudosEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            kudosMaxEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            hitsEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            hitsMaxEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            commentsEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            commentsMaxEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            bookmarksEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            bookmarksMaxEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            wordCountEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            wordCountMaxEd.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            completeCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            singleChapterCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            ffCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            fmCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            mmCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            otherCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            genCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            multiCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            nowarnsapplyCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            mcdCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            gvCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            rCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            uCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            nowarnsCheckBox.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        }
    }

///////////////////////////////
//// EVENT LISTENERS
///////////////////////////////
    private TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Treats both the keyboard's Done action and a hardware Enter key-down as a request to
            // close the soft keyboard. A null event is possible for IME actions, hence the null
            // check.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Returning true consumes the action, so no further editor handling runs for it.
                return true;
            }
            // Any other action, such as Next, falls through to the default editor behaviour.
            return false;
        }
    };

    /**
     * Each clear button empties its views and the matching query field. It also empties the same
     * field on MainActivity.fragment's query, so the cleared value applies there even if the user
     * never presses Search.
     */
    View.OnClickListener relationshipsClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            relEditText1.setText("");
            relEditText2.setText("");
            query.relationships.clear();
            // MainActivity.fragment is static and may be null, for example when no fragment has
            // been created; the guard skips the second clear in that case.
            if (MainActivity.fragment != null) {
                MainActivity.fragment.query.relationships.clear();
            }
        }
    };

    View.OnClickListener wordcountClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            wordCountEd.setText("");
            wordCountMaxEd.setText("");
            query.word_count = "";
            if (MainActivity.fragment != null) {
                MainActivity.fragment.query.word_count = "";
            }
        }
    };

    View.OnClickListener dateClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dateEditText.setText("");
            query.revised_at = "";
            if (MainActivity.fragment != null) {
                MainActivity.fragment.query.revised_at = "";
            }
        }
    };

    View.OnClickListener fandomsClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fandomsEditText.setText("");
            query.fandom_names.clear();
            if (MainActivity.fragment != null) {
                MainActivity.fragment.query.fandom_names.clear();
            }
        }
    };

    View.OnClickListener charactersClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            charactersEditText.setText("");
            query.character_names = "";
            if (MainActivity.fragment != null) {
                MainActivity.fragment.query.character_names = "";
            }
        }
    };

    View.OnClickListener titleClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            titleEditText.setText("");
            query.title = "";
            if (MainActivity.fragment != null) {
                MainActivity.fragment.query.title = "";
            }
        }
    };

    View.OnClickListener authorClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            authorEditText.setText("");
            query.creator = "";
            if (MainActivity.fragment != null) {
                MainActivity.fragment.query.creator = "";
            }
        }
    };

    AdapterView.OnItemSelectedListener ratingSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int id, long pos) {
            // The view can be null, for example when the selected row has no view yet. The label
            // is then not read and query.rating_ids keeps its previous value.
            if (view != null) {
                query.rating_ids = Utils.getKeyByValue(ratingMap, ((TextView) view).getText().toString());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    AdapterView.OnItemSelectedListener langSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int id, long pos) {
            if (view != null) {
                query.language_id = Utils.getKeyByValue(langMap, ((TextView) view).getText().toString());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    AdapterView.OnItemSelectedListener sortBySpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int id, long pos) {
            if (view != null) {
                query.sort_column = Utils.getKeyByValue(sortByMap, ((TextView) view).getText().toString());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    AdapterView.OnItemSelectedListener sortDirSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int id, long pos) {
            // Same mapping as the other spinners, with an extra check that the label text itself
            // is non-null before converting it to a key.
            TextView selectedText = (TextView) view;
            if (selectedText != null) {
                if (selectedText.getText() != null) {
                    String selected = selectedText.getText().toString();
                    query.sort_direction = Utils.getKeyByValue(sortDirMap, selected);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


///////////////////////////////
//// OVERRIDES
///////////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any soft keyboard left open when the screen returns. Any view's window token
        // identifies this window, and the date box is used here.
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dateEditText.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the stored work id and scroll position, then persists the query. This happens on
        // every pause, not just on search.
        Prefs.setStringPref(this, Prefs.WORK_ID, "");
        Prefs.setFloatPref(this, Prefs.LAST_SCROLL, (float)0);
        // Saves the query's fields, not the text boxes, apart from the two tag boxes. Edits typed
        // since the last fillQuery are not in those fields yet.
        saveValuesToPrefs();
    }


///////////////////////////////
//// Toolbar and Menu
///////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                // The action view may be null; onSearchClick ignores its argument.
                onSearchClick(item.getActionView());
                break;
        }
        // The superclass is still called after finish() or a search has been handled.
        return super.onOptionsItemSelected(item);
    }


///////////////////////////////
//// FUNCTIONAL CODE
///////////////////////////////

    private void loadValuesFromPrefs() {
        // Restores the form from Prefs. It only ever checks boxes and never unchecks them, so
        // unsaved boxes keep their layout defaults.
        String searchQPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.SEARCH_Q_PREF);
        includeTagsEd.setText(searchQPref);

        String excludeTagPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.EXCLUDE_TAG);
        excludeTagsEd.setText(excludeTagPref);

        String titlePref = Prefs.getStringPref(EditSearchActivity.this, Prefs.TITLE);
        titleEditText.setText(titlePref);
        String authorPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.AUTHOR);
        authorEditText.setText(authorPref);

        String languagePref = Prefs.getStringPref(EditSearchActivity.this, Prefs.LANGUAGE);
        // An empty stored language falls back to key "1", which is then looked up in langMap like
        // any saved key.
        if (languagePref.length() == 0) {
            languagePref = "1";
        }
        // Key → label via the map, then label → spinner position via the adapter. setSelection
        // later fires langSpinnerListener, which writes the key back into the query.
        int langPosition = langAdapter.getPosition(langMap.get(languagePref));
        langSpinner.setSelection(langPosition);

        String ratingIdPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.RATING_ID);
        int ratingPosition = ratingAdapter.getPosition(ratingMap.get(ratingIdPref));
        ratingSpinner.setSelection(ratingPosition);

        String sortByPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.SORT_BY);
        int sortByPosition = sortByAdapter.getPosition(sortByMap.get(sortByPref));
        sortBySpinner.setSelection(sortByPosition);

        String sortDirectionPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.SORT_DIRECTION);
        int sortDirPosition = sortDirAdapter.getPosition(sortDirMap.get(sortDirectionPref));
        sortDirectionSpinner.setSelection(sortDirPosition);

        // Complete and single-chapter are stored as "1" or "0" by fillQuery, and only "1" checks
        // the box.
        if (Prefs.getStringPref(EditSearchActivity.this, Prefs.COMPLETE).equals("1")) {
            completeCheckBox.setChecked(true);
        }
        if (Prefs.getStringPref(EditSearchActivity.this, Prefs.SINGLE_CHAPTER).equals("1")) {
            singleChapterCheckBox.setChecked(true);
        }

        // An empty stored date leaves the box untouched instead of setting it to an empty string.
        String revisedAtPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.REVISED_AT);
        if (revisedAtPref.length() > 0) {
            dateEditText.setText(revisedAtPref);
        }
        ArrayList<String> warnings = new ArrayList<>();
        ArrayList<String> categories = new ArrayList<>();
        ArrayList<String> fandoms = new ArrayList<>();
        // If a read throws, the lists read before it keep their values and the rest stay empty.
        // For example, a failure on CATEGORY leaves warnings loaded but categories and fandoms
        // empty.
        try {
            warnings = Prefs.getStringListPref(EditSearchActivity.this, Prefs.WARNINGS);
            categories = Prefs.getStringListPref(EditSearchActivity.this, Prefs.CATEGORY);
            fandoms = Prefs.getStringListPref(EditSearchActivity.this, Prefs.FANDOMS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each stored id is compared, ignoring case, with the checkbox tags set in findAlViews,
        // and the first match is checked. Ids that match no tag are skipped.
        for (int i=0; i<warnings.size(); i++) {
            if (warnings.get(i).equalsIgnoreCase((String) nowarnsCheckBox.getTag())) {
                nowarnsCheckBox.setChecked(true);
            } else
                if (warnings.get(i).equalsIgnoreCase((String) gvCheckBox.getTag())) {
                    gvCheckBox.setChecked(true);
                } else
                    if (warnings.get(i).equalsIgnoreCase((String) mcdCheckBox.getTag())) {
                        mcdCheckBox.setChecked(true);
                    } else
                        if (warnings.get(i).equalsIgnoreCase((String) nowarnsapplyCheckBox.getTag())) {
                            nowarnsapplyCheckBox.setChecked(true);
                        } else
                            if (warnings.get(i).equalsIgnoreCase((String) rCheckBox.getTag())) {
                                rCheckBox.setChecked(true);
                            } else
                                if (warnings.get(i).equalsIgnoreCase((String) uCheckBox.getTag())) {
                                    uCheckBox.setChecked(true);
                                }
        }
        for (int i=0; i<categories.size(); i++) {
            if (categories.get(i).equalsIgnoreCase((String) ffCheckBox.getTag())) {
                ffCheckBox.setChecked(true);
            } else
                if (categories.get(i).equalsIgnoreCase((String) fmCheckBox.getTag())) {
                    fmCheckBox.setChecked(true);
                } else
                    if (categories.get(i).equalsIgnoreCase((String) genCheckBox.getTag())) {
                        genCheckBox.setChecked(true);
                    } else
                        if (categories.get(i).equalsIgnoreCase((String) mmCheckBox.getTag())) {
                            mmCheckBox.setChecked(true);
                        } else
                            if (categories.get(i).equalsIgnoreCase((String) multiCheckBox.getTag())) {
                                multiCheckBox.setChecked(true);
                            } else
                                if (categories.get(i).equalsIgnoreCase((String) otherCheckBox.getTag())) {
                                    otherCheckBox.setChecked(true);
                                }
        }

        // Joined with a bare comma, the same separator fillQuery splits on, so a round trip keeps
        // the list.
        String fandomsText = TextUtils.join(",", fandoms);
        fandomsEditText.setText(fandomsText);

        String charactersPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.CHARACTERS);
        charactersEditText.setText(charactersPref);

        ArrayList<Relationship> relationships = new ArrayList<>();
        try {
            relationships = Prefs.getRelationshipListPref(EditSearchActivity.this, Prefs.RELATIONSHIPS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the first saved relationship is shown, since the form has one pair of boxes.
        if (relationships.size() > 0) {
            relEditText1.setText(relationships.get(0).relationshipPerson1);
            relEditText2.setText(relationships.get(0).relationshipPerson2);
        }

        String wordCountPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.WORD_COUNT);
        // Decodes the string fillQuery builds. ">N" fills the minimum box, "<N" the maximum, "A-B"
        // both, and anything else the minimum. For example, "100-500" gives 100 and 500, and
        // "<900" gives an empty minimum and 900.
        if (wordCountPref.contains(">")) {
            wordCountEd.setText(wordCountPref.replace(">", ""));
        } else {
            if (wordCountPref.contains("<")) {
                wordCountMaxEd.setText(wordCountPref.replace("<", ""));
            } else
                if (wordCountPref.contains("-")) {
                // The split is at the first "-", so the minimum is everything before it and the
                // maximum everything after.
                wordCountEd.setText(wordCountPref.substring(0, wordCountPref.indexOf("-")));
                wordCountMaxEd.setText(wordCountPref.substring(wordCountPref.indexOf("-")+1));
            } else {
                wordCountEd.setText(wordCountPref);
            }
        }


        String kudosPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.KUDOS);
        if (kudosPref.contains(">")) {
            kudosEd.setText(kudosPref.replace(">", ""));
        } else {
            if (kudosPref.contains("<")) {
                kudosMaxEd.setText(kudosPref.replace("<", ""));
            } else
                if (kudosPref.contains("-")) {
                    kudosEd.setText(kudosPref.substring(0, kudosPref.indexOf("-")));
                    kudosMaxEd.setText(kudosPref.substring(kudosPref.indexOf("-")+1));
                } else {
                    kudosEd.setText(kudosPref);
                }
        }

        String hitsPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.HITS);
        if (hitsPref.contains(">")) {
            hitsEd.setText(hitsPref.replace(">", ""));
        } else {
            if (hitsPref.contains("<")) {
                hitsMaxEd.setText(hitsPref.replace("<", ""));
            } else
                if (hitsPref.contains("-")) {
                    hitsEd.setText(hitsPref.substring(0, hitsPref.indexOf("-")));
                    hitsMaxEd.setText(hitsPref.substring(hitsPref.indexOf("-")+1));
                } else {
                    hitsEd.setText(hitsPref);
                }
        }

        String commentsPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.COMMENTS);
        if (commentsPref.contains(">")) {
            commentsEd.setText(commentsPref.replace(">", ""));
        } else {
            if (commentsPref.contains("<")) {
                commentsMaxEd.setText(commentsPref.replace("<", ""));
            } else
                if (commentsPref.contains("-")) {
                    commentsEd.setText(commentsPref.substring(0, commentsPref.indexOf("-")));
                    commentsMaxEd.setText(commentsPref.substring(commentsPref.indexOf("-")+1));
                } else {
                    commentsEd.setText(commentsPref);
                }
        }

        String bookmarksPref = Prefs.getStringPref(EditSearchActivity.this, Prefs.BOOKMARKS);
        if (bookmarksPref.contains(">")) {
            bookmarksEd.setText(bookmarksPref.replace(">", ""));
        } else {
            if (bookmarksPref.contains("<")) {
                bookmarksMaxEd.setText(bookmarksPref.replace("<", ""));
            } else
                if (bookmarksPref.contains("-")) {
                    bookmarksEd.setText(bookmarksPref.substring(0, bookmarksPref.indexOf("-")));
                    bookmarksMaxEd.setText(bookmarksPref.substring(bookmarksPref.indexOf("-")+1));
                } else {
                    bookmarksEd.setText(bookmarksPref);
                }
        }

        // The first-fic state is kept as its own boolean pref, defaulting to checked when never
        // saved.
        firstFicCheckBox.setChecked(Prefs.getBoolPref(EditSearchActivity.this, Prefs.SHOW_FIRST_FIC, true));
    }

    private void saveValuesToPrefs() {
        // The tag boxes are the only values read from views here; every other saved field comes
        // from query.
        String qblah = (includeTagsEd.getText() != null && includeTagsEd.getText().toString() != null) ? includeTagsEd.getText().toString() : "";
        String etblah = (excludeTagsEd.getText() != null && excludeTagsEd.getText().toString() != null) ? excludeTagsEd.getText().toString() : "";
        // The first-fic flag is saved here and not in saveQuery, so callers of saveQuery alone do
        // not update it.
        Prefs.setBoolPref(EditSearchActivity.this, Prefs.SHOW_FIRST_FIC, firstFicCheckBox.isChecked());
        saveQuery(this, query, qblah, etblah);
    }

    /**
     * Writes every query field to Prefs under fixed keys. It is static and public, so code outside
     * this screen can save a query without the form. qblah and etblah are stored as the raw
     * include and exclude box text.
     */
    public static void saveQuery(Context context, SearchQuery query, String qblah, String etblah) {
        Prefs.setStringPref(context, Prefs.KUDOS, query.kudos_count);
        Prefs.setStringPref(context, Prefs.HITS, query.hits);
        Prefs.setStringPref(context, Prefs.COMMENTS, query.comments_count);
        Prefs.setStringPref(context, Prefs.BOOKMARKS, query.bookmarks_count);

        // The string and list writes share one try. An IOException stops at the failing write, so
        // the keys written before it are saved and the rest keep their old values. The four count
        // writes above are outside it and always run first.
        try {
            Prefs.setStringPref(context, Prefs.SEARCH_Q_PREF, qblah);
            Prefs.setStringPref(context, Prefs.EXCLUDE_TAG, etblah);

            Prefs.setStringPref(context, Prefs.TITLE, query.title);
            Prefs.setStringPref(context, Prefs.AUTHOR, query.creator);
            Prefs.setStringListPref(context, Prefs.WARNINGS, query.warnings);
            Prefs.setStringListPref(context, Prefs.CATEGORY, query.categories);
            Prefs.setStringListPref(context, Prefs.FANDOMS, query.fandom_names);
            Prefs.setStringPref(context, Prefs.CHARACTERS, query.character_names);
            Prefs.setStringPref(context, Prefs.RATING_ID, query.rating_ids);
            Prefs.setStringPref(context, Prefs.LANGUAGE, query.language_id);
            Prefs.setStringPref(context, Prefs.COMPLETE, query.complete);
            Prefs.setStringPref(context, Prefs.SINGLE_CHAPTER, query.single_chapter);
            Prefs.setStringPref(context, Prefs.SORT_BY, query.sort_column);
            Prefs.setStringPref(context, Prefs.SORT_DIRECTION, query.sort_direction);
            Prefs.setStringPref(context, Prefs.REVISED_AT, query.revised_at);
            Prefs.setRelationshipListPref(context, Prefs.RELATIONSHIPS, query.relationships);
            Prefs.setStringPref(context, Prefs.WORD_COUNT, query.word_count);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the form into query. It runs only on search, and only the spinner values and cleared
     * fields were already placed in query beforehand.
     */
    private void fillQuery(){

        if (includeTagsEd.getText() != null && includeTagsEd.getText().length() > 0) {
            // The include text becomes the base tag, and it is reset to empty so exclusions from
            // an earlier search do not pile up.
            query.tag = includeTagsEd.getText().toString();
        } else {
            query.tag = "";
        }

        // Each comma-separated word is appended as a quoted negative term, untrimmed. For example,
        // "a,b" adds ` -"a" -"b"`.
        if (excludeTagsEd.getText() != null && excludeTagsEd.getText().toString().length() > 0) {
            List<String> excl = Arrays.asList(excludeTagsEd.getText().toString().split(","));
            for (String word : excl) {
                query.tag += " -\"" + word + "\"";
            }

        }

        // An unchecked first-fic box appends two exclusions. Quick mode in onCreate removes
        // exactly this pair when re-opening the form.
        if (!firstFicCheckBox.isChecked()) {
            query.tag += " -\"" + "first fic" + "\"";
            query.tag += " -\"" + "first work" + "\"";
        }

        // Title and author are only overwritten when non-empty. An empty box keeps whatever query
        // already held, which the clear buttons reset explicitly.
        if (titleEditText.getText() != null && titleEditText.getText().length() > 0) {
            query.title = titleEditText.getText().toString();
        }
        if (authorEditText.getText() != null && authorEditText.getText().length() > 0) {
            query.creator = authorEditText.getText().toString();
        }

        // A checked box adds its tag id. An unchecked box removes every copy of the id from the
        // list, because removeAll is given a one-element list.
        if (nowarnsCheckBox.isChecked()) {
            query.warnings.add((String)nowarnsCheckBox.getTag());
        } else {
            query.warnings.removeAll(new ArrayList<>(Arrays.asList((String) nowarnsCheckBox.getTag())));
        }
        if (gvCheckBox.isChecked()) {
            query.warnings.add((String)gvCheckBox.getTag());
        } else {
            query.warnings.removeAll(new ArrayList<>(Arrays.asList((String) gvCheckBox.getTag())));
        }
        if (mcdCheckBox.isChecked()) {
            query.warnings.add((String)mcdCheckBox.getTag());
        } else {
            query.warnings.removeAll(new ArrayList<>(Arrays.asList((String) mcdCheckBox.getTag())));
        }
        if (nowarnsapplyCheckBox.isChecked()) {
            query.warnings.add((String)nowarnsapplyCheckBox.getTag());
        } else {
            query.warnings.removeAll(new ArrayList<>(Arrays.asList((String) nowarnsapplyCheckBox.getTag())));
        }
        if (rCheckBox.isChecked()) {
            query.warnings.add((String)rCheckBox.getTag());
        } else {
            query.warnings.removeAll(new ArrayList<>(Arrays.asList((String) rCheckBox.getTag())));
        }
        if (uCheckBox.isChecked()) {
            query.warnings.add((String)uCheckBox.getTag());
        } else {
            query.warnings.removeAll(new ArrayList<>(Arrays.asList((String) uCheckBox.getTag())));
        }

        if (ffCheckBox.isChecked()) {
            query.categories.add((String)ffCheckBox.getTag());
        } else {
            query.categories.removeAll(new ArrayList<>(Arrays.asList((String) ffCheckBox.getTag())));
        }
        if (fmCheckBox.isChecked()) {
            query.categories.add((String)fmCheckBox.getTag());
        } else {
            query.categories.removeAll(new ArrayList<>(Arrays.asList((String) fmCheckBox.getTag())));
        }
        if (genCheckBox.isChecked()) {
            query.categories.add((String)genCheckBox.getTag());
        } else {
            query.categories.removeAll(new ArrayList<>(Arrays.asList((String) genCheckBox.getTag())));
        }
        if (mmCheckBox.isChecked()) {
            query.categories.add((String)mmCheckBox.getTag());
        } else {
            query.categories.removeAll(new ArrayList<>(Arrays.asList((String) mmCheckBox.getTag())));
        }
        if (multiCheckBox.isChecked()) {
            query.categories.add((String)multiCheckBox.getTag());
        } else {
            query.categories.removeAll(new ArrayList<>(Arrays.asList((String) multiCheckBox.getTag())));
        }
        if (otherCheckBox.isChecked()) {
            query.categories.add((String)otherCheckBox.getTag());
        } else {
            query.categories.removeAll(new ArrayList<>(Arrays.asList((String) otherCheckBox.getTag())));
        }

        // Stored as the strings "1" or "0", which loadValuesFromPrefs compares with "1".
        if (completeCheckBox.isChecked()) {
            query.complete = "1";
        } else {
            query.complete = "0";
        }
        if (singleChapterCheckBox.isChecked()) {
            query.single_chapter = "1";
        } else {
            query.single_chapter = "0";
        }

        if (dateEditText.getText() != null && dateEditText.getText().length() > 0) {
            query.revised_at = dateEditText.getText().toString();
        } else {
            query.revised_at = "";
        }

        // Split on bare commas with no trimming, and an empty box gives a new empty list rather
        // than clearing the old one in place.
        if (fandomsEditText.getText() != null && fandomsEditText.getText().length() > 0) {
            query.fandom_names = new ArrayList<>(Arrays.asList(fandomsEditText.getText().toString().split(",")));
        } else {
            query.fandom_names = new ArrayList<>();
        }
        if (charactersEditText.getText() != null && charactersEditText.getText().length() > 0) {
            query.character_names = charactersEditText.getText().toString();
        } else {
            query.character_names = "";
        }

        // The two names replace the list when both are present. If either is empty, the whole
        // list is cleared.
        if (relEditText1.getText() != null && relEditText1.getText().length() > 0
                && relEditText2.getText() != null && relEditText2.getText().length() > 0) {
            query.relationships.clear();
            query.relationships.add(new Relationship(relEditText1.getText().toString(), relEditText2.getText().toString()));
        } else {
            query.relationships.clear();
        }

        // Encodes the two boxes as one string. Both filled gives "min-max", only the maximum gives
        // "<max", neither gives "", and only the minimum gives ">min". For example, minimum 10
        // with an empty maximum gives ">10".
        if (kudosEd.getText().toString().length() > 0 && kudosMaxEd.getText().toString().length() > 0) {
            query.kudos_count = kudosEd.getText().toString() + "-" + kudosMaxEd.getText().toString();
        } else if (kudosEd.getText().toString().length() == 0 && kudosMaxEd.getText().toString().length() > 0) {
            query.kudos_count = "<" + kudosMaxEd.getText().toString();
        } else if (kudosEd.getText().toString().length() == 0 && kudosMaxEd.getText().toString().length() == 0) {
            query.kudos_count = "";
        } else {
            query.kudos_count = ">" + kudosEd.getText().toString();
        }

        if (hitsEd.getText().toString().length() > 0 && hitsMaxEd.getText().toString().length() > 0) {
            query.hits = hitsEd.getText().toString() + "-" + hitsMaxEd.getText().toString();
        } else if (hitsEd.getText().toString().length() == 0 && hitsMaxEd.getText().toString().length() > 0) {
            query.hits = "<" + hitsMaxEd.getText().toString();
        } else if (hitsEd.getText().toString().length() == 0 && hitsMaxEd.getText().toString().length() == 0) {
            query.hits = "";
        } else {
            query.hits = ">" + hitsEd.getText().toString();
        }

        if (commentsEd.getText().toString().length() > 0 && commentsMaxEd.getText().toString().length() > 0) {
            query.comments_count = commentsEd.getText().toString() + "-" + commentsMaxEd.getText().toString();
        } else if (commentsEd.getText().toString().length() == 0 && commentsMaxEd.getText().toString().length() > 0) {
            query.comments_count = "<" + commentsMaxEd.getText().toString();
        } else if (commentsEd.getText().toString().length() == 0 && commentsMaxEd.getText().toString().length() == 0) {
            query.comments_count = "";
        } else {
            query.comments_count = ">" + commentsEd.getText().toString();
        }

        if (commentsEd.getText().toString().length() > 0 && commentsMaxEd.getText().toString().length() > 0) {
            query.comments_count = commentsEd.getText().toString() + "-" + commentsMaxEd.getText().toString();
        } else if (commentsEd.getText().toString().length() == 0 && commentsMaxEd.getText().toString().length() > 0) {
            query.comments_count = "<" + commentsMaxEd.getText().toString();
        } else if (commentsEd.getText().toString().length() == 0 && commentsMaxEd.getText().toString().length() == 0) {
            query.comments_count = "";
        } else {
            query.comments_count = ">" + commentsEd.getText().toString();
        }

        if (bookmarksEd.getText().toString().length() > 0 && bookmarksMaxEd.getText().toString().length() > 0) {
            query.bookmarks_count = bookmarksEd.getText().toString() + "-" + bookmarksMaxEd.getText().toString();
        } else if (bookmarksEd.getText().toString().length() == 0 && bookmarksMaxEd.getText().toString().length() > 0) {
            query.bookmarks_count = "<" + bookmarksMaxEd.getText().toString();
        } else if (bookmarksEd.getText().toString().length() == 0 && bookmarksMaxEd.getText().toString().length() == 0) {
            query.bookmarks_count = "";
        } else {
            query.bookmarks_count = ">" + bookmarksEd.getText().toString();
        }

        // Word count uses the same four-case encoding, which loadValuesFromPrefs parses back into
        // the two boxes.
        if (wordCountEd.getText().toString().length() > 0 && wordCountMaxEd.getText().toString().length() > 0) {
            query.word_count = wordCountEd.getText().toString() + "-" + wordCountMaxEd.getText().toString();
        } else if (wordCountEd.getText().toString().length() == 0 && wordCountMaxEd.getText().toString().length() > 0) {
            query.word_count = "<" + wordCountMaxEd.getText().toString();
        } else if (wordCountEd.getText().toString().length() == 0 && wordCountMaxEd.getText().toString().length() == 0) {
            query.word_count = "";
        } else {
            query.word_count = ">" + wordCountEd.getText().toString();
        }
    }

    /**
     * The order matters: fillQuery must run first so the saved prefs and the returned extra both
     * hold the form's current values.
     */
    public void onSearchClick(View view) {
        fillQuery();
        saveValuesToPrefs();

        Intent returnIntent = new Intent(EditSearchActivity.this, MainActivity.class);

        returnIntent.putExtra("query", query);
        // Result code 1 carries the filled query under the "query" extra back to the calling
        // activity.
        setResult(1, returnIntent);
        finish();
    }

    /**
     * Looks up every view field, gives the warning and category checkboxes the id strings used in
     * the query lists, and sets keyboard handling on the text boxes.
     */
    private void findAlViews() {
        includeTagsEd = findViewById(R.id.includeTagsEditText);
        excludeTagsEd = findViewById(R.id.excludeTagsEditText);
        langSpinner = findViewById(R.id.langSpinner);
        ratingSpinner = findViewById(R.id.ratingSpinner);
        sortBySpinner = findViewById(R.id.sortBySpinner);
        sortDirectionSpinner = findViewById(R.id.sortDirectionSpinner);
        nowarnsCheckBox = findViewById(R.id.nowarnsCheckBox);
        gvCheckBox = findViewById(R.id.gvCheckBox);
        mcdCheckBox = findViewById(R.id.mcdCheckBox);
        nowarnsapplyCheckBox = findViewById(R.id.nowarnsapplyCheckBox);
        rCheckBox = findViewById(R.id.rCheckBox);
        uCheckBox = findViewById(R.id.uCheckBox);
        ffCheckBox = findViewById(R.id.ffCheckBox);
        fmCheckBox = findViewById(R.id.fmCheckBox);
        genCheckBox = findViewById(R.id.genCheckBox);
        mmCheckBox = findViewById(R.id.mmCheckBox);
        multiCheckBox = findViewById(R.id.multiCheckBox);
        otherCheckBox = findViewById(R.id.otherCheckBox);
        completeCheckBox = findViewById(R.id.completeCheckBox);
        singleChapterCheckBox = findViewById(R.id.singleChapterCheckBox);
        titleEditText = findViewById(R.id.titleEditText);
        authorEditText = findViewById(R.id.authorEditText);
        dateEditText = findViewById(R.id.dateEditText);
        fandomsEditText = findViewById(R.id.fandomsEditText);
        charactersEditText = findViewById(R.id.charactersEditText);
        relEditText1 = findViewById(R.id.relationshipEditText1);
        relEditText2 = findViewById(R.id.relationshipEditText2);
        wordCountEd = findViewById(R.id.wordCountEditText);
        wordCountMaxEd = findViewById(R.id.wordCountMaxEditText);
        relationshipsClearBtn = findViewById(R.id.relationshipsClearBtn);
        wordcountClearBtn = findViewById(R.id.wordcountClearBtn);
        dateClearBtn = findViewById(R.id.dateClearBtn);
        fandomsClearBtn = findViewById(R.id.fandomsClearBtn);
        titleClearButton = findViewById(R.id.titleClearBtn);
        authorClearButton = findViewById(R.id.authorClearBtn);
        charactersClearBtn = findViewById(R.id.charactersClearBtn);
        kudosEd = findViewById(R.id.kudosEditText);
        hitsEd = findViewById(R.id.hitsEditText);
        commentsEd = findViewById(R.id.commentsEditText);
        bookmarksEd = findViewById(R.id.bookmarksEditText);
        kudosMaxEd = findViewById(R.id.kudosMaxEditText);
        hitsMaxEd = findViewById(R.id.hitsMaxEditText);
        commentsMaxEd = findViewById(R.id.commentsMaxEditText);
        bookmarksMaxEd = findViewById(R.id.bookmarksMaxEditText);
        firstFicCheckBox = findViewById(R.id.firstFicCheckBox);
        bgLayout = findViewById(R.id.backgroudLayout);

        // These tag strings are what fillQuery adds to query.warnings and query.categories and
        // what loadValuesFromPrefs matches saved ids against, so both sides depend on them staying
        // the same.
        nowarnsCheckBox.setTag("14");
        gvCheckBox.setTag("17");
        mcdCheckBox.setTag("18");
        nowarnsapplyCheckBox.setTag("16");
        rCheckBox.setTag("19");
        uCheckBox.setTag("20");

        ffCheckBox.setTag("116");
        fmCheckBox.setTag("22");
        genCheckBox.setTag("21");
        mmCheckBox.setTag("23");
        multiCheckBox.setTag("2246");
        otherCheckBox.setTag("24");

        // Only these boxes close the keyboard on Done or Enter. The count boxes for kudos, hits,
        // comments and bookmarks are not given this listener.
        includeTagsEd.setOnEditorActionListener(enterListener);
        excludeTagsEd.setOnEditorActionListener(enterListener);
        authorEditText.setOnEditorActionListener(enterListener);
        titleEditText.setOnEditorActionListener(enterListener);
        dateEditText.setOnEditorActionListener(enterListener);
        fandomsEditText.setOnEditorActionListener(enterListener);
        charactersEditText.setOnEditorActionListener(enterListener);
        relEditText1.setOnEditorActionListener(enterListener);
        relEditText2.setOnEditorActionListener(enterListener);
        wordCountEd.setOnEditorActionListener(enterListener);
        wordCountMaxEd.setOnEditorActionListener(enterListener);

        // InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        int noSuggestions = 0x00080000;
        // The same boxes that get enterListener have their input type replaced with this value.
        includeTagsEd.setInputType(noSuggestions);
        excludeTagsEd.setInputType(noSuggestions);
        authorEditText.setInputType(noSuggestions);
        titleEditText.setInputType(noSuggestions);
        dateEditText.setInputType(noSuggestions);
        fandomsEditText.setInputType(noSuggestions);
        charactersEditText.setInputType(noSuggestions);
        relEditText1.setInputType(noSuggestions);
        relEditText2.setInputType(noSuggestions);
        wordCountEd.setInputType(noSuggestions);
        wordCountMaxEd.setInputType(noSuggestions);
    }

}

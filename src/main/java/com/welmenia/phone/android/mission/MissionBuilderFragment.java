/*
 * A ten-section form whose text boxes are restored from, and saved to, the default shared
 * preferences, with each section's indicator shown as a ring or a filled circle depending on
 * whether its required boxes hold text. onCreateView builds the Section and Field helpers against
 * the newly inflated scroll view, so they can only be created after _scrollView is assigned and
 * after onAttach has set _preferences. The create button checks every required box in section
 * order, stopping at the first empty one, and otherwise sets the finish flag and swaps in the
 * editor fragment. A one-shot layout listener sizes a vertical line running from the first
 * indicator down to the last box.
 */
package com.welmenia.phone.android.mission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;
import com.welmenia.phone.android.window.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class MissionBuilderFragment extends BaseFragment
{
    /**
     * Capacity hint for _sections, matching the ten sections that onCreateView adds.
     */
    private static final int NUMBER_SECTIONS = 10;
    /**
     * Preference keys under which each box's text is saved; each Field is built with one of these
     * keys.
     */
    static final String PREFERENCE_MB_ONE_ONE = "preference_mb_one_one";
    static final String PREFERENCE_MB_ONE_TWO = "preference_mb_one_two";
    static final String PREFERENCE_MB_TWO_ONE = "preference_mb_two_one";
    static final String PREFERENCE_MB_TWO_TWO = "preference_mb_two_two";
    static final String PREFERENCE_MB_THREE_ONE = "preference_mb_three_one";
    static final String PREFERENCE_MB_FOUR_ONE = "preference_mb_four_one";
    static final String PREFERENCE_MB_FIVE_ONE = "preference_mb_five_one";
    static final String PREFERENCE_MB_SIX_ONE = "preference_mb_six_one";
    static final String PREFERENCE_MB_SEVEN_ONE = "preference_mb_seven_one";
    static final String PREFERENCE_MB_EIGHT_ONE = "preference_mb_eight_one";
    static final String PREFERENCE_MB_EIGHT_TWO = "preference_mb_eight_two";
    static final String PREFERENCE_MB_EIGHT_THREE = "preference_mb_eight_three";
    static final String PREFERENCE_MB_NINE_ONE = "preference_mb_nine_one";
    static final String PREFERENCE_MB_NINE_TWO = "preference_mb_nine_two";
    static final String PREFERENCE_MB_NINE_THREE = "preference_mb_nine_three";
    static final String PREFERENCE_MB_NINE_FOUR = "preference_mb_nine_four";
    static final String PREFERENCE_MB_NINE_FIVE = "preference_mb_nine_five";
    static final String PREFERENCE_MB_NINE_SIX = "preference_mb_nine_six";
    static final String PREFERENCE_MB_TEN_ONE = "preference_mb_ten_one";
    static final String PREFERENCE_MB_TEN_TWO = "preference_mb_ten_two";
    static final String PREFERENCE_MB_TEN_THREE = "preference_mb_ten_three";
    static final String PREFERENCE_MB_TEN_FOUR = "preference_mb_ten_four";
    /**
     * Boolean preference that onAttach sets to false and the create button sets to true.
     */
    public static final String KEY_FINISH_BUILD_MISSION = "key_finish_build_mission";

    /**
     * One shared instance, so the same object is reattached each time; each onCreateView clears
     * _sections before it adds the ten sections of the new view.
     */
    private static final MissionBuilderFragment INSTANCE = new MissionBuilderFragment();
    /**
     * Each Field constructor reads saved text through this, so it must be assigned before
     * onCreateView builds the sections.
     */
    private SharedPreferences _preferences;
    private final List<Section> _sections = new ArrayList<>(NUMBER_SECTIONS);
    /**
     * Root of the current view; Section and Field resolve every widget through it by id, so it
     * must be set before any of them is constructed.
     */
    private ScrollView _scrollView;

    public static MissionBuilderFragment getInstance()
    {
        return INSTANCE;
    }

    public MissionBuilderFragment()
    {
        _fragmentId = MainActivity.FRAGMENT_ID_MISSION;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        _title = getString(R.string.mission_builder);
        // Assigned here because the Field constructors in onCreateView restore their text from it.
        _preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Reset the finish flag in preferences
        _preferences.edit().putBoolean(KEY_FINISH_BUILD_MISSION, false).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated first, because each Section and Field constructor below calls findViewById on
        // _scrollView.
        _scrollView = (ScrollView) inflater.inflate(R.layout.fragment_mission_builder, container, false);

        // Create each section
        _sections.clear();
        // The order of these adds is the order verifyAllFieldsNotEmpty walks, so the first empty
        // required box in this order is the one that gets the error.
        _sections.add(new Section(R.id.section_one_indicator,
                new Field(R.id.section_one_box_one, PREFERENCE_MB_ONE_ONE),
                new Field(R.id.section_one_box_two, PREFERENCE_MB_ONE_TWO)));
        _sections.add(new Section(R.id.section_two_indicator,
                new Field(R.id.section_two_box_one, PREFERENCE_MB_TWO_ONE),
                new Field(R.id.section_two_box_two, PREFERENCE_MB_TWO_TWO)));
        _sections.add(new Section(R.id.section_three_indicator,
                new Field(R.id.section_three_box_one, PREFERENCE_MB_THREE_ONE)));
        _sections.add(new Section(R.id.section_four_indicator,
                new Field(R.id.section_four_box_one, PREFERENCE_MB_FOUR_ONE)));
        _sections.add(new Section(R.id.section_five_indicator,
                new Field(R.id.section_five_box_one, PREFERENCE_MB_FIVE_ONE)));
        _sections.add(new Section(R.id.section_six_indicator,
                new Field(R.id.section_six_box_one, PREFERENCE_MB_SIX_ONE)));
        _sections.add(new Section(R.id.section_seven_indicator,
                new Field(R.id.section_seven_box_one, PREFERENCE_MB_SEVEN_ONE)));
        // Boxes two and three of this section pass false, so they never count as empty: they
        // neither block the create button nor keep the indicator as a ring.
        _sections.add(new Section(R.id.section_eight_indicator,
                new Field(R.id.section_eight_box_one, PREFERENCE_MB_EIGHT_ONE),
                new Field(R.id.section_eight_box_two, PREFERENCE_MB_EIGHT_TWO, false),
                new Field(R.id.section_eight_box_three, PREFERENCE_MB_EIGHT_THREE, false)));
        _sections.add(new Section(R.id.section_nine_indicator,
                new Field(R.id.section_nine_box_one, PREFERENCE_MB_NINE_ONE),
                new Field(R.id.section_nine_box_two, PREFERENCE_MB_NINE_TWO),
                new Field(R.id.section_nine_box_three, PREFERENCE_MB_NINE_THREE),
                new Field(R.id.section_nine_box_four, PREFERENCE_MB_NINE_FOUR),
                new Field(R.id.section_nine_box_five, PREFERENCE_MB_NINE_FIVE),
                new Field(R.id.section_nine_box_six, PREFERENCE_MB_NINE_SIX)));
        _sections.add(new Section(R.id.section_ten_indicator,
                new Field(R.id.section_ten_box_one, PREFERENCE_MB_TEN_ONE),
                new Field(R.id.section_ten_box_two, PREFERENCE_MB_TEN_TWO),
                new Field(R.id.section_ten_box_three, PREFERENCE_MB_TEN_THREE),
                new Field(R.id.section_ten_box_four, PREFERENCE_MB_TEN_FOUR)));

        // Set button to create mission statement
        _scrollView.findViewById(R.id.create_mission_statement).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // On failure nothing else happens here; verifyAllFieldsNotEmpty has already marked
                // the first empty box.
                if (verifyAllFieldsNotEmpty())
                {
                    // Mark the mission as built in preferences
                    _preferences.edit().putBoolean(KEY_FINISH_BUILD_MISSION, true).apply();

                    // Make sure software keyboard is closed
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    // Replace the fragment
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, MissionBuilderEditorFragment.getInstance()).commit();
                }
            }
        });

        // Set button to clear all fields in Mission Builder
        _scrollView.findViewById(R.id.clear_fields).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Fields are cleared only from the positive button; the cancel button has a null
                // listener, so it just dismisses the dialog.
                new CustomAlertDialogBuilder(getActivity()).setTitle(R.string.dialog_title_warning)
                        .setMessage(R.string.mission_builder_dialog_clear_fields)
                        .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearAllFields();
                                // After every box has been emptied, the view is scrolled back to
                                // the top so the first section is visible.
                                _scrollView.fullScroll(ScrollView.FOCUS_UP);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        // After the first layout, stretch the line from the first indicator down to the last field
        _scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom)
            {
                // Removed on the first call, so the line is sized once after the first layout;
                // later layout changes do not resize it.
                v.removeOnLayoutChangeListener(this);

                // Get the position of the scroll view in the window
                int[] scrollViewLocation = new int[2];
                v.getLocationInWindow(scrollViewLocation);

                // Need to clear the line from the holder before adding it again
                RelativeLayout relative = (RelativeLayout) v.findViewById(R.id.holder);
                RelativeLayout line = (RelativeLayout) v.findViewById(R.id.line);
                RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) line.getLayoutParams();
                // The line is taken out here and re-added at the end with new params at index 0,
                // which makes it the first child of the holder.
                relative.removeView(line);

                // First indicator
                View topIndicator = v.findViewById(R.id.section_one_indicator);

                // Start point
                int leftMargin = (topIndicator.getLeft() + (topIndicator.getWidth() / 2)) - 5;
                // getLeft and getTop are relative to the indicator's parent, so both margins
                // assume that parent shares the holder's coordinates.
                int topMargin = topIndicator.getTop() + (topIndicator.getHeight() / 2);

                // Figure out where the last field is and how tall the line must be
                View lastField = v.findViewById(R.id.section_ten_box_four);
                int[] locationInWindow = new int[2];
                lastField.getLocationInWindow(locationInWindow);
                // The field's window y is made relative to the scroll view by subtracting
                // scrollViewLocation[1], so the line runs from the first indicator's centre to the bottom of
                // the last box; with field y 2000, scroll view y 200, top 60 and height 50 the
                // result is 1790.
                int lineHeight = (locationInWindow[1] - topMargin + lastField.getHeight()) - scrollViewLocation[1];

                // Only the left and top margins position the line inside the holder; its height
                // sets where it ends.
                lineParams.setMargins(leftMargin, topMargin, 0, 0);
                lineParams.height = lineHeight;
                lineParams.width = 10;
                // Inserted at index 0 so the line comes before the indicators and boxes in the
                // holder's child order.
                relative.addView(line, 0, lineParams);
            }
        });

        return _scrollView;
    }

    /**
     * Returns at the first required empty box after marking it, so at most one error is shown per
     * click; optional boxes never fail because their isEmpty is always false.
     */
    private boolean verifyAllFieldsNotEmpty()
    {
        for (Section section : _sections)
        {
            Field[] fields = section.getFields();
            for (Field field : fields)
            {
                if (field.isEmpty())
                {
                    field.markError();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each Field empties its box and removes its saved value; the resulting text change reaches
     * each section's watcher, which turns its indicator back to a ring.
     */
    private void clearAllFields()
    {
        for (Section section : _sections)
        {
            section.clearFields();
        }
    }

    /**
     * Groups one indicator with its boxes and shares a single watcher across them, so an edit in
     * any box recomputes the state of the whole section.
     */
    private class Section
    {
        private final TextWatcher _watcher = new GroupTextWatcher();
        private final TextView _indicator;
        private final Field[] _fields;

        /**
         * The varargs Fields are built before this runs, so their restored text is already set
         * before the watcher is attached; the setIndicators call at the end computes the starting
         * state that the watcher did not see.
         */
        private Section(int indicatorId, Field... fields)
        {
            _indicator = (TextView) _scrollView.findViewById(indicatorId);
            _fields = fields;

            // Add the text watchers
            for (Field field : _fields)
            {
                field.setTextWatcher(_watcher);
            }

            // Sets the drawables
            setIndicators();
        }

        private Field[] getFields()
        {
            return _fields;
        }

        private void clearFields()
        {
            for (Field field : _fields)
            {
                field.clearText();
            }
        }

        private void changeToIncomplete()
        {
            _indicator.setBackgroundResource(R.drawable.ic_mission_builder_ring);
            // Resolves colours through the activity, so this only works while the fragment is
            // attached.
            _indicator.setTextColor(getActivity().getResources().getColor(R.color.fc_teal));
        }

        private void changeToComplete()
        {
            _indicator.setBackgroundResource(R.drawable.ic_mission_builder_circle);
            _indicator.setTextColor(getActivity().getResources().getColor(R.color.fc_ivory));
        }

        /**
         * Clears the error on each box it visits until it reaches the first empty one, then shows
         * the ring and returns, so later boxes keep any error; for example, section eight with
         * only box one filled shows the circle, because its other boxes are optional.
         */
        private void setIndicators()
        {
            for (Field field : _fields)
            {
                field.clearError();
                if (field.isEmpty())
                {
                    changeToIncomplete();
                    return;
                }
            }
            changeToComplete();
        }

        private class GroupTextWatcher implements TextWatcher
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit in one of the section's boxes re-runs the indicator check, which also
                // clears the error on the boxes it passes.
                setIndicators();
            }
        }
    }

    /**
     * Binds a box id to a preference key; the EditText is looked up again on each use rather than
     * stored.
     */
    private class Field
    {
        private int _fieldId;
        private final String _sharedPreferenceKey;
        /**
         * When false, isEmpty always returns false for this box.
         */
        private final boolean _isRequired;

        private Field(int fieldId, String sharedPreferenceKey)
        {
            this(fieldId, sharedPreferenceKey, true);
        }

        /**
         * Restores saved text; getString returns null when the key is absent, and setText(null)
         * leaves the box empty.
         */
        private Field(int fieldId, final String sharedPreferenceKey, boolean isRequired)
        {
            _fieldId = fieldId;
            _sharedPreferenceKey = sharedPreferenceKey;
            _isRequired = isRequired;

            // Get the text box and restore the saved text
            final EditText field = getField();
            field.setText(_preferences.getString(sharedPreferenceKey, null));

            // Add the on focus change listener
            field.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Saves on every focus change, whether gained or lost, so typed text is stored
                    // only once focus moves.
                    if (field.getText() != null)
                    {
                        _preferences.edit().putString(_sharedPreferenceKey, field.getText().toString()).apply();
                    }
                }
            });
        }

        private EditText getField()
        {
            return (EditText) _scrollView.findViewById(_fieldId);
        }

        private boolean isEmpty()
        {
            // TextUtils.isEmpty is true for null or zero-length text, so a box holding only a
            // space counts as filled.
            return _isRequired && TextUtils.isEmpty(getField().getText());
        }

        private void clearText()
        {
            getField().setText(null);
            // Putting null for a key removes it, so the next restore reads the null default.
            _preferences.edit().putString(_sharedPreferenceKey, null).apply();
        }

        private void clearError()
        {
            getField().setError(null);
        }

        /**
         * Sets the required-field error, then clears and requests focus; clearing first makes the
         * request a fresh focus change even if the box already had focus, and that change also
         * fires the save listener.
         */
        private void markError()
        {
            getField().setError(getString(R.string.error_field_required));

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getField().clearFocus();
                    getField().requestFocus();
                }
            });
        }

        private void setTextWatcher(TextWatcher watcher)
        {
            // Adds a listener rather than replacing one; fresh Fields and views are built on each
            // onCreateView.
            getField().addTextChangedListener(watcher);
        }
    }
}

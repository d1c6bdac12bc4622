/*
 * Presents the 49 contract items as an expandable list of weeks and days. refresh() loads each
 * item by id from an ORMLite DAO and keeps only the weeks that still have days after the _which
 * filter. Group rows show a week label. Child rows show a checkbox, a notes icon and a day text
 * built from PATTERN and a date counted from the stored start date. Ticking a checkbox writes the
 * completed flag back through the DAO and then calls ContractPagerAdapter.refresh(); _currentDay
 * decides which rows can be ticked and which one is highlighted.
 */
package com.welmenia.phone.android.contract;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.widget.CustomTextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

class ContractExpandableListAdapter extends BaseExpandableListAdapter {

    private static final int CONTRACT_NUMBER_CHILDREN_PER_GROUP = 7;

    /**
     * Seven weeks of seven days each, so refresh() asks for ids 1 through 49.
     */
    private static final int CONTRACT_NUMBER_GROUPS = 7;

    /**
     * 1-based day number counted from the start date; rows with a higher pk get a disabled
     * checkbox, and the row equal to it is highlighted.
     */
    private final int _currentDay;

    private final int _currentWeek;

    private final String PATTERN;

    /**
     * Date of day 1; day n is shown as START_DATE plus n - 1 days.
     */
    private final LocalDate START_DATE;

    private final int COLOR_IVORY;

    private Dao<ContractItem, Long> _dao;

    private LayoutInflater _inflater;

    private ExpandableListView _expandableListView;

    /**
     * Holds only weeks that kept at least one day, so a group position need not equal week number
     * minus one.
     */
    private List<ContractWeek> _weeks = new ArrayList<ContractWeek>(CONTRACT_NUMBER_CHILDREN_PER_GROUP);

    /**
     * 0 keeps every item, 1 only completed ones, 2 only open ones.
     */
    private int _which;

    ContractExpandableListAdapter(Activity context, ExpandableListView listView, int which, int currentWeek, int currentDay) {

        _currentWeek = currentWeek;
        _currentDay = currentDay;
        _which = which;

        try {
            _dao = ApplicationController.getHelper().getContractDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Runs before the inflater and strings are set; refresh() reads only _dao and _which, and
        // rows are built later when the list asks for views.
        refresh();
        _inflater = context.getLayoutInflater();
        _expandableListView = listView;
        PATTERN = context.getString(R.string.contract_algorithm_day);
        START_DATE = new LocalDate(PreferenceManager.getDefaultSharedPreferences(context).getLong(ContractFragment.KEY_CONTRACT_START_DATE, 0));
        COLOR_IVORY = context.getResources().getColor(R.color.fc_ivory);

    }

    void refresh() {
        _weeks.clear();
        try {
            for (int w = 0; w < CONTRACT_NUMBER_GROUPS; w++) {
                List<ContractDay> days = new ArrayList<ContractDay>(CONTRACT_NUMBER_CHILDREN_PER_GROUP);
                for (int d = 0; d < CONTRACT_NUMBER_CHILDREN_PER_GROUP; d++) {
                    // Ids follow week then day, e.g. w = 2, d = 3 gives id 18.
                    ContractItem item = _dao.queryForId(getIdFromGroupandChild(w, d));
                    // Any other _which value adds no days, leaving the list with no weeks.
                    switch (_which) {
                        case 0:
                            days.add(new ContractDay(item));
                            break;
                        case 1:
                            if (item.isCompleted()) {
                                days.add(new ContractDay(item));
                            }
                            break;
                        case 2:
                            if (!item.isCompleted()) {
                                days.add(new ContractDay(item));
                            }
                            break;
                    }
                }
                if (!days.isEmpty()) {
                    // w + 1 stores the 1-based week number, which getGroupId() returns and the
                    // fragment matches against its current week.
                    _weeks.add(new ContractWeek(w + 1, days));
                }
            }
            notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    List<ContractWeek> getWeeks() {
        return _weeks;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = _inflater.inflate(R.layout.contract_week_list_entry, parent, false);
        }
        TextView view = (TextView) convertView;
        view.setText(getGroup(groupPosition).getWeek());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder holder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.contract_day_list_entry, parent, false);
            holder = new ChildViewHolder();
            holder._checkbox = (CheckBox) convertView.findViewById(R.id.day_contract_checkbox);
            final CheckBox checkbox = holder._checkbox;
            // Posted so the row has been laid out and getHeight() and getLeft() return real
            // bounds.
            holder._checkbox.post(new Runnable() {
                @Override
                public void run() {
                    //Extend the checkbox's touch area over the row up to the day text
                    Rect delegateArea = new Rect();
                    if (View.class.isInstance(checkbox.getParent())) {
                        View view = (View) checkbox.getParent();
                        // In the row's own coordinates: its full height, and the left stays 0, so
                        // it spans from the row's left edge up to the day text.
                        delegateArea.top = 0;
                        delegateArea.bottom = view.getHeight();
                        delegateArea.right = view.findViewById(R.id.day).getLeft();
                        TouchDelegate expandedArea = new TouchDelegate(delegateArea, checkbox);
                        view.setTouchDelegate(expandedArea);
                    }
                }
            });
            holder._day = (CustomTextView) convertView.findViewById(R.id.day);
            holder._notes = (ImageView) convertView.findViewById(R.id.day_contract_notes);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        ContractDay day = getChild(groupPosition, childPosition);

        // Days after today cannot be ticked yet: with _currentDay 5, day 3 is enabled and day 6 is
        // not.
        if (day.getPk() > _currentDay) {
            holder._checkbox.setEnabled(false);
        } else {
            holder._checkbox.setEnabled(true);
        }
        // Set on every bind in both branches because recycled rows keep the previous row's
        // background.
        if (day.getPk() == _currentDay)
            convertView.setBackgroundColor(Color.GREEN);
        else
            convertView.setBackgroundColor(COLOR_IVORY);

        // The notes icon appears only when the item has notes text; null and empty both hide it.
        if (TextUtils.isEmpty(day.getItem().getNotes()))
            holder._notes.setVisibility(View.GONE);
        else
            holder._notes.setVisibility(View.VISIBLE);

        // A new listener is set on each bind so a recycled checkbox acts on the row it now shows,
        // not the one it was inflated for.
        holder._checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs, so this is the new state.
                boolean isChecked = ((Checkable) v).isChecked();
                ((Checkable) v).setChecked(isChecked);
                // The item is looked up again at click time from the current _weeks by position.
                ContractItem item = getChild(groupPosition, childPosition).getItem();
                item.setCompleted(isChecked);
                try {
                    _dao.update(item);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                ContractPagerAdapter.refresh();
            }
        });

        // E.g. pk 8 gives START_DATE plus 7 days, the first day of week 2.
        holder._day.setText(String.format(PATTERN, day.getDayOfWeek(), ApplicationController.getPrettyDate(START_DATE.plusDays((int) day.getPk() - 1).toDate())));
        // setChecked does not fire an OnClickListener, so binding a row writes nothing to the DAO.
        holder._checkbox.setChecked(day.getItem().isCompleted());
        return convertView;

    }

    @Override
    public int getGroupCount() {
        return _weeks.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getDays().size();
    }

    @Override
    public ContractWeek getGroup(int groupPosition) {
        return _weeks.get(groupPosition);
    }

    @Override
    public ContractDay getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getDays().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return _weeks.get(groupPosition).getWeekNumber();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getPk();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private long getIdFromGroupandChild(int group, int child) {
        // Inverse of ContractItem.getWeek() and getDayOfWeek(): group 6, child 6 gives 49, which
        // is week 7, day 7.
        return (group * CONTRACT_NUMBER_CHILDREN_PER_GROUP) + child + 1;
    }

    /**
     * Cached on the row through setTag so a recycled row skips the findViewById lookups.
     */
    private class ChildViewHolder {
        CheckBox _checkbox;
        TextView _day;
        ImageView _notes;
    }
}

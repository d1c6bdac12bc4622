/*
 * Shows the current week's tasks in an expandable list, with a sliding bottom panel listing
 * previous weeks. Each onResume rereads every week newest first and rolls weeks over: if the
 * newest is still running it becomes the current week; otherwise that ended week is deleted when
 * it has no tasks or else given its completion counts, and a new week starting on the configured
 * weekday is created. Afterwards _weeks holds only earlier weeks, and _previousWeekTasks holds the
 * tasks of the first of them or is empty; the import menu offers those tasks for copying into the
 * current week. Tapping a previous week opens BigRocksActivity for it.
 */
package com.welmenia.phone.android.bigrocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;
import com.welmenia.phone.android.window.BaseFragment;
import com.welmenia.phone.android.window.HasBottomPanel;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.LocalDate;

public class BigRocksFragment
		extends BaseFragment
		implements
			HasBottomPanel {

	/**
	 * One shared instance, so fields such as _isBottomPanelOpen outlive each view the fragment
	 * creates.
	 */
	private static final BigRocksFragment INSTANCE = new BigRocksFragment();

	public static BigRocksFragment getInstance() {
		return INSTANCE;
	}

	private Week _currentWeek;
	private List<Week> _weeks;
	private List<Task> _previousWeekTasks;
	private List<Role> _roles;

	private SlidingUpPanelLayout _bottomPanel;
	private ExpandableListView _expandableListView;
	private ListView _previousWeeks;
	private ImageView _dragZone;
	private BigRocksOneWeekExpandableListAdapter _adapter;

	private boolean _isBottomPanelOpen;

	public BigRocksFragment() {
		_fragmentId = MainActivity.FRAGMENT_ID_ROCKS;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_title = getString(R.string.big_rocks);
	}

	private void addNewWeek()
			throws SQLException {
		// The week-start setting is a day number stored as text, defaulting to "1", and is used as
		// a Joda day of week (1 Monday to 7 Sunday).
		int startingDayOfWeek = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(getString(R.string.setting_key_week_start), "1"));

		LocalDate now = LocalDate.now();
		LocalDate weekStart = now.withDayOfWeek(startingDayOfWeek);
		// withDayOfWeek stays inside today's Monday-to-Sunday week, so a start day later in that
		// week is stepped back a week; e.g. on a Tuesday with start day 7, the coming Sunday is
		// after today, so the week runs from the previous Sunday to the Saturday six days later.
		if(weekStart.isAfter(now)) {
			weekStart = now.minusWeeks(1);
			weekStart = weekStart.withDayOfWeek(startingDayOfWeek);
		}
		LocalDate weekEnd = weekStart.plusWeeks(1).minusDays(1);

		// Dates are saved as yyyy-MM-dd text, which onResume parses back.
		_currentWeek = new Week(weekStart.toString(), weekEnd.toString());
		ApplicationController.getHelper().getWeekDao().create(_currentWeek);
	}

	private void setCurrentWeek()
			throws SQLException {
		// While the newest week is still first in _weeks, this call loads that week's own tasks;
		// after it is removed, the second call loads the tasks of the week before it.
		getPreviousWeekTasks();

		_currentWeek = _weeks.remove(0);
		_currentWeek.setTasks(_previousWeekTasks);

		if(!_weeks.isEmpty()) {
			getPreviousWeekTasks();
		}
		else {
			_previousWeekTasks = new ArrayList<Task>(0);
		}
	}

	private void getPreviousWeekTasks()
			throws SQLException {
		if(!_weeks.isEmpty()) {
			List<TaskWeek> taskWeeks = ApplicationController
					.getHelper()
					.getTaskWeekDao()
					.queryForEq("_week_id", _weeks.get(0).getPk());
			_previousWeekTasks = new ArrayList<Task>(taskWeeks.size());
			for(TaskWeek tw : taskWeeks) {
				_previousWeekTasks.add(tw.getTask());
			}
		}
	}

	private void savePreviousWeekCompletion()
			throws SQLException {
		Week previousWeek = _weeks.get(0);
		int completed = 0;
		for(Task t : _previousWeekTasks) {
			// Only tasks completed in this very week count; e.g. 5 tasks with 3 marked done in it
			// store 3 of 5.
			if(t.getCompletedWeek() != null && t.getCompletedWeek().getPk().equals(previousWeek.getPk())) {
				completed++;
			}
		}
		previousWeek.setCompletedTasks(completed);
		previousWeek.setTotalTasks(_previousWeekTasks.size());
		ApplicationController.getHelper().getWeekDao().update(previousWeek);
	}

	private void removePreviousWeek()
			throws SQLException {
		// Deletes the row and drops it from the list, so _weeks.get(0) becomes the next older
		// week.
		ApplicationController.getHelper().getWeekDao().delete(_weeks.remove(0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_bottomPanel = (SlidingUpPanelLayout)inflater.inflate(R.layout.fragment_big_rocks, container, false);

		_dragZone = (ImageView)_bottomPanel.findViewById(R.id.big_rocks_drag_zone);

		_bottomPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelCollapsed(View panel) {
				_isBottomPanelOpen = false;
				// Rebuilds the options menu, which onCreateOptionsMenu leaves empty while the
				// panel is open.
				getActivity().invalidateOptionsMenu();
				_dragZone.setImageResource(R.drawable.ic_more_btn_green);
			}

			@Override
			public void onPanelExpanded(View panel) {
				_isBottomPanelOpen = true;
				getActivity().invalidateOptionsMenu();
				_dragZone.setImageResource(R.drawable.ic_more_btn_green_reverse);
			}

			@Override
			public void onPanelAnchored(View panel) {
			}
		});

		// The shared instance keeps this flag across views, so a recreated view reopens the panel.
		if(_isBottomPanelOpen) {
			_bottomPanel.expandPane();
		}

		_expandableListView = (ExpandableListView)_bottomPanel.findViewById(R.id.big_rocks);
		_expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView expandableListView,
										View view,
										int groupPos,
										long id) {
				// don't allow the group to expand / collapse
				return true;
			}
		});

		// hack to add some white space to the bottom of the scrollable area
		View v = new View(getActivity());
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getActivity().getResources().getDimensionPixelSize(R.dimen.bottom_panel_height)));
		_expandableListView.addFooterView(v);

		_previousWeeks = (ListView)_bottomPanel.findViewById(R.id.big_rocks_previous_weeks);
		_previousWeeks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long weekId) {
				// The row id from the previous-weeks adapter is passed on as the week id
				// BigRocksActivity looks up.
				startActivity(new Intent(getActivity(), BigRocksActivity.class).putExtra(
						BigRocksActivity.KEY_WEEK_ID, weekId));
			}
		});

		return _bottomPanel;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			/* determine whether or not we need to start a new week */
			_weeks = ApplicationController
					.getHelper()
					.getWeekDao()
					.query(ApplicationController.getHelper()
							.getWeekDao()
							.queryBuilder()
							.orderBy("_pk", false)
							.prepare());
			if(_weeks.isEmpty()) {
				addNewWeek();
				// With no weeks stored there is no previous week, so its task list is empty.
				_previousWeekTasks = new ArrayList<Task>(0);
			}
			else {
				// day after the end of the most recent week
				DateTime endDate = LocalDate
						.parse(_weeks.get(0).getEndDate())
						.plusDays(1)
						.toDateTimeAtStartOfDay();
				// Joda's comparator treats null as now and compares dates only; e.g. for a week
				// ending Saturday, on Saturday the following Sunday is later, so the week is
				// ongoing, while on Sunday the two are equal and the week has ended.
				if(DateTimeComparator.getDateOnlyInstance().compare(endDate, null) > 0) {
					// the most recent week is still ongoing
					setCurrentWeek();
				}
				else {
					// the most recent week has ended
					getPreviousWeekTasks();

					// an ended week without tasks is removed instead of being kept
					if(_previousWeekTasks.isEmpty()) {
						removePreviousWeek();
						// Loads the next older week's tasks; if none is left, the empty list just
						// loaded stays.
						getPreviousWeekTasks();
					}
					else {
						savePreviousWeekCompletion();
					}

					// The new week is not put into _weeks, which keeps only earlier weeks.
					addNewWeek();
				}
			}

			_roles = ApplicationController.getHelper().getRoleDao().queryForEq("_isActive", true);
		}
		catch(SQLException e) {
			e.printStackTrace();
		}

		_adapter = new BigRocksOneWeekExpandableListAdapter(getActivity(), _expandableListView, _currentWeek, _roles);
		_expandableListView.setAdapter(_adapter);

		_previousWeeks.setAdapter(new BigRocksPreviousWeeksListAdapter(getActivity(), _weeks));

		((TextView)getView().findViewById(R.id.this_week)).setText(_currentWeek.getShortDateRange());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// if the bottom panel is open, this menu doesn't apply
		if(!_isBottomPanelOpen && _shouldInflateChildMenu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			inflater.inflate(R.menu.bigrocks, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(R.id.action_import == item.getItemId()) {
			List<Task> importableTasks = new ArrayList<Task>();
			// Only tasks with no completed week are offered for import.
			for(Task task : _previousWeekTasks) {
				if(task.getCompletedWeek() == null) {
					importableTasks.add(task);
				}
			}

			int titleResId;
			String message;

			if(importableTasks.isEmpty()) {
				titleResId = R.string.dialog_notice_title;
				message = getString(R.string.big_rocks_import_no_tasks);
			}
			else {
				titleResId = R.string.dialog_notice_title;

				// The adapter's attemptImport supplies the message text; a SQLException instead
				// gives a warning title and its message.
				try {
					message = _adapter.attemptImport(importableTasks);
				}
				catch(SQLException sqle) {
					titleResId = R.string.dialog_title_warning;
					message = String.format(getString(R.string.big_rocks_import_error), sqle.getMessage());
				}
			}

			new CustomAlertDialogBuilder(getActivity()).setTitle(titleResId)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean isBottomPanelOpen() {
		return _isBottomPanelOpen;
	}

	@Override
	public void closeBottomPanel() {
		// Collapsing triggers onPanelCollapsed, which clears the open flag and refreshes the menu.
		_bottomPanel.collapsePane();
	}
}

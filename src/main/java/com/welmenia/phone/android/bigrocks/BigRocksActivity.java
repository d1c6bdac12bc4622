/*
 * Shows one stored week, found by the id in the launching intent, by handing the week with its
 * tasks and every active role to an expandable list adapter under the week's short date range.
 */
package com.welmenia.phone.android.bigrocks;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.SubActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BigRocksActivity
		extends SubActivity {

	static final String KEY_WEEK_ID = "key_week_id";

	private Week _week;
	private List<Role> _roles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BigRocksFragment puts the tapped row's id here; a missing extra reads as 0.
		long weekId = getIntent().getLongExtra(KEY_WEEK_ID, 0);

		try {
			_roles = ApplicationController.getHelper()
					.getRoleDao()
					.queryForEq("_isActive", true);

			_week = ApplicationController.getHelper().getWeekDao().queryForId(weekId);

			// Tasks reach a week through TaskWeek link rows, so each row is turned into its Task
			// before setTasks.
			List<TaskWeek> taskWeeks = ApplicationController
					.getHelper()
					.getTaskWeekDao()
					.queryForEq("_week_id", weekId);
			List<Task> tasks = new ArrayList<Task>(taskWeeks.size());
			for(TaskWeek tw : taskWeeks) {
				tasks.add(tw.getTask());
			}
			_week.setTasks(tasks);
		}
		catch(SQLException e) {
			e.printStackTrace();
		}

		setContentView(R.layout.activity_big_rocks);

		((TextView)findViewById(R.id.this_week)).setText(_week.getShortDateRange());

		ExpandableListView expandableListView = (ExpandableListView)findViewById(R.id.big_rocks);
		expandableListView.setAdapter(new BigRocksOneWeekExpandableListAdapter(this, expandableListView, _week,
				_roles));
		// Returning true consumes the tap, so groups keep whatever expanded state the adapter
		// gives them.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPos, long id) {
				// don't allow the group to expand / collapse
				return true;
			}
		});
	}
}

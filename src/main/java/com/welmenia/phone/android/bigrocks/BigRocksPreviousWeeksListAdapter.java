/*
 * Lists past weeks, each row showing its short date range and how many of that week's tasks were
 * completed out of the total. getView works out the counts again each time it binds a row, through
 * calculateCompletedTotalCount, which reads all tasks and checks each one's link to the week
 * through the DAOs.
 */
package com.welmenia.phone.android.bigrocks;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.Log;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.widget.CustomTextView;

import java.util.List;

class BigRocksPreviousWeeksListAdapter extends BaseAdapter {

	private List<Week> _weeks;
	
	private LayoutInflater _inflater;
	
	private String _completedAlgorithm;

	BigRocksPreviousWeeksListAdapter(Activity activity, List<Week> weeks) {
		_weeks = weeks;
		_inflater = activity.getLayoutInflater();
		_completedAlgorithm = activity.getString(R.string.big_rocks_completed_algorithm);
	}
	
	/**
	 * Returns {completed, total}. A task counts toward the total when a TaskWeek links it to this
	 * week and its role is active. It also counts as completed when its completion week is this
	 * week. For example, 5 linked tasks of active roles, 3 of them done that week, give {3, 5}. It
	 * runs one link query per task, and any exception is logged and the counts reached so far are
	 * returned.
	 */
	private int[] calculateCompletedTotalCount(Week week) {
		int[] rtrn = new int[] {0, 0};		
		try {
			Dao<Task, Long> dao = ApplicationController.getHelper().getTaskDao();
			Dao<TaskWeek, Long> daoTW = ApplicationController.getHelper().getTaskWeekDao();
			List<Task> tasks = dao.queryForAll();
    
			if (null != tasks) {
				for (Task task : tasks) {
					Week completedWeek = task.getCompletedWeek();
					Role role = task.getRole();
					boolean completed = (null != completedWeek) &&
							completedWeek.getPk().equals(week.getPk());
					boolean isRoleActive = (null != role) && role.isActive();
					boolean isTaskActive = null != daoTW
                              .queryForFirst(daoTW.queryBuilder().where().eq("_task_id", task.getPk()).and().eq("_week_id", week.getPk()).prepare());
					
					if (isTaskActive && isRoleActive) {
						rtrn[1]++;
						if (completed)
							rtrn[0]++;
					}
				}
			}
		} catch (Exception e) {
			Log.e("Cannot calculate completed count.", e);
		}
		return rtrn;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.list_entry, parent, false);
			
			holder = new ViewHolder();
			holder._dates = (CustomTextView) convertView.findViewById(R.id.list_entry_title);
			holder._complete = (CustomTextView) convertView.findViewById(R.id.list_entry_subtitle);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Week week = getItem(position);
		
		holder._dates.setText(week.getShortDateRange());
		
		int[] counts = calculateCompletedTotalCount(week);
		// The format string receives the completed count first, then the total.
		holder._complete.setText(String.format(_completedAlgorithm, counts[0], counts[1]));
			
		return convertView;
	}

	@Override
	public int getCount() {
		return _weeks.size();
	}

	@Override
	public Week getItem(int position) {
		return _weeks.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the week's pk.
		return getItem(position).getPk();
	}

	private class ViewHolder {
		CustomTextView _dates;
		CustomTextView _complete;
	}
}

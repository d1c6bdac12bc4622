/*
 * Shows one week's roles as expandable groups, with each role's tasks as children, and lets the
 * user add, rename, complete and remove them. The constructor sorts the week's tasks into a list
 * held on each Role. Those lists and _roles are the shared state that every view, dialog and
 * attemptImport reads and changes. When the host is not BigRocksActivity the adapter is editable.
 * It then adds a trailing group row for adding a role, and a trailing child row in each role for
 * adding a task, within the caps of eight roles and seven tasks. Each dialog writes through the
 * DAOs, then edits the in-memory lists and calls notifyDataSetChanged so the list redraws.
 */
package com.welmenia.phone.android.bigrocks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CalendarContract;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.database.DatabaseHelper;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class BigRocksOneWeekExpandableListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Cap on group rows. In editable mode the add-role row takes one of these slots, so that row
	 * disappears once eight roles exist.
	 */
	private static final int MAX_ROLES = 8;
	
	/**
	 * Cap on child rows per role, counted the same way: the add-task row only shows while a role
	 * has fewer than seven tasks.
	 */
	private static final int MAX_TASKS = 7;
	
	/**
	 * Background colour given to the text field of every add and edit dialog.
	 */
	private final int COLOR_TRANSPARENT;

	private final InputMethodManager _inputMethodManager;

	private Activity _activity;

	private LayoutInflater _inflater;

	private ExpandableListView _expandableListView;

	private Week _week;

	private List<Role> _roles;
	
	private Dao<Role, Long> _roleDao;
	
	private Dao<Task, Long> _taskDao;
	
	private Dao<TaskWeek, Long> _taskWeekDao;
	
	/**
	 * True when the host is BigRocksActivity. The adapter is then read-only: it has no add rows
	 * and no long-click editing, its checkboxes are disabled, and it shows forwarded markers.
	 */
	private boolean _isPreviousWeek;
	
	/**
	 * The adapter keeps the caller's roles list and changes it in place: it replaces each role's
	 * task list, and later adds and removes roles.
	 */
	BigRocksOneWeekExpandableListAdapter(Activity activity, ExpandableListView listView, Week week, List<Role> roles) {
		super();
		this._activity = activity;
		
		
		if (_activity instanceof BigRocksActivity)
			_isPreviousWeek = true;
		
		_inflater = _activity.getLayoutInflater();
		_expandableListView = listView;
		_week = week;
		_roles = roles;
		// Each role's task list is rebuilt from the week's tasks whose role pk equals its own,
		// compared with equals. Tasks of roles missing from the list are not shown.
		for (Role role : _roles) {
			List<Task> tasks = new ArrayList<Task>();
			for (Task task : _week.getTasks()) {
				if (task.getRole().getPk().equals(role.getPk()))
					tasks.add(task);
			}
			
			role.setTasks(tasks);
		}
		
		// If fetching a DAO throws, the error is only printed and any DAO field not yet set stays
		// null.
		try {
			DatabaseHelper helper = ApplicationController.getHelper();
			_roleDao = helper.getRoleDao();
			_taskDao = helper.getTaskDao();
			_taskWeekDao = helper.getTaskWeekDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
		Resources resources = _activity.getResources();
        COLOR_TRANSPARENT = resources.getColor(android.R.color.transparent);
        
		// Used to show the keyboard when a dialog opens and hide it when a button is pressed.
		_inputMethodManager = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Fills either a role row or the add-role row. With 3 roles while editable, getGroupCount is
	 * 4. Position 3 equals _roles.size() and 3 is below MAX_ROLES, so that row becomes the add
	 * row, and positions 0 to 2 are roles. In read-only mode, or at eight roles, every row is a
	 * role.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		
		// A new row is inflated and its views are cached in a holder set as its tag; a recycled
		// row reuses the holder from its tag.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.big_rocks_role_list_entry, parent, false);
			
			holder = new GroupViewHolder();
			holder._icon = (ImageView) convertView.findViewById(R.id.big_rocks_role_icon);
			holder._name = (TextView) convertView.findViewById(R.id.big_rocks_role_name);
			
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		
		if (_isPreviousWeek ||
				_roles.size() != groupPosition ||
				MAX_ROLES <= _roles.size()) {
			// Recycled rows may carry a click listener from the "add role" row. Clearing it keeps
			// role rows from opening the add dialog.
			convertView.setOnClickListener(null);

			final Role group = getGroup(groupPosition);
			final String name = group.getName();
			
			holder._icon.setVisibility(View.GONE);
			holder._name.setText(name);
			holder._name.setAllCaps(false);
			
			// Long-press editing is set only in the current week. Since the mode is fixed per
			// adapter, read-only rows never get this listener.
			if (!_isPreviousWeek) {
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The field starts with the role's current name and the cursor after its
						// last character.
						final EditText editText = new EditText(_activity);
		                editText.setBackgroundColor(COLOR_TRANSPARENT);
		                editText.setText(name);
		                editText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		                editText.setSelection(name.length());
		                
		                new CustomAlertDialogBuilder(_activity)
			                .setTitle(R.string.edit_role)
			                .setView(editText)
			                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                    	// Renames the Role held in _roles itself, so the redraw shows
			                    	// the new name.
			                    	group.setName(editText.getText().toString());
			                    	try {
										_roleDao.update(group);
									} catch (SQLException e) {
										e.printStackTrace();
									}
			                    	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			                    	BigRocksOneWeekExpandableListAdapter.this.notifyDataSetChanged();
			                    }
			                })
			                .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
			                	@Override
			                	public void onClick(DialogInterface dialog, int whichButton) {
						    		// Focus is cleared and the keyboard hidden first, because the
						    		// confirm dialog that follows has no text field.
						    		editText.clearFocus();
						        	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			                		
	            					new CustomAlertDialogBuilder(_activity)
				        				.setTitle(R.string.big_rocks_dialog_title_delete_role)
				        				.setMessage(String.format(_activity.getString(R.string.big_rocks_dialog_message_delete_role), group.getName()))
				        				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				        					public void onClick(DialogInterface dialog, int whichButton) {
				                	    		// Deleting a role only marks it inactive in the
				                	    		// database. The row leaves the list through its
				                	    		// removal from _roles, and its tasks and their week
				                	    		// links are left stored.
				                	    		group.setActive(false);
				                	        	try {
													_roleDao.update(group);
												} catch (SQLException e) {
													e.printStackTrace();
												}
				                	        	_roles.remove(group);
				                	        	BigRocksOneWeekExpandableListAdapter.this.notifyDataSetChanged();
				                			}
			                			})
			                			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			                				public void onClick(DialogInterface dialog, int whichButton) {
			                					return;
			                				}
			                			}).show();
			                	}
		                	})    
			                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			                    @Override
								public void onClick(DialogInterface dialog, int whichButton) {
			                    	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			                    }
			                })
			                .show();
		                
		                // Focuses the field and toggles the soft keyboard so typing can start at
		                // once; every button of the dialog hides it again.
		                editText.requestFocus();
		                _inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
						// Returning true consumes the long press, so no ordinary click follows it.
						return true;
					}
				});
			}
			
			// Keep every role expanded
			_expandableListView.expandGroup(groupPosition);
			
		} else {
			// A recycled role row's long-click would edit that role.
			convertView.setOnLongClickListener(null);
			// Only the trailing row in editable mode with fewer than eight roles reaches here.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final EditText editText = new EditText(_activity);
	                editText.setBackgroundColor(COLOR_TRANSPARENT);
	                editText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	                
	                new CustomAlertDialogBuilder(_activity)
		                .setTitle(R.string.big_rocks_add_role)
		                .setView(editText)
		                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	// The new role gets this row's group position, which here equals
		                    	// the current role count: 2 when roles 0 and 1 exist.
		                    	Role role = new Role(editText.getText().toString(), groupPosition);
		                    	try {
									_roleDao.create(role);
								} catch (SQLException e) {
									e.printStackTrace();
								}
		                    	// The new role starts with an empty task list because
		                    	// getChildrenCount and getChildView read its task list directly.
		                    	role.setTasks(new ArrayList<Task>());
		                    	_roles.add(role);
		                    	BigRocksOneWeekExpandableListAdapter.this.notifyDataSetChanged();
		                    	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		                    }
		                })
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                    @Override
							public void onClick(DialogInterface dialog, int whichButton) {
		                    	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		                    }
		                })
		                .show();
	                
	                editText.requestFocus();
	                _inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
				}
			});
		
        	holder._icon.setVisibility(View.VISIBLE);
        	holder._name.setAllCaps(true);
        	holder._name.setText(R.string.big_rocks_add_role);
		}
		
		return convertView;
	}

	/**
	 * Fills a task row or the trailing add-task row. With 3 tasks while editable, getChildrenCount
	 * is 4, so the last child, position 3, is the add row. With 7 tasks the count stays 7, and the
	 * last child is a real task because 7 is not below MAX_TASKS.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.big_rocks_task_list_entry, parent, false);
			
			holder = new ChildViewHolder();
			holder._icon = (ImageView) convertView.findViewById(R.id.big_rocks_task_icon);
			holder._checkbox = (CheckBox) convertView.findViewById(R.id.task_complete);
			holder._task = (TextView) convertView.findViewById(R.id.task_name);
			holder._forwarded = (ImageView) convertView.findViewById(R.id.task_forwarded);
			holder._addToCalendar = (ImageView) convertView.findViewById(R.id.add_to_calendar);
			
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		// The add-task branch is decided by the isLastChild flag and the cap, not by the child
		// position alone.
		if (isLastChild && !_isPreviousWeek &&
				MAX_TASKS > getGroup(groupPosition).getTasks().size()) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final EditText editText = new EditText(_activity);
	                editText.setBackgroundColor(COLOR_TRANSPARENT);
	                editText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	                
	                new CustomAlertDialogBuilder(_activity)
		                .setTitle(R.string.big_rocks_add_task)
		                .setView(editText)
		                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	// _roles.get(groupPosition) is the same Role that getGroup returns
		                    	// for this row.
		                    	Task task = new Task(editText.getText().toString(), _roles.get(groupPosition));
		                    	try {
									_taskDao.create(task);
									// The link stores childPosition, which on the add row equals
									// the role's task count, so the stored position matches the
									// new task's index in the list.
									_taskWeekDao.create(new TaskWeek(task, _week, childPosition));
								} catch (SQLException e) {
									e.printStackTrace();
								}
		                    	getGroup(groupPosition).getTasks().add(task);
		                    	BigRocksOneWeekExpandableListAdapter.this.notifyDataSetChanged();
		                    	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		                    }
		                })
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                    @Override
							public void onClick(DialogInterface dialog, int whichButton) {
		                    	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		                    }
		                })
		                .show();
	                
	                editText.requestFocus();
	                _inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
				}
			});
			
        	// A recycled task row's text would open that task's edit dialog.
        	holder._task.setOnLongClickListener(null);
        	holder._task.setLongClickable(false);
        	holder._icon.setVisibility(View.VISIBLE);
        	holder._checkbox.setVisibility(View.GONE);
        	holder._task.setAllCaps(true);
        	holder._task.setText(R.string.big_rocks_add_task);
        	holder._forwarded.setVisibility(View.GONE);
        	holder._addToCalendar.setVisibility(View.GONE);
		} else {
			// Clears any add-task listener that a recycled row may carry.
			convertView.setOnClickListener(null);
			
			final Task child = getChild(groupPosition, childPosition);
			
			final String name = child.getName();
			// The box is ticked only when the task's completion week is this week, compared by pk.
			// A task completed in another week shows unticked.
			boolean checked = (null != child.getCompletedWeek()) &&
					child.getCompletedWeek().getPk().equals(_week.getPk());
			
			holder._icon.setVisibility(View.GONE);
			holder._task.setAllCaps(false);
			// A recycled row's box still holds its former task's listener, so the box is set with
			// none; setting it saves nothing.
			holder._checkbox.setOnCheckedChangeListener(null);
			holder._checkbox.setChecked(checked);
			
			if (_isPreviousWeek) {
				// Previous week
				boolean forwarded = false;
				try {
					// A task counts as forwarded when more than one TaskWeek row links it, meaning
					// it sits in more than one week: 2 links give true, 1 gives false. A failed
					// query leaves it false.
					forwarded = (1 < _taskWeekDao.queryForEq("_task_id", child.getPk()).size());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// The forwarded marker only shows for tasks not completed in this week.
				holder._forwarded.setVisibility(forwarded && !checked ?	View.VISIBLE : View.GONE);
				holder._checkbox.setEnabled(false);
			} else {
				// Current week
				holder._checkbox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
						// Ticking makes this week the task's completion week and unticking clears
						// it. The task is saved at once, with no redraw.
						child.setCompletedWeek(checked ? _week : null);
						try {
							_taskDao.update(child);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
				
				// The long-press is set on the task text, not the row, so in the add-row branch
				// clearing it on _task is enough.
				holder._task.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						final EditText editText = new EditText(_activity);
		                editText.setBackgroundColor(COLOR_TRANSPARENT);
		                editText.setText(name);
		                editText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		                editText.setSelection(name.length());
		                
		                new CustomAlertDialogBuilder(_activity)
			                .setTitle(_activity.getString(R.string.edit_task))
			                .setView(editText)
			                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                    	child.setName(editText.getText().toString());
			                    	try {
										_taskDao.update(child);
									} catch (SQLException e) {
										e.printStackTrace();
									}
			                    	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			                    	BigRocksOneWeekExpandableListAdapter.this.notifyDataSetChanged();
			                	}
	                    	})
			                .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                    	try {
			                			// Delete removes only this week's TaskWeek link for the
			                			// task; the Task row itself stays stored and stays in any
			                			// other weeks.
			                			TaskWeek taskWeek = _taskWeekDao.queryForFirst(_taskWeekDao.queryBuilder().where()
			                				.eq("_task_id", child.getPk()).and()
			            					.eq("_week_id", _week.getPk()).prepare());
									
			                			_taskWeekDao.delete(taskWeek);
			                			// Removes the same Task object from the role's list, which
			                			// the row was built from, so the row goes away on redraw.
			                			getGroup(groupPosition).getTasks().remove(child);
			                			BigRocksOneWeekExpandableListAdapter.this.notifyDataSetChanged();
			                		} catch (SQLException e) {
			                			e.printStackTrace();
			                		}
	                	        	BigRocksOneWeekExpandableListAdapter.this.notifyDataSetChanged();
	                	        	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			                	}
		                	})    
			                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			                    @Override
								public void onClick(DialogInterface dialog, int whichButton) {
			                    	_inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			                	}
			                })
			                .show();
		                
		                editText.requestFocus();
		                _inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
						return true;
					}
				});
				
				// The calendar button only shows in the current week. Read-only rows never set it
				// visible, so they keep the layout's own visibility.
				holder._addToCalendar.setVisibility(View.VISIBLE);
				holder._addToCalendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the calendar's event-insert screen with the task name as its
						// title; this adapter saves nothing itself.
						final Intent intent = new Intent(Intent.ACTION_INSERT)
							.setData(CalendarContract.Events.CONTENT_URI)
							.putExtra(CalendarContract.Events.TITLE, name);
						_activity.startActivity(intent);
					}
				});
			}
			
			holder._checkbox.setVisibility(View.VISIBLE);
        	holder._task.setText(name);
		}
		
		return convertView;
	}
	
	/**
	 * Role count plus one for the add row when editable, capped at MAX_ROLES. With 5 roles the
	 * count is 6; with 8 roles it is 8, not 9, so no add row shows.
	 */
	@Override
	public int getGroupCount() {
		int count = _roles.size();
		
		if (!_isPreviousWeek)
			count++;
		
		return Math.min(MAX_ROLES, count);
	}

	/**
	 * Task count plus one for the add row when editable, capped at MAX_TASKS. With 7 tasks the
	 * count is 7, so no add row shows.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int count = getGroup(groupPosition).getTasks().size();
		
		if (!_isPreviousWeek)
			count++;
		
		return Math.min(MAX_TASKS,  count);
	}

	/**
	 * Returns null for the position just past the last role, which is the add-role row.
	 */
	@Override
	public Role getGroup(int groupPosition) {
		return _roles.size() > groupPosition ? _roles.get(groupPosition) : null;
	}

	/**
	 * Callers must pass a real task position. The add-task row's position equals the task count
	 * and has no Task behind it.
	 */
	@Override
	public Task getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getTasks().get(childPosition);
	}

	/**
	 * Returns -1 for the add-role row and the role's pk otherwise.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return null != getGroup(groupPosition) ? getGroup(groupPosition).getPk() : -1;
	}

	/**
	 * Returns -1 for the add-task row or a position with no role, and the task's pk otherwise.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Role role = getGroup(groupPosition);
		
		if (null != role) {
			List<Task> tasks = role.getTasks();
			if (tasks.size() > childPosition)
				return tasks.get(childPosition).getPk();
		}
		
		return -1;
	}

	/**
	 * Ids are database pks, so a role or task keeps its id as rows are added or removed around it.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// The base class packs both ids into one with the top bit set, so no two children and no
		// child and group (its id is the role pk, or -1) share a value.
		return super.getCombinedChildId(groupId, childId);
	}

	/**
	 * Unlike the child case, the group id is passed through without packing, so a group's combined
	 * id equals its role pk.
	 */
	@Override
	public long getCombinedGroupId(long groupId) {
		return groupId;
	}

	/**
	 * Caches a role row's views so a recycled row needs no findViewById.
	 */
	private class GroupViewHolder {
		private ImageView _icon;
		private TextView _name;
	}

	/**
	 * Caches a task row's views so a recycled row needs no findViewById.
	 */
	private class ChildViewHolder {
		private ImageView _icon;
		private CheckBox _checkbox;
		private TextView _task;
		private ImageView _forwarded;
		private ImageView _addToCalendar;
	}

	/**
	 * Adds the given tasks to this week, each into its own role, and returns a message for the
	 * user. For a role holding 6 tasks, importing two new tasks stores the first at position 6.
	 * The second is refused and reported, because the role is then at MAX_TASKS.
	 */
	String attemptImport(List<Task> importableTasks) throws SQLException {
		StringBuilder sb = new StringBuilder();
		
		for (Task task : importableTasks) {
			// Tasks whose role is not among the shown roles are skipped with no message; indexOf
			// matches roles with Role.equals.
			int index = _roles.indexOf(task.getRole());
			if (-1 != index) {
				Role role = _roles.get(index);
				// A task the role already holds for this week is skipped, so importing the same
				// task twice adds it only once.
				if (!role.getTasks().contains(task)) {
					if (role.getTasks().size() < MAX_TASKS) {
						// The task's position within its role, as stored when adding a task by hand.
						_taskWeekDao.create(new TaskWeek(task, _week, role.getTasks().size()));
						role.getTasks().add(task);
					} else {
						// Each task refused because its role is full adds one issue line,
						// formatted with the task name and then the role name.
						sb.append(String.format(_activity.getString(R.string.big_rocks_import_issue_algorithm), task.getName(), role.getName()));
					}
				}
			}
		}
		
		// If a create throws, the tasks added before it stay added, but this redraw and the
		// message are skipped and the SQLException reaches the caller.
		notifyDataSetChanged();
		
		// With issues the prefix goes before them; with none the whole result is the no-issues
		// text.
		if (0 != sb.length()) {
			sb.insert(0, _activity.getString(R.string.big_rocks_import_issue_prefix));
		} else {
			sb.append(_activity.getString(R.string.big_rocks_import_no_issues));
		}
		
		return sb.toString();
	}

}

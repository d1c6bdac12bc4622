/*
 * Drives the weekly planning screen end to end under Robolectric. Each test signs in, opens the
 * screen from the navigation drawer and works its expandable list of roles and tasks with taps,
 * long presses and dialog buttons, then checks both the views and the rows the database holds. The
 * helpers share the controller and fragment that openFromDrawer stores, so it must run before
 * list, group, child, shown or addTask. Every action that opens a dialog is followed by answer,
 * which acts on the latest shown dialog, so a second dialog must not be opened before the first is
 * answered.
 */
package com.welmenia.phone.android.bigrocks;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;
import com.welmenia.phone.android.database.DatabaseHelper;

import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BigRocksTest {
    /**
     * Set by openFromDrawer; addTask sends its touches through this activity's window, and the
     * week rollover pauses and resumes it.
     */
    private ActivityController<MainActivity> _controller;
    /**
     * Cached once the drawer has switched to it; every list lookup reads this fragment's view.
     */
    private BigRocksFragment _fragment;

    /**
     * The fragment switch does not happen at once, so it idles until the current fragment is a
     * BigRocksFragment before caching it.
     */
    private void openFromDrawer() {
        _controller = TestSupport.launchMain();
        MainActivity main = _controller.get();
        TestSupport.openDrawerItem(main, "Big Rocks");
        TestSupport.idleUntil(() -> main.getCurrentFragment() instanceof BigRocksFragment);
        _fragment = (BigRocksFragment) main.getCurrentFragment();
    }

    private ExpandableListView list() {
        return (ExpandableListView) _fragment.getView().findViewById(R.id.big_rocks);
    }

    /**
     * Builds a fresh group view from the adapter with no view to recycle, so a click on it reaches
     * the listeners bound for that position rather than an on-screen row.
     */
    private View group(int position) {
        return list().getExpandableListAdapter().getGroupView(position, true, null, list());
    }

    /**
     * Only the final child is passed as the last one; with three children, child(g, 2) gets true.
     * That final child is the "add task" row that addTask aims at.
     */
    private View child(int group, int child) {
        int count = list().getExpandableListAdapter().getChildrenCount(group);
        return list().getExpandableListAdapter().getChildView(group, child, child == count - 1, null, list());
    }

    /** Types the text (if any) into the dialog that is showing and presses the button. */
    private static void answer(String text, int button) {
        // Idling first lets a dialog opened by the previous click be shown before it is fetched.
        TestSupport.idleUntil(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text leaves the dialog's view alone, for dialogs that only ask for a button.
        if (text != null)
            ((EditText) shadowOf(dialog).getView()).setText(text);
        // The idle after the click lets the button's handler finish its database and list work
        // before the test reads either.
        dialog.getButton(button).performClick();
        TestSupport.idleUntil(() -> true);
    }

    /** Taps the centre of the shown "add task" row's text as a finger does, through the window. */
    private void addTask(int group, String name) {
        // The add row is the group's last child: with two tasks already in the group its child
        // index is 2.
        long addRow = ExpandableListView.getPackedPositionForChild(group,
                list().getExpandableListAdapter().getChildrenCount(group) - 1);
        // Scrolling to the row makes the list lay it out, since shown only finds rows that are on
        // screen.
        list().setSelection(list().getFlatListPosition(addRow));
        TestSupport.idleUntil(() -> true);
        View text = shown(addRow).findViewById(R.id.task_name);
        int[] at = new int[2];
        // Window coordinates are needed because the events go to the decor view, which routes them
        // down to the row.
        text.getLocationInWindow(at);
        // A down and then an up at the text's centre, which the list takes as a tap on that row.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            _controller.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + text.getWidth() / 2f, at[1] + text.getHeight() / 2f, 0));
        // The tap opens the task-name dialog, which the name fills in and confirms.
        answer(name, BUTTON_POSITIVE);
    }

    /**
     * Picks the import menu item and returns the message of the dialog that reports what was
     * imported.
     */
    private String importTasks() {
        shadowOf(_controller.get()).clickMenuItem(R.id.action_import);
        TestSupport.idleUntil(() -> true);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Takes the first task with that exact name; with none, get(0) throws and the test fails
     * there.
     */
    private static Task task(String name) throws Exception {
        return ApplicationController.getHelper().getTaskDao().queryForEq("_name", name).get(0);
    }

    @Test
    public void planAWeekThenCarryItsUnfinishedTasksIntoTheNext() throws Exception {
        TestSupport.signIn("big_rocks");
        openFromDrawer();
        DatabaseHelper db = ApplicationController.getHelper();
        // The only week, made when the screen first opened.
        Week first = db.getWeekDao().queryForAll().get(0);
        assertEquals(first.getShortDateRange().toString(),
                ((TextView) _fragment.getView().findViewById(R.id.this_week)).getText().toString());
        assertEquals("Sharpen the Saw", ((TextView) group(0).findViewById(R.id.big_rocks_role_name)).getText().toString());
        // Nothing can be imported yet, since there is no earlier week.
        assertEquals("Last week has no unfinished tasks to import.", importTasks());

        // Group 1 is the "add role" row; once Family is added, the row moves down to group 2.
        group(1).performClick();
        answer("Family", BUTTON_POSITIVE);
        group(2).performClick();
        answer("Work", BUTTON_POSITIVE);
        // Two tasks go into the preset role and two into Family.
        addTask(0, "Exercise");
        addTask(0, "Read");
        addTask(1, "Call mum");
        addTask(1, "Temp");
        // Ticks Exercise as done in this week.
        child(0, 0).findViewById(R.id.task_complete).performClick();
        // A long press on Read opens its edit dialog, which renames it.
        child(0, 1).findViewById(R.id.task_name).performLongClick();
        answer("Read a book", BUTTON_POSITIVE);
        // Child (1, 1) is Temp; the neutral button removes it from the week, as the TaskWeek check
        // below shows.
        child(1, 1).findViewById(R.id.task_name).performLongClick();
        answer(null, BUTTON_NEUTRAL);
        // A long press on Work, then neutral and a positive confirmation, makes the role inactive.
        group(2).performLongClick();
        answer(null, BUTTON_NEUTRAL);
        answer(null, BUTTON_POSITIVE);

        assertFalse(db.getRoleDao().queryForEq("_name", "Work").get(0).isActive());
        // The preset role and Family are the two still active.
        assertEquals(2, db.getRoleDao().queryForEq("_isActive", true).size());
        assertEquals(first.getPk(), task("Exercise").getCompletedWeek().getPk());
        assertNull(task("Read a book").getCompletedWeek());
        assertTrue(db.getTaskWeekDao().queryForEq("_task_id", task("Temp").getPk()).isEmpty());
        // Three links remain: Exercise, Read a book and Call mum, with Temp gone.
        assertEquals(3, db.getTaskWeekDao().queryForEq("_week_id", first.getPk()).size());

        // the week ends: the next resume opens a new week and lists the old one
        db.getWeekDao().updateBuilder().updateColumnValue("_startDate", LocalDate.now().minusDays(7).toString())
                .updateColumnValue("_endDate", LocalDate.now().minusDays(1).toString()).update();
        // On resume the screen sees that the stored week has ended and opens a new one.
        _controller.pause().resume();
        TestSupport.idleUntil(() -> true);
        List<Week> weeks = db.getWeekDao().queryForAll();
        assertEquals(2, weeks.size());
        // Reloaded because the rollover has written its counts into the row.
        first = db.getWeekDao().queryForId(first.getPk());
        assertEquals(weeks.get(1).getShortDateRange().toString(),
                ((TextView) _fragment.getView().findViewById(R.id.this_week)).getText().toString());
        ListView previous = (ListView) _fragment.getView().findViewById(R.id.big_rocks_previous_weeks);
        assertEquals(1, previous.getAdapter().getCount());
        View row = previous.getAdapter().getView(0, null, previous);
        assertEquals(first.getShortDateRange().toString(),
                ((TextView) row.findViewById(R.id.list_entry_title)).getText().toString());
        // Exercise was the one done of the three tasks linked to that week.
        assertEquals("1 of 3 completed", ((TextView) row.findViewById(R.id.list_entry_subtitle)).getText().toString());
        assertEquals(1, first.getCompletedTasks());
        assertEquals(3, first.getTotalTasks());

        // the old week, read-only
        previous.performItemClick(row, 0, previous.getAdapter().getItemId(0));
        // The click starts an activity; its intent builds the read-only screen for the old week.
        Intent next = shadowOf(_controller.get()).getNextStartedActivity();
        BigRocksActivity old = Robolectric.buildActivity(BigRocksActivity.class, next).setup().get();
        assertEquals(first.getShortDateRange().toString(), ((TextView) old.findViewById(R.id.this_week)).getText().toString());
        ExpandableListView oldList = (ExpandableListView) old.findViewById(R.id.big_rocks);
        assertEquals(2, oldList.getExpandableListAdapter().getGroupCount());
        // Group 0 holds Exercise and Read a book, with no add row in the read-only list.
        assertEquals(2, oldList.getExpandableListAdapter().getChildrenCount(0));
        View done = oldList.getExpandableListAdapter().getChildView(0, 0, false, null, oldList);
        // Exercise's box shows ticked but cannot be changed.
        assertFalse(done.findViewById(R.id.task_complete).isEnabled());
        assertTrue(((CheckBox) done.findViewById(R.id.task_complete)).isChecked());

        // a full role keeps its unfinished task out of the import
        for (int i = 0; i < 7; i++)
            addTask(1, "Chore " + i);
        // The count equals the seven chores, so a full role shows no add-task row.
        assertEquals(7, list().getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Some tasks were not imported:\n\"Call mum\": the role Family already has the most tasks it can hold.",
                importTasks());
        Week second = weeks.get(1);
        // Read a book was unfinished, so the import linked it to the new week as well.
        assertEquals(2, db.getTaskWeekDao().queryForEq("_task_id", task("Read a book").getPk()).size());
        // Call mum stayed out because Family was full.
        assertEquals(1, db.getTaskWeekDao().queryForEq("_task_id", task("Call mum").getPk()).size());
        // Seven chores plus Read a book make 8.
        assertEquals(8, db.getTaskWeekDao().queryForEq("_week_id", second.getPk()).size());
    }

    @Test
    public void aRoleJustAddedOpensNoDialogWhenTapped() {
        TestSupport.signIn("big_rocks");
        openFromDrawer();
        // Group 1 is the "add role" row before any role is added.
        long secondGroup = ExpandableListView.getPackedPositionForGroup(1);
        // Taps the on-screen row rather than a fresh adapter view, so the same view is reused once
        // the list redraws.
        shown(secondGroup).performClick();
        answer("Family", BUTTON_POSITIVE);
        // the list's own row for the new role, drawn in the place of the "add role" row
        TestSupport.idleUntil(() -> "Family".equals(((TextView) shown(secondGroup).findViewById(R.id.big_rocks_role_name)).getText().toString()));
        // That same view now shows Family, and tapping it must not reopen the add dialog.
        shown(secondGroup).performClick();
        TestSupport.idleUntil(() -> true);
        // The latest dialog is the role-name one, already closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRowDrawnInAnotherRowsPlaceActsForItsOwnEntryAlone() throws Exception {
        TestSupport.signIn("big_rocks");
        LocalDate today = LocalDate.now();
        DatabaseHelper db = ApplicationController.getHelper();
        // An ended week and a current one are made directly in the database.
        Week older = new Week(today.minusDays(7).toString(), today.minusDays(1).toString());
        db.getWeekDao().create(older);
        Week current = new Week(today.toString(), today.plusDays(6).toString());
        db.getWeekDao().create(current);
        // "Now" is done in the current week and "Earlier" in the older one; both are linked to the
        // current week at position 0 of role 1.
        for (Week done : new Week[] { current, older }) {
            Task task = new Task(done == older ? "Earlier" : "Now", db.getRoleDao().queryForId(1L));
            task.setCompletedWeek(done);
            db.getTaskDao().create(task);
            db.getTaskWeekDao().create(new TaskWeek(task, current, 0));
        }
        openFromDrawer();
        // the "add role" row drawn in a role row's place, a task done in another week in the place of one done now
        assertNull(shadowOf(list().getExpandableListAdapter().getGroupView(1, true, group(0), list())).getOnLongClickListener());
        // Child 1 is drawn into child 0's view; binding it must not change the week in which
        // Earlier was completed.
        list().getExpandableListAdapter().getChildView(0, 1, false, child(0, 0), list());
        assertEquals(older.getPk(), task("Earlier").getCompletedWeek().getPk());
    }

    /** The row that the list shows for that packed position. */
    private View shown(long packedPosition) {
        int flat = list().getFlatListPosition(packedPosition);
        return list().getChildAt(flat - list().getFirstVisiblePosition());
    }

    @Test
    public void anEndedEmptyWeekIsDroppedAndTheNewWeekStartsOnTheChosenDay() throws Exception {
        TestSupport.signIn("big_rocks");
        LocalDate today = LocalDate.now();
        // tomorrow's weekday: the week began six days ago
        TestSupport.preferences().edit().putString(TestSupport.context().getString(R.string.setting_key_week_start),
                String.valueOf(today.getDayOfWeek() % 7 + 1)).commit();
        DatabaseHelper db = ApplicationController.getHelper();
        // An older week, two weeks back, holds the unfinished task Plan.
        Week older = new Week(today.minusDays(14).toString(), today.minusDays(8).toString());
        db.getWeekDao().create(older);
        Task plan = new Task("Plan", db.getRoleDao().queryForId(1L));
        db.getTaskDao().create(plan);
        db.getTaskWeekDao().create(new TaskWeek(plan, older, 0));
        // An ended week with no tasks sits between it and today.
        Week empty = new Week(today.minusDays(7).toString(), today.minusDays(1).toString());
        db.getWeekDao().create(empty);

        openFromDrawer();
        // Opening the screen deletes the empty ended week.
        assertNull(db.getWeekDao().queryForId(empty.getPk()));
        List<Week> weeks = db.getWeekDao().queryForAll();
        assertEquals(2, weeks.size());
        // The new week starts on the chosen weekday, six days ago, and ends today.
        assertEquals(today.minusDays(6).toString(), weeks.get(1).getStartDate());
        assertEquals(today.toString(), weeks.get(1).getEndDate());
        // Only the older week is listed as a previous week.
        assertEquals(1, ((ListView) _fragment.getView().findViewById(R.id.big_rocks_previous_weeks)).getAdapter().getCount());

        // With the empty week gone, the older week counts as last week, and Plan is imported.
        assertEquals("The unfinished tasks of last week were imported.", importTasks());
        assertEquals(1, db.getTaskWeekDao().queryForEq("_week_id", weeks.get(1).getPk()).size());
    }
}

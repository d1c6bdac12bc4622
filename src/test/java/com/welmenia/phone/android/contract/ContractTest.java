/*
 * Tests the contract feature for a user signed in with the contract permission. Starting a
 * contract from the intro options stores its start date and partner, after which three pager pages
 * (all days, complete days, incomplete days) show the weeks as expandable lists with one child per
 * day. A day opens its own screen with content, a card, notes and a letter that is sent to the
 * test back end, including the back end's refusal and failed requests. The day numbers in the
 * checks follow from the start date: the start day is day 1.
 */
package com.welmenia.phone.android.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;
import com.welmenia.phone.android.reference.CardSwipeActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

@RunWith(RobolectricTestRunner.class)
public class ContractTest {
    @Test
    public void introOptionsStartAndTickDays() throws Exception {
        TestSupport.signIn(MainActivity.PERMISSION_CONTRACT);
        MainActivity main = openContract(TestSupport.launchMain());

        main.findViewById(R.id.contract_options).performClick();
        TestSupport.idleUntil(() -> true);
        main.findViewById(R.id.contract_start_date).performClick();
        TestSupport.idleUntil(() -> true);
        // Starting nine days ago makes today day 10.
        LocalDate start = LocalDate.now().minusDays(9);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(ApplicationController.getPrettyDate(start.toDate()), ((TextView) main.findViewById(R.id.contract_start_date_text)).getText().toString());
        ((EditText) main.findViewById(R.id.contract_accountability_email)).setText("partner@example.com");
        main.findViewById(R.id.start_contract).performClick();
        TestSupport.idleUntil(() -> true);

        assertEquals(main.getString(R.string.contract_settings_notice), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The start is stored as the time of the start day's midnight.
        assertEquals(start.toDate().getTime(), TestSupport.preferences().getLong(ContractFragment.KEY_CONTRACT_START_DATE, 0));
        assertEquals("partner@example.com", TestSupport.preferences().getString(main.getString(R.string.setting_key_accountability_partner), null));

        // day 10: week 2 is open on every page that has it
        ExpandableListView all = page(main, 0), complete = page(main, 1), incomplete = page(main, 2);
        // Seven weeks; day 10 falls in week 2, days 8 to 14, so only group 1 is open.
        assertEquals(7, all.getExpandableListAdapter().getGroupCount());
        // With week 1 closed, the second row on screen is week 2's header.
        assertEquals("Week 2", ((TextView) all.getChildAt(1)).getText().toString());
        assertTrue(all.isGroupExpanded(1));
        assertFalse(all.isGroupExpanded(0));
        assertEquals(0, complete.getExpandableListAdapter().getGroupCount());

        // tick day 9, then untick it on the complete page
        click(row(all, 1, 1).findViewById(R.id.day_contract_checkbox));
        assertTrue(ApplicationController.getHelper().getContractDao().queryForId(9L).isCompleted());
        // The complete page shows one group holding only day 9.
        assertEquals(List.of(9L), days(complete, 0));
        // Week 2 on the incomplete page lacks day 9.
        assertEquals(List.of(8L, 10L, 11L, 12L, 13L, 14L), days(incomplete, 1));
        assertTrue(complete.isGroupExpanded(0));
        // Unticking the only complete day empties that page and returns week 2 to seven days.
        click(row(complete, 0, 0).findViewById(R.id.day_contract_checkbox));
        assertEquals(0, complete.getExpandableListAdapter().getGroupCount());
        assertEquals(7, days(incomplete, 1).size());
        // a day after today cannot be ticked yet
        assertFalse(row(all, 1, 3).findViewById(R.id.day_contract_checkbox).isEnabled());
        // a page made again as the system restores it (class name and arguments) keeps its filter
        FragmentManager pages = main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager();
        // The page is rebuilt from its class name and the arguments of page 1, the complete page.
        Fragment restored = Fragment.instantiate(main, ContractExpandableListFragment.class.getName(),
                pages.findFragmentByTag("android:switcher:" + R.id.contract_pager + ":1").getArguments());
        pages.beginTransaction().add(restored, "restored").commit();
        pages.executePendingTransactions();
        // Nothing is complete, so the rebuilt page must show no groups.
        assertEquals(0, ((ExpandableListView) restored.getView().findViewById(android.R.id.list)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void dayScreenNotesAndLetter() throws Exception {
        TestSupport.signIn(MainActivity.PERMISSION_CONTRACT);
        // Starting twenty days ago makes today day 21, in week 3, which is open.
        TestSupport.preferences().edit().putLong(ContractFragment.KEY_CONTRACT_START_DATE, LocalDate.now().minusDays(20).toDate().getTime())
                .putString(TestSupport.context().getString(R.string.setting_key_accountability_partner), "partner@example.com").commit();
        ActivityController<MainActivity> controller = TestSupport.launchMain();
        MainActivity main = openContract(controller);
        ExpandableListView all = page(main, 0);
        assertTrue(all.isGroupExpanded(2));

        // day 15 opens with its content and its card
        all.performItemClick(null, all.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        controller.pause().stop();
        ContractItem item = ApplicationController.getHelper().getContractDao().queryForId(15L);
        ContractDayActivity day = Robolectric.buildActivity(ContractDayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(item.getTitle(), ((TextView) day.findViewById(R.id.day_contract_title)).getText().toString());
        // The day's content is loaded into the web view as data.
        assertEquals(item.getContent(), shadowOf((WebView) day.findViewById(R.id.day_contract_content)).getLastLoadDataWithBaseURL().data);
        Button action = (Button) day.findViewById(R.id.day_contract_action);
        assertEquals(day.getString(R.string.contract_day_action_view_card), action.getText().toString());
        action.performClick();
        Intent card = shadowOf(day).getNextStartedActivity();
        assertEquals(CardSwipeActivity.class.getName(), card.getComponent().getClassName());
        // The card screen gets the day's card id.
        assertEquals(item.getCard().getId(), card.getLongExtra("key_card_id", 0));

        // a note typed there, also after its screen is recreated, is kept and shows on the day
        shadowOf(day).clickMenuItem(R.id.action_note);
        // The notes screen is recreated before typing, so the note must survive that.
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, shadowOf(day).getNextStartedActivity()).setup().recreate().get();
        ((EditText) notes.findViewById(R.id.notes)).setText("Kept my word.");
        // The done button in the custom action bar view saves the note and finishes the screen.
        notes.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertTrue(notes.isFinishing());
        assertEquals("Kept my word.", ApplicationController.getHelper().getContractDao().queryForId(15L).getNotes());
        // Restarting the main screen redraws the list, so day 15 shows its note and day 16 does
        // not.
        controller.restart().resume();
        TestSupport.idleUntil(() -> true);
        assertEquals(View.VISIBLE, row(all, 2, 0).findViewById(R.id.day_contract_notes).getVisibility());
        assertEquals(View.GONE, row(all, 2, 1).findViewById(R.id.day_contract_notes).getVisibility());

        // day 21 asks for the middle letter
        all.performItemClick(null, all.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 6)), 0);
        day = Robolectric.buildActivity(ContractDayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        action = (Button) day.findViewById(R.id.day_contract_action);
        assertEquals(day.getString(R.string.contract_day_action_submit_letter), action.getText().toString());
        action.performClick();
        ContractEvaluationActivity letter = Robolectric.buildActivity(ContractEvaluationActivity.class, shadowOf(day).getNextStartedActivity()).setup().get();
        assertEquals("letters@example.com, partner@example.com", ((TextView) letter.findViewById(R.id.contract_recipient_emails)).getText().toString());
        ((EditText) letter.findViewById(R.id.contract_letter)).setText("Three weeks in.");
        ((Checkable) letter.findViewById(R.id.contract_cc_letter)).setChecked(true);
        // The count before sending, so the new letter is at this index.
        int kept = TestSupport.backEnd().letters.size();
        letter.findViewById(R.id.contract_submit_letter).performClick();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && letter.getString(R.string.contract_letter_success_body)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        Map<String, Object> sent = TestSupport.backEnd().letters.get(kept);
        assertEquals("Three weeks in.", sent.get("letter"));
        // The letter for day 21 has the type "middle".
        assertEquals("middle", sent.get("letter_type"));
        assertEquals("letters@example.com, partner@example.com", sent.get("recipients"));
        assertEquals(true, sent.get("send_copy"));
        assertEquals(false, sent.get("post_to_community"));

        // a refused letter shows the server's message
        TestSupport.preferences().edit().putString("key_user_token", "expired").commit();
        letter.findViewById(R.id.contract_submit_letter).performClick();
        TestSupport.idleUntil(() -> "Invalid token.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The refused letter is not recorded.
        assertEquals(kept + 1, TestSupport.backEnd().letters.size());
        // no answer at all, an error page or an empty error body: the generic error
        Field field = ContractEvaluationActivity.class.getDeclaredField("_evaluationCallback");
        field.setAccessible(true);
        String url = letter.getString(R.string.api_url);
        // No response, an HTML error page and an empty body must each show the generic error.
        for (String body : new String[] {null, "<html><body>Bad Gateway</body></html>", ""}) {
            ((Callback<?>) field.get(letter)).failure(body == null ? RetrofitError.networkError(url, new IOException("offline"))
                    : RetrofitError.httpError(url, new Response(url, 502, "Bad Gateway", List.of(), new TypedString(body)), null, null));
            assertEquals(letter.getString(R.string.dialog_message_internet_unknown_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    private static MainActivity openContract(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        // The contract is the second drawer entry.
        assertEquals(main.getString(R.string.seven_by_seven_contract), TestSupport.drawerItems(main).get(1));
        TestSupport.openDrawerItem(main, main.getString(R.string.seven_by_seven_contract));
        return main;
    }

    private static ExpandableListView page(MainActivity main, int page) {
        return (ExpandableListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.contract_pager + ":" + page).getView().findViewById(android.R.id.list);
    }

    /**
     * Offsets by the first visible row, since getChildAt counts only rows on screen.
     */
    private static View row(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /**
     * Child ids are the day numbers, the same ids the contract rows have.
     */
    private static List<Long> days(ExpandableListView list, int group) {
        List<Long> days = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++)
            days.add(list.getExpandableListAdapter().getChildId(group, i));
        return days;
    }

    /**
     * Idles after the click so its saving and list updates finish before checks.
     */
    private static void click(View view) {
        view.performClick();
        TestSupport.idleUntil(() -> true);
    }
}

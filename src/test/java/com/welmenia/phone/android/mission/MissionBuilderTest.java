/*
 * Robolectric tests walk through the mission builder. They cover the intro, the question form and
 * its required boxes, the editor that fills a text template from the answers, and editing and
 * sharing the statement. They also cover going back to the form and clearing it. Both tests use
 * the controller and main activity that openFromDrawer stores, and every view lookup goes through
 * that activity's current fragment, so openFromDrawer must run first. Dialogs are reached through
 * the last dialog Robolectric recorded, and each click or button press is followed by idling so
 * the new fragment or dialog is in place before the next check.
 */
package com.welmenia.phone.android.mission;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

@RunWith(RobolectricTestRunner.class)
public class MissionBuilderTest {
    /** Every required box, in the order of the form. */
    private static final int[] REQUIRED = {R.id.section_one_box_one, R.id.section_one_box_two, R.id.section_two_box_one,
            R.id.section_two_box_two, R.id.section_three_box_one, R.id.section_four_box_one, R.id.section_five_box_one,
            R.id.section_six_box_one, R.id.section_seven_box_one, R.id.section_eight_box_one, R.id.section_nine_box_one,
            R.id.section_nine_box_two, R.id.section_nine_box_three, R.id.section_nine_box_four, R.id.section_nine_box_five,
            R.id.section_nine_box_six, R.id.section_ten_box_one, R.id.section_ten_box_two, R.id.section_ten_box_three,
            R.id.section_ten_box_four};

    /**
     * Kept so a test can pause and resume the main activity to check that edits survive.
     */
    private ActivityController<MainActivity> _controller;
    private MainActivity _main;

    private void openFromDrawer() {
        _controller = TestSupport.launchMain();
        _main = _controller.get();
        TestSupport.openDrawerItem(_main, "Mission Builder");
    }

    private View view(int id) {
        return _main.getCurrentFragment().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // The condition is already true, so this only lets the work queued by the click run before
        // the caller checks the result.
        TestSupport.idleUntil(() -> true);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        TestSupport.idleUntil(() -> true);
    }

    @Test
    public void buildEditShareAndClearAMission() throws Exception {
        TestSupport.signIn();
        openFromDrawer();
        assertTrue(_main.getCurrentFragment() instanceof MissionBuilderIntroFragment);
        click(R.id.build_mission);
        assertTrue(_main.getCurrentFragment() instanceof MissionBuilderFragment);

        // Submitting the empty form keeps it on screen and marks the first required box. The
        // second box gets no error, which shows that only the first empty box is flagged.
        click(R.id.create_mission_statement);
        assertTrue(_main.getCurrentFragment() instanceof MissionBuilderFragment);
        assertEquals(_main.getString(R.string.error_field_required), ((EditText) view(R.id.section_one_box_one)).getError());
        assertNull(((EditText) view(R.id.section_one_box_two)).getError());

        // each answer is kept when its box gives up the focus; section eight's last two boxes may stay empty
        String[] a = new String[REQUIRED.length];
        for (int i = 0; i < REQUIRED.length; i++) {
            a[i] = "answer " + i;
            ((EditText) view(REQUIRED[i])).setText(a[i]);
            // Focusing this box takes the focus from the box before it, which stores that box's
            // answer.
            view(REQUIRED[i]).requestFocus();
        }
        // Moving the focus back to the first box makes the last box give up the focus too, so all
        // twenty answers are stored before the submit.
        view(R.id.section_one_box_one).requestFocus();
        click(R.id.create_mission_statement);
        assertTrue(_main.getCurrentFragment() instanceof MissionBuilderEditorFragment);
        // The template takes nineteen values: answers 0 to 9, then two empty strings for section
        // eight's optional boxes, then answers 11, 13, 15 and 16 to 19. Answers 10, 12 and 14,
        // from section nine's first, third and fifth boxes, do not appear in the statement.
        assertEquals(String.format(_main.getString(R.string.mission_builder_algorithm), a[0], a[1], a[2], a[3], a[4], a[5],
                a[6], a[7], a[8], a[9], "", "", a[11], a[13], a[15], a[16], a[17], a[18], a[19]),
                ((TextView) view(R.id.mission_statement)).getText().toString());

        // The edit dialog's view is an EditText, and the positive button stores the new text as
        // the statement.
        click(R.id.edit_mission_statement);
        ((EditText) shadowOf(dialog()).getView()).setText("I build bridges.");
        press(BUTTON_POSITIVE);
        // Pausing and resuming checks that the edited statement is still shown afterwards.
        _controller.pause().resume();
        assertEquals("I build bridges.", ((TextView) view(R.id.mission_statement)).getText().toString());

        // The share action starts a chooser, and the chooser's EXTRA_INTENT holds the actual
        // ACTION_SEND intent, whose text ends with the statement.
        shadowOf(_main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(_main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("I build bridges."));

        // Sharing to the community ends in a dialog titled "Shared", and the last mission the test
        // back end recorded carries the edited statement.
        click(R.id.share_community);
        TestSupport.idleUntil(() -> dialog() != null && "Shared".equals(shadowOf(dialog()).getTitle().toString()));
        Map<String, Object> kept = TestSupport.backEnd().missions.get(TestSupport.backEnd().missions.size() - 1);
        assertEquals("I build bridges.", kept.get("mission_statement"));

        // Going back to the questions asks for confirmation, and after the positive button the
        // form shows the stored answers again.
        click(R.id.return_questions);
        press(BUTTON_POSITIVE);
        assertTrue(_main.getCurrentFragment() instanceof MissionBuilderFragment);
        assertEquals(a[0], ((EditText) view(R.id.section_one_box_one)).getText().toString());
        // shown a second time, the form holds its ten sections once
        Field sections = MissionBuilderFragment.class.getDeclaredField("_sections");
        sections.setAccessible(true);
        assertEquals(10, ((List<?>) sections.get(_main.getCurrentFragment())).size());
        // Clearing asks for confirmation too. Afterwards every required box is empty and the
        // stored preference for section ten's fourth box is removed.
        click(R.id.clear_fields);
        press(BUTTON_POSITIVE);
        for (int id : REQUIRED)
            assertEquals("", ((EditText) view(id)).getText().toString());
        assertFalse(TestSupport.preferences().contains(MissionBuilderFragment.PREFERENCE_MB_TEN_FOUR));
    }

    @Test
    public void aRefusedShareShowsTheServersMessage() throws Exception {
        TestSupport.signIn();
        // With the finish flag already stored, the drawer opens straight into the editor rather
        // than the intro.
        TestSupport.preferences().edit().putBoolean(MissionBuilderFragment.KEY_FINISH_BUILD_MISSION, true).commit();
        openFromDrawer();
        assertTrue(_main.getCurrentFragment() instanceof MissionBuilderEditorFragment);
        // Swapping in the "expired" token makes the back end refuse the share. Resetting the
        // dialogs means the awaited dialog can only be the one this share shows.
        TestSupport.preferences().edit().putString("key_user_token", "expired").commit();
        ShadowDialog.reset();
        click(R.id.share_community);
        TestSupport.idleUntil(() -> dialog() != null);
        assertEquals(_main.getString(R.string.mission_builder_dialog_title_send_fail), shadowOf(dialog()).getTitle().toString());
        // The dialog's message is the server's own refusal text.
        assertEquals("Invalid token.", shadowOf(dialog()).getMessage().toString());

        // no answer at all, an error page or an empty error body: the generic error
        Field field = MissionBuilderEditorFragment.class.getDeclaredField("_missionCallback");
        field.setAccessible(true);
        String url = _main.getString(R.string.api_url);
        for (String body : new String[] {null, "<html><body>Bad Gateway</body></html>", ""}) {
            ((Callback<?>) field.get(_main.getCurrentFragment())).failure(body == null ? RetrofitError.networkError(url, new IOException("offline"))
                    : RetrofitError.httpError(url, new Response(url, 502, "Bad Gateway", List.of(), new TypedString(body)), null, null));
            assertEquals(_main.getString(R.string.dialog_message_internet_unknown_error), shadowOf(dialog()).getMessage().toString());
        }
    }
}

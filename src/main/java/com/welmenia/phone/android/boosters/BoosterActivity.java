/*
 * Shows one booster, loaded by the key passed in the launch intent, and lets the user share its
 * text. The static setContent fills any view tree that has the booster layout's ids, so the
 * booster fragment reuses it. setContent also enlarges the favorite box's touch area and saves
 * favorite toggles.
 */
package com.welmenia.phone.android.boosters;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.ShareableSubActivity;

import java.sql.SQLException;

public class BoosterActivity extends ShareableSubActivity
{
    /**
     * Intent extra carrying the key of the booster to show.
     */
    public static final String EXTRA_KEY_BOOSTER_ID = "extra_key_booster_id";
    private Booster _booster;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Falls back to key 0 when the extra is missing.
        long boosterId = getIntent().getLongExtra(EXTRA_KEY_BOOSTER_ID, 0);
        try
        {
            // queryForId gives null when no row has this key, and setContent then leaves the views
            // untouched.
            _booster = ApplicationController.getHelper().getBoosterDao().queryForId(boosterId);
        }
        catch (SQLException sqle) { sqle.printStackTrace(); }

        // The layout must be set first, because setContent looks its views up from the window's
        // decor view.
        setContentView(R.layout.activity_booster);

        setContent(getWindow().getDecorView(), _booster);
    }

    /**
     * Does nothing when booster is null, so callers can pass a failed lookup straight in.
     */
    static void setContent(View boosterView, final Booster booster)
    {
        Log.i("WHAT", "booster: " + booster);
        if (booster != null) {
            ((TextView) boosterView.findViewById(R.id.booster_date)).setText(booster.getFormattedDate());

            final CheckBox checkBox = (CheckBox) boosterView.findViewById(R.id.booster_favorite_indicator);
            // Posted so the hit rect is read after layout; before layout the box has no bounds
            // yet.
            boosterView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Grows the box's hit rect by 100 pixels on each side, so a 48 by 48 box
                    // becomes a 248 by 248 touch target.
                    Rect delegateArea = new Rect();
                    checkBox.getHitRect(delegateArea);
                    delegateArea.top-=100;
                    delegateArea.bottom+=100;
                    delegateArea.left-=100;
                    delegateArea.right+=100;
                    TouchDelegate expandedArea = new TouchDelegate(delegateArea, checkBox);
                    // give the delegate to an ancestor of the view we're defining the touch area for
                    if (View.class.isInstance(checkBox.getParent()))
                        ((View) checkBox.getParent()).setTouchDelegate(expandedArea);
                }
            });

        // Shows the stored flag before the listener is attached.
        checkBox.setChecked(booster.isFavorite());
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the flag in memory before saving; a failed update turns it and the box
                // back, as the row still is.
                booster.setFavorite(!booster.isFavorite());
                try
                {
                    ApplicationController.getHelper().getBoosterDao().update(booster);
                }
                catch (SQLException sqle)
                {
                    sqle.printStackTrace();
                    booster.setFavorite(!booster.isFavorite());
                    checkBox.setChecked(booster.isFavorite());
                }
                // update the boosters pager and list
                BoosterPagerAdapter.refresh();
            }
        });
            Log.i("WHAT", "content: " + booster.getContent());
            ((TextView) boosterView.findViewById(R.id.booster_content))
                .setText(Html.fromHtml(booster.getContent().replace("\n", "<br>")));
        }
    }

    @Override
    public String getShareableTitle()
    {
        return getString(R.string.share_booster_title);
    }

    @Override
    public String getShareableSubject()
    {
        return getString(R.string.boosters_share_subject);
    }

    /**
     * Empty if the booster could not be loaded in onCreate.
     */
    @Override
    public String getShareableContent()
    {
        // Empty if the booster could not be loaded in onCreate.
        return _booster != null ? _booster.getContent() : "";
    }
}

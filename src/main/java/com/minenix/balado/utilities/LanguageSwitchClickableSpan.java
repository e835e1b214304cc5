/*
 * Styles a language name as a bold, underlined gray link which, when tapped, records an analytics
 * event and opens TourDetailsActivity for the tour in that language. If finishActivity is set, it
 * then closes the screen that hosted it.
 */
package com.minenix.balado.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.minenix.balado.R;
import com.minenix.balado.activities.TourDetailsActivity;

public class LanguageSwitchClickableSpan extends ClickableSpan
{

    private final Context ctx;
    private final Language newLang;
    private final int tourId;
    private final boolean finishActivity;

    public LanguageSwitchClickableSpan(Context ctx, Language newLang, int tourId, boolean finishActivity) {
        this.ctx = ctx;
        this.newLang = newLang;
        this.tourId = tourId;
        this.finishActivity = finishActivity;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(true);
        ds.setTypeface(Typeface.DEFAULT_BOLD);
        // Sets the color after super.updateDrawState, so it replaces the default link color that
        // the superclass applies.
        ds.setColor(ctx.getResources().getColor(R.color.gray));
    }

    @Override
    public void onClick(View widget) {
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Tour - Language changed to " + LanguageUtils.getLanguageString(ctx, newLang));
        Intent intent = new Intent(ctx, TourDetailsActivity.class);
        // The id is passed as a String, so the receiving activity must read it as a string extra.
        intent.putExtra("id", String.valueOf(tourId));
        ctx.startActivity(intent);
        // Casts ctx to Activity, so finishActivity must be true only when the span was built with
        // an Activity context.
        if (finishActivity)
            ((Activity) ctx).finish();
    }
}

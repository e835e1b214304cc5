/*
 * Shows an overlay layout. Tapping the hand image records that the map tutorial should not show
 * again and saves the current version code. It then sets RESULT_CANCELED and closes.
 */
package com.minenix.balado.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.minenix.balado.R;
import com.minenix.balado.utilities.AppPreferences;
import com.minenix.balado.utilities.Utils;

public class ShowcaseOverlayActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.showcase_overlay);

        ImageView iv_hand = findViewById(R.id.iv_hand);
        iv_hand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                AppPreferences.getInstance().saveShouldShowMapTutorial(false);
                AppPreferences.getInstance().savePreviousVersionCode(Utils.getCurrentVersionCode(ShowcaseOverlayActivity.this));
                finish();
            }
        });
    }
}

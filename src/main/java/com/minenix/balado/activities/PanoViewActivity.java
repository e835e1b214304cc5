/*
 * Shows one panorama image, read from the content URI in the launching intent, in a VR panorama
 * view with its fullscreen, stereo and info buttons turned off. It finishes at once when the
 * intent has no data or the stream fails with an IOException. Closing with the button or with back
 * returns RESULT_OK together with the launching intent.
 */
package com.minenix.balado.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.minenix.balado.R;
import com.minenix.balado.utilities.Utils;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.IOException;
import java.io.InputStream;

public class PanoViewActivity extends AppCompatActivity {

    private static final String TAG = PanoViewActivity.class.getCanonicalName();
    @BindView(R.id.pano_view)
    VrPanoramaView panoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pano_view);
        ButterKnife.bind(this);

        if (getIntent().getData() == null) {
            Utils.error(TAG, "PanoViewActivity started without intent data");
            finish();
            return;
        }

        // try-with-resources closes the stream once the bitmap has been decoded and handed to the
        // view.
        try (InputStream stream = getContentResolver().openInputStream(getIntent().getData())) {
            // decodeStream returns null for data it cannot decode. Only IOException, such as a
            // missing file, is caught here; other failures propagate.
            Bitmap image = BitmapFactory.decodeStream(stream);

            panoView.setFullscreenButtonEnabled(false);
            panoView.setStereoModeButtonEnabled(false);
            panoView.setInfoButtonEnabled(false);
            panoView.loadImageFromBitmap(image, null);
        } catch (IOException ex) {
            Utils.error(ex);
            finish();
        }
    }

    @OnClick(R.id.btn_close_pano)
    @Override
    public void onBackPressed() {
        // Returns the launching intent as the result, so the caller gets its own URI back
        // alongside RESULT_OK.
        setResult(RESULT_OK, getIntent());
        super.onBackPressed();
    }
}

/*
 * Shows a storage error screen with a toolbar and an ad, and lets the user retry. The check button
 * re-reads the external storage state; it closes the screen once storage is writable and otherwise
 * asks the user to reinsert the card. Constants.isPremiumVersion is set each time the screen is
 * created or resumed under the premium package name.
 */
package com.app.ui;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.amazon.device.ads.AdLayout;
import com.app.common.util.Constants;
import com.app.common.util.Message;

public class MediaErrorActivity extends BaseWithoutCastActivity
{
    protected String TAG = "MediaErrorActivity";

    /**
     * Both flags are set by updateExternalStorageState; only the writable one decides whether the
     * screen closes.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * Released in onDestroy when it is not null.
     */
    AdLayout amazonAdView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_error_at_main_page);

        final String packageName = getPackageName();
        if (packageName.equals(getString(R.string.premium_app_package_name)))
        {
            Constants.isPremiumVersion = true;
        }

        setupToolbar();

        showAd();

        Button checkMedia = (Button) findViewById(R.id.checkMedia);
        checkMedia.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                updateExternalStorageState();
                if (mExternalStorageWriteable)
                {
                    // The toast asks the user to log in again because the login screen finished
                    // itself before opening this one.
                    Message.showToast(MediaErrorActivity.this, "SD card mounted successfully, please login again.");
                    finish();
                }
                else
                {
                    Message.showToast(MediaErrorActivity.this, "Check your SD card, please insert it again safely and mount it.");
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        final String packageName = getPackageName();
        // Checked on resume as well as in onCreate, so the flag is set whenever this screen is
        // shown.
        if (packageName.equals(getString(R.string.premium_app_package_name)))
        {
            Constants.isPremiumVersion = true;

        }
    }

    @Override
    protected void onDestroy()
    {
        if (amazonAdView != null)
        {
            amazonAdView.destroy();
        }
        super.onDestroy();
    }

    void updateExternalStorageState()
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
    }

    private void setupToolbar()
    {
        // mToolbar is inherited; it must be assigned before setSupportActionBar uses it.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(mToolbar);
    }
}

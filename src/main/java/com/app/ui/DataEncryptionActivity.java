/*
 * Shows progress while HideService processes a private content directory. On first creation it
 * deletes the .thumbnails folder and starts the service with the root directory, its
 * .privateContents folder and the user id. A local broadcast receiver, registered from onResume to
 * onStop, updates the progress bar and text from the action_status extra and records the outcome
 * in state. That state survives recreation through the saved bundle. Once the run ends, the OK
 * button is enabled, and pressing it finishes the screen and kills the process.
 */
package com.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.actions.BroadcastNotifier;
import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Message;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DataEncryptionActivity extends AppCompatActivity {
    protected String TAG = "DataEncryptionActivity";

    /**
     * Both paths are read from the intent on first creation and from the saved bundle afterwards.
     */
    String currentUserId = "";
    String privateContentDirPath = "";

    private StateReceiver mStateReceiver = null;
    /**
     * 0 while running, 1 after an abort, 2 after completion. Only StateReceiver sets it; the OK
     * button and the recreation path read it.
     */
    private int state = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_encryption_view);

        if (savedInstanceState != null) {
            privateContentDirPath = savedInstanceState.getString("privateContentDir");
            currentUserId = savedInstanceState.getString("currentUserId");
            state = savedInstanceState.getInt("state");
        } else {
            Intent intent = getIntent();
            privateContentDirPath = intent.getStringExtra("privateContentDir");
            currentUserId = intent.getStringExtra("currentUserId");
        }

        // Without a directory there is nothing to process, so the screen closes before any view is
        // wired.
        if (privateContentDirPath == null || privateContentDirPath.equals("")) {
            Logger.i(TAG, "empty path");
            finish();
            return;
        }

        Button okayButton = (Button) findViewById(R.id.okay_button);
        // Stays disabled until StateReceiver reports an abort or a completion.
        okayButton.setEnabled(false);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored while state is 0, so the button does nothing during a run.
                if (state != 0) {
                    finish();

                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });

        // A recreated screen keeps waiting for the conversion already started, or shows how it ended.
        if (savedInstanceState == null) {
            prepareEnvironment();
        } else if (state != 0) {
            // Replays the saved outcome through a new receiver to redraw the views: state 1 maps
            // to the aborted status and state 2 to completed.
            new StateReceiver().onReceive(this, new Intent().putExtra("action_status", state == 1 ? Constants.HIDE_ACTION_ABORTED : Constants.HIDE_ACTION_COMPLETED));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("privateContentDir", privateContentDirPath);
        outState.putString("currentUserId", currentUserId);
        outState.putInt("state", state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only broadcasts sent between onResume and onStop reach this screen.
        intiReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
            mStateReceiver = null;
        }
    }

    private void intiReceiver() {
        // Resumed without being stopped: the receiver registered before is still in place.
        if (mStateReceiver != null) {
            return;
        }
        // Only broadcasts with this action and the default category are delivered.
        IntentFilter statusIntentFilter = new IntentFilter("com.app.ui.BROADCAST");
        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Instantiates a new StateReceiver
        mStateReceiver = new StateReceiver();
        // Registers the StateReceiver and its intent filters
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, statusIntentFilter);
    }

    private void prepareEnvironment() {


        File rootDir = new File(privateContentDirPath);
        // A missing root directory ends the screen without starting the service.
        if (!rootDir.exists()) {
            Message.showToast(this, "Turn off device and carefully insert SD Card.");
            finish();
        } else {

            // delete thumbnail folder
            File thumbnailDir = new File(rootDir, ".thumbnails");
            try {
                // deleteDirectory returns quietly when the folder doesn't exist, so only a failed
                // deletion aborts the run.
                FileUtils.deleteDirectory(thumbnailDir);
            } catch (IOException e) {
                e.printStackTrace();
                // Shown as a failed conversion, so the user can leave and relaunch.
                new BroadcastNotifier(this).broadcastIntentWithState(Constants.HIDE_ACTION_ABORTED);
                return;
            }


            // prepare src directory of file
            File srcPrivateContentDir = new File(rootDir, ".privateContents");
            // The service receives the root path, the .privateContents folder inside it as the
            // source, and the user id.
            Intent hideIntent = HideService.buildIntent(this, rootDir.getAbsolutePath(), srcPrivateContentDir.getAbsolutePath(), currentUserId);
            startService(hideIntent);
        }
    }

    private class StateReceiver extends BroadcastReceiver {
        private final String TAG = "StateReceiver";

        // status codes: 100 started, 101 aborted, 102 completed
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as started. Any value other than the three cases leaves the
            // views and state as they are.
            int state = intent.getIntExtra("action_status", Constants.HIDE_ACTION_STARTED);
            switch (state) {
                case Constants.HIDE_ACTION_ABORTED:
                    Logger.d(TAG, "State: ACTION_ABORTED");
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.INVISIBLE);
                    TextView txtView = (TextView) findViewById(R.id.info);
                    txtView.setText("Encryption process fail. Please relaunch application");

                    Button okayButton = (Button) findViewById(R.id.okay_button);
                    okayButton.setEnabled(true);
                    // Qualified because the local state variable shadows the field.
                    DataEncryptionActivity.this.state = 1;
                    break;
                case Constants.HIDE_ACTION_STARTED:
                    // Resets state to running but leaves the button's enabled flag unchanged.
                    DataEncryptionActivity.this.state = 0;
                    ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progressBar);
                    progressBar1.setVisibility(View.VISIBLE);
                    TextView txtView1 = (TextView) findViewById(R.id.info);
                    txtView1.setText("Encryption is in progress....");

                    Logger.d(TAG, "State: ACTION_STARTED");
                    break;
                case Constants.HIDE_ACTION_COMPLETED:
                    DataEncryptionActivity.this.state = 2;
                    ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressBar);
                    progressBar2.setVisibility(View.INVISIBLE);
                    TextView txtView2 = (TextView) findViewById(R.id.info);
                    txtView2.setText("Encryption process complete successfully. Please relaunch application");

                    Logger.d(TAG, "State: ACTION_COMPLETED");

                    Button okayButton1 = (Button) findViewById(R.id.okay_button);
                    okayButton1.setEnabled(true);
                    break;
            }
        }
    }

}

/*
 * Launch screen that drives startup. onCreate binds views, marks the screen running, shows the
 * version and asks for permissions. If they are granted, DJIInitialize starts registration; SDK
 * messages are added to the on-screen log with a timestamp. When the SDK reports ready, the stored
 * terms-of-service flag decides between opening MainActivity directly and showing the dialog. The
 * dialog result either saves acceptance and continues or closes the task.
 */
package com.lordera.app;

import lordera.std.tools.CommonKt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.tos.TosConstants;
import app.tos.TosDialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordera.airhud.dji.m2.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;

public class StartActivity extends AppCompatActivity implements TosDialogFragment.ResultListener {

    /**
     * True from onCreate until onDestroy; it is static so isRunning can be checked without an
     * instance.
     */
    public static boolean running;
    public static final String TAG = "al.StartActivity";
    public final DJIInitialize djiInitialize;
    public final PermissionRequester permissionsRequester;
    public static final String DATE_PATTERN = "MMM dd, yyyy 'at' h:mm:ss a";

    @BindView(R.id.text_view_version)
    protected TextView versionTextView;
    @BindView(R.id.text_view_registered)
    protected TextView registeredTextView;
    @BindView(R.id.text_view_product_name)
    protected TextView productNameTextView;
    @BindView(R.id.text_view_logs)
    protected TextView logsTextView;
    @BindView(R.id.airhud_version_label)
    protected TextView airhudVersionLabel;

    public StartActivity() {
        super();
        final StartActivity activity = this;
        // Both helpers are built in the constructor, before any view is bound, so callbacks that
        // touch views must arrive after onCreate has run ButterKnife.bind.
        djiInitialize = new DJIInitialize(this, activity::logFromSdk, activity::onSdkReady);
        permissionsRequester = new PermissionRequester(activity::onPermissionsResult);
    }

    /**
     * Touches logsTextView directly, so it must run on the UI thread; callers on other threads use
     * postLog.
     */
    public final void appendLog(final String log) {
        final DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        final Date currentDate = Calendar.getInstance().getTime();
        logsTextView.append(dateFormat.format(currentDate) + " " + log + "\n");
    }

    public static boolean isRunning() {
        return running;
    }

    public final void postLog(final String log) {
        final StartActivity activity = this;
        // Moves the append to the UI thread, because SDK messages can arrive from background
        // threads.
        runOnUiThread(() -> activity.appendLogOnMain(log));
    }

    private void appendLogOnMain(String log) {
        appendLog(log);
    }

    private Unit logFromSdk(final String message) {
        postLog(message);
        return null;
    }

    private Unit onSdkReady() {
        // The SDK tells of the product on its own thread; the dialog and the next screen need the UI thread
        runOnUiThread(this::checkTermsOfService);
        return null;
    }

    /**
     * The Boolean is unboxed, so a null result would throw.
     */
    private Unit onPermissionsResult(final Boolean result) {
        if (result) {
            djiInitialize.beginRegistration();
        } else {
            // Registration is not started on this path, so the terms check and the main screen are
            // not reached from here.
            appendLog("Missing permissions! Will not register SDK to connect to aircraft.");
        }
        return null;
    }

    @Override
    public void onResult(ToSResult result) {
        // Any other result, including a decline, closes the whole task.
        if (result == ToSResult.TOS_ACCEPTED) {
            final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            // Saved under the same "ToSStatus" key that checkTermsOfService reads, in this
            // activity's private preferences.
            prefs.edit().putBoolean("ToSStatus", true).apply();
            openMainActivity();
        } else {
            finishAndRemoveTask();
        }
    }

    public void checkTermsOfService() {
        final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        // Defaults to false, so the dialog appears until acceptance has been stored.
        if (prefs.getBoolean("ToSStatus", false)) {
            openMainActivity();
        } else {
            final TosDialogFragment dialogFragment = new TosDialogFragment(this);
            dialogFragment.show(getSupportFragmentManager(), TosConstants.tag);
        }
    }

    public final void openMainActivity() {
        final Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);
        // Finishing here keeps Back in MainActivity from returning to the start screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        ButterKnife.bind(this);
        StartActivity.running = true;
        // The answer comes back through onRequestPermissionsResult, which hands it to the
        // requester.
        permissionsRequester.requestPermissions(this);

        String versionText = CommonKt.getApplicationLabel(this) + " " + BuildInfo.versionLabel;
        appendLog(versionText);
        versionTextView.setText(versionText);
        airhudVersionLabel.setText(BuildInfo.versionLabel);
    }

    @Override
    public void onDestroy() {
        // Cleared before super so isRunning turns false as teardown begins.
        StartActivity.running = false;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every result is passed on; the requester decides by requestCode whether it is its own.
        permissionsRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

/*
 * Login screen that runs an SRP exchange in four steps, one background task per step, advancing
 * curState through NONE, USER, PUB, VERIFY and VERIFIED. doLogin builds the negotiator from the
 * typed credentials and starts the first task. onTaskStart lights the dot and message for the step
 * about to run, runTask performs it and moves the state, and onTaskDone starts another task until
 * VERIFIED. On success the key, username and optionally the password are stored, and the screen
 * either returns a result or opens Main. If the stored state already counts as logged in, onStart
 * skips the form.
 */
package com.belsaria.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaria.common.AsyncTaskManager;
import com.belsaria.common.HttpUtils;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;
import com.belsaria.srp.SRPNegotiator;

public class Login extends UTActivity implements View.OnClickListener, AsyncTaskManager.Taskable {
    /**
     * Each value names the last step finished, so NONE means no step has run yet.
     */
    private enum SRP_STATE { NONE, USER, PUB, VERIFY, VERIFIED }

    private ImageView userDot, pubDot, verifyDot, verifiedDot;
    private Button btnBar;
    private View progress;
    private TextView progressText;

    /**
     * Read and advanced across the task callbacks; onTaskError resets it to NONE so the next
     * attempt starts from the first step.
     */
    private SRP_STATE   curState = SRP_STATE.NONE;
    /**
     * Set by onTaskCancelled; once true, runTask neither runs a step nor moves the state.
     */
    private boolean     cancelled = false;
    private SRPNegotiator srpNegotiator = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        btnBar = findViewById(R.id.login_btn);
        progress = findViewById(R.id.login_progress_bar);
        progressText = findViewById(R.id.progress_txt);
    }

    public String getName() { return Login.class.getName(); }
    public void onStart() {
        super.onStart();

        // When not logged in, the old token, cookies and key are removed and the form is refilled
        // from any saved username and password.
        if(!Util.checkIfLoggedIn(storeMgr)) {
            //show the username and password
            clearAuthData();
            EditText passwordEdit = findViewById(R.id.password_txt);
            passwordEdit.setText("");
            String username = storeMgr.getString("username", "");
            if(username.length() > 0){
                ((EditText)findViewById(R.id.username_txt)).setText(username);
            }

            String password = storeMgr.getString("password", "");
            if(password.length() > 0){
                passwordEdit.setText(password);
            }
            findViewById(R.id.login_btn).setOnClickListener(this);
            findViewById(R.id.learn_more_bar).setOnClickListener(this);
            ((TextView)findViewById(R.id.help_txt)).setText("Learn More");
        } else {
            doAutoLogin();
        }
    }

    public void onClick(View view){
        switch(view.getId()) {
        case R.id.login_btn:
            doLogin();
            break;
        case R.id.learn_more_bar:
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(configMgr.getProperty("help_url")));
            startActivity(myIntent);
            break;
        }
    }

    /* Taskable methods */
    public void onTaskStart() throws UTException {
        // Switches on the state before its step runs. For example, with curState USER the second
        // dot is lit and the key message is shown, and runTask then calls doPub. VERIFIED has no
        // case, so nothing changes for it.
        switch(curState) {
        case NONE:
            userDot.setImageResource(android.R.drawable.radiobutton_on_background);
            progressText.setText("Validating username.");
            break;
        case USER:
            pubDot.setImageResource(android.R.drawable.radiobutton_on_background);
            progressText.setText("Generating session key.");
            break;
        case PUB:
            verifyDot.setImageResource(android.R.drawable.radiobutton_on_background);
            progressText.setText("Verifying key.");
            break;
        case VERIFY:
            verifiedDot.setImageResource(android.R.drawable.radiobutton_on_background);
            progressText.setText("Logging in.");
            break;
        }
    }

    public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {
        // Each call runs one step and advances the state by one. The result is always null, so
        // onTaskDone decides from curState alone.
        if(!cancelled) {
            switch(curState) {
            case NONE: srpNegotiator.doUser(); curState = SRP_STATE.USER; break;
            case USER: srpNegotiator.doPub(); curState = SRP_STATE.PUB; break;
            case PUB: srpNegotiator.doVerify(); curState = SRP_STATE.VERIFY; break;
            case VERIFY: srpNegotiator.doVerified(); curState = SRP_STATE.VERIFIED; break;
            }
        }
        return null;
    }    

    public void onTaskDone(Util.Result result) throws UTException {
        // Acts only while the window has focus; without focus, neither the next step nor the
        // finish path runs.
        if(hasWindowFocus()){
            if(curState == SRP_STATE.VERIFIED) {
                storeMgr.putString("AESKEY", srpNegotiator.getAESKey().toString());
                storeMgr.putString("username", srpNegotiator.username);
                if(storeMgr.getBoolean("save_password", false)){
                    storeMgr.putString("password", srpNegotiator.password);
                }
                // Defaults to true, so cookies are kept unless this setting was turned off.
                if(storeMgr.getBoolean("stay_signed_in", true)) {
                    HttpUtils.storeCookies();
                }

                // A positive doReturn extra means the caller opened this screen for a result, so
                // it gets RESULT_OK instead of Main being opened.
                int doReturn = getIntent().getIntExtra("doReturn", 0);
                if(doReturn > 0){
                    setResult(RESULT_OK);
                }
                else {
                    startActivity(new Intent(this, Main.class));
                }
                finish();
            } else {
                // Not yet VERIFIED, so a new task is created to run the next step.
                new AsyncTaskManager.Task(this).execute();
            }
        }
    }

    public void onTaskCancelled() {
        cancelled = true;
    }

    public void onTaskError(UTException err) {
        // Resets to the first step and swaps the progress view back to the login button so the
        // user can try again.
        curState = SRP_STATE.NONE;
        progress.setVisibility(View.GONE);
        btnBar.setVisibility(View.VISIBLE);
        Util.showErrorDialog(this, err.getMessage(), Util.DLG_MODE.AD_ERR);
    }

    /**
     * Finds the four step dots and sets each to the off image. It runs in doLogin before the first
     * task, and onTaskStart relies on these fields being set.
     */
    private void setupLoginButtonImages() {
        userDot = findViewById(R.id.progress_dot_user);
        pubDot = findViewById(R.id.progress_dot_pub);
        verifyDot = findViewById(R.id.progress_dot_verify);
        verifiedDot = findViewById(R.id.progress_dot_verified);
        userDot.setImageResource(android.R.drawable.radiobutton_off_background);
        pubDot.setImageResource(android.R.drawable.radiobutton_off_background);
        verifyDot.setImageResource(android.R.drawable.radiobutton_off_background);
        verifiedDot.setImageResource(android.R.drawable.radiobutton_off_background);
    }

    private void clearAuthData() {
        Util.L.d("Clearing auth data");
        storeMgr.delete("token");
        storeMgr.delete("cookies");
        storeMgr.delete("AESKEY");
    }

    private void doAutoLogin(){
        // Restores the saved cookies, then opens Main and closes this screen.
        HttpUtils.loadCookies();
        startActivity(new Intent(this, Main.class));
        finish();
    }

    private void doLogin() {
        String username = ((EditText)findViewById(R.id.username_txt)).getText().toString();
        String password = ((EditText)findViewById(R.id.password_txt)).getText().toString();

        try {
            // The constructor may throw UTException; that path goes through onTaskError, which
            // brings back the button and shows the message.
            srpNegotiator = new SRPNegotiator(username, password);

            btnBar.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            setupLoginButtonImages();

            new AsyncTaskManager.Task(this).execute();
        } catch(UTException e) {
            onTaskError(e);
        }
    }
}

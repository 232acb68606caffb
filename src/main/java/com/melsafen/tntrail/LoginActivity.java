/*
 * Signs a user in. The activity reads a user id and password and checks that neither is blank and
 * that a connection is available. It then posts them to the login servlet with extra identity
 * fields. When the JSON reply has status "ok", it stores userid, orgid and a logged-in flag in
 * private shared preferences. It then opens MainActivity, marked as coming from "LoginActivity",
 * and closes itself. When the status is anything else, the server's errmsg is shown in an alert.
 */
package com.melsafen.tntrail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements RailConstant {

    Button sign_in_button;
    EditText userIdET;
    EditText passwordET;
    String mUserid;
    String mPassword;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_login);
        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            // With no support action bar this call throws; the exception is logged and setup
            // carries on without it.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            RailUtil.handleException("LoginActivity", e);
        }

        userIdET = (EditText) findViewById(R.id.loginName);
        passwordET = (EditText) findViewById(R.id.password);
        sign_in_button = (Button) findViewById(R.id.sign_in_button);
        sign_in_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });


    } //onCreate

    /**
     * Both fields are checked before anything returns, so both errors can show at once. Focus goes
     * to the last field that failed: with both fields empty, it lands on the password field.
     */
    private void attemptLogin() {
        RailUtil.logger("LoginActivity", "Enter attemptLogin");
        // Reset errors.
        View focusView = null;
        boolean cancel = false;
        userIdET.setError(null);
        passwordET.setError(null);
        // The trimmed values are kept in fields because continueLogin reads them later. A password
        // made only of spaces counts as empty.
        mUserid = userIdET.getText().toString().trim();
        mPassword = passwordET.getText().toString().trim();

        if (TextUtils.isEmpty(mUserid)) {
            userIdET.setError(getString(R.string.error_field_userid_required));
            focusView = userIdET;
            cancel = true;
        }

        if (TextUtils.isEmpty(mPassword)) {
            passwordET.setError(getString(R.string.error_field_password_required));
            focusView = passwordET;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            if (RailUtil.isInternetConnectionAvailable(mContext)) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus() can be null; the catch keeps a failure to hide the
                    // keyboard from blocking the login request.
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    RailUtil.handleException("LoginActivity", e);
                }
                continueLogin();
            } else {
                RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.no_connection_error));
            }
        }
    } // attemptLogin()

    //Method to continue the login after existence of internet connection.
    private void continueLogin() {
        // Checked again before sending; with no connection nothing is posted and no message is
        // shown.
        if (RailUtil.isInternetConnectionAvailable(mContext)) {
            VolleyResponseListener mResponseListener = new VolleyResponseListener() {
                @Override
                public void onResponse(String response) {
                    processLoginResponse(response);

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    RailUtil.handleVolleyError(mContext, error,true);
                }
            };
            // The extra identity fields are merged last, so any key they share with the entries
            // above replaces that value.
            HashMap<String,String> loginCredsMap = new HashMap<>();
            loginCredsMap.put("userid", mUserid);
            loginCredsMap.put("password", mPassword);
            loginCredsMap.put("v", "1.0");
            loginCredsMap.put("gcmtoken", "");
            loginCredsMap.put("register", "on");
            loginCredsMap.putAll(RailUtil.getExtraIdentitiesHashMap(mContext));
            RailUtil.httpPostRequest(mContext, "https://tracking.example/tnt/servlet/tntAndroidLogin", loginCredsMap,true,true,getString(R.string.app_fullname),getString(R.string.logging_in_label), mResponseListener);
        }


    } // continueLogin()

    private void processLoginResponse(String response) {
        try {
            // A malformed body or a missing key (status, userid, orgid or errmsg) goes to the
            // catch and is only logged, so the user sees no alert.
            JSONObject responseMessage = new JSONObject(response);
            String statusResponse = responseMessage.getString("status");
            if ("ok".equals(statusResponse)) {
                String userId = responseMessage.getString("userid");
                String orgId = responseMessage.getString("orgid");
                saveLoginCreds(userId, orgId);
                // The "LoginActivity" extra tells MainActivity to fetch fresh status; finish()
                // takes the login screen off the back stack.
                Intent intent= new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("Activity", "LoginActivity");
                startActivity(intent);
                finish();
            } else {
                String errorMessage = responseMessage.getString("errmsg");
                RailUtil.showAlert(LoginActivity.this, getString(R.string.app_fullname), errorMessage);
                RailUtil.logger("LoginActivity", errorMessage);
            }
        } catch (Exception e) {
            RailUtil.logger("LoginActivity", e.getMessage(),true);
        }

    }

    /**
     * Save Login Creds to shared preferences
     */
    private boolean saveLoginCreds(String userid, String orgid) {
        // commit() writes synchronously, so userid, orgid and isLoggedIn are stored before
        // MainActivity is started and reads them.
        RailUtil.logger("LoginActivity", "Entering saveLoginCreds()");
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.user_login_status), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userid", userid);
        editor.putString("orgid", orgid);
        editor.putBoolean("isLoggedIn", true);
        return editor.commit();

    } // saveLoginCreds()


}

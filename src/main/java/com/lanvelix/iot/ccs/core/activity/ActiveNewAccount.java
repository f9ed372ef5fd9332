/*
 * Confirms a newly registered account with the activation code the server issued. onCreate
 * pre-fills the code from the launching intent and locks the resend link for 60 seconds.
 * submitActiveCode posts the username and code to AccountApi.activateAccount and opens
 * NewPassActivity on success. resentActiceCode requests a fresh code, fills it in and locks the
 * link again, and backRegister returns to RegisterActivity.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AccountApi;
import unnamed.ApiResponse;
import unnamed.JsonParser;
import unnamed.LoadingDialog;
import unnamed.ResponseCallback;

public class ActiveNewAccount extends CommonActivity {
    EditText activeCodeInput;
    private String username;
    private String activeCode;
	private LoadingDialog progressDialog;

    private TextView resendCodeView;

    private void bindViews() {
        resendCodeView  = findViewById(R.id.resentActiveCode);
        activeCodeInput = findViewById(R.id.txtActiveCode);
    }

    /**
     * The link stays unclickable and greyed for 60000 ms, then a Handler on the current thread's
     * Looper restores it to clickable with the link colour.
     */
    private void startResendCooldown() {
        resendCodeView.setClickable(false);
        resendCodeView.setTextColor(getResources().getColor(R.color.bg_submenu));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                resendCodeView.setClickable(true);
                resendCodeView.setTextColor(getResources().getColor(R.color.text_href));
            }
        }, 60000); // 60 giây
    }

    /**
     * Dismisses the progress dialog 200 ms later rather than at once. progressDialog must already
     * exist: this method is only called from submitActiveCode's callbacks, after that method has
     * created the dialog.
     */
    private void dismissProgressDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }
        }, 200);
    }

	public void backRegister(View v){
		startActivity(new Intent(ActiveNewAccount.this, RegisterActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.initLocaleAndCrashHandler();
        
		setContentView(R.layout.activity_active_new_account);
		this.bindViews();
		
		// If the extras are missing, the code field shows nothing and username stays null in both
		// requests.
		activeCode = getIntent().getStringExtra("activeCode");
		username = getIntent().getStringExtra("username");
		activeCodeInput.setText(activeCode);
        startResendCooldown();
	}

	public void resentActiceCode(View v) {
        // Vibration feedback when press resend code
		Vibrator vi = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	vi.vibrate(50);

		HashMap<String, Object> param = new HashMap<>();
		param.put("username", username);
		
		AccountApi.resendActiveCode(getApplicationContext(), param, null, new ResponseCallback() {
    		@Override
            public void onSuccess(ApiResponse response) {
    			JSONObject json = response.getJsonObject();
    			// A JSON body is parsed as a User and its codeActive is written into the field;
    			// with no body only the toast appears. Either way the cooldown starts again.
    			if(json != null){
    				User user = new JsonParser().fromJson(json.toString(), User.class);
    				activeCodeInput.setText(user.getCodeActive());
    			}
                String sendCodeSuccess = ActiveNewAccount.this.getResources().getString(R.string.sendCodeSuccess);
            	Toast.makeText(getApplicationContext(), sendCodeSuccess, Toast.LENGTH_LONG).show();
                startResendCooldown();
            }

            @Override
            public void onFailure(ApiResponse response) {
                String sendCodeFailed = ActiveNewAccount.this.getResources().getString(R.string.sendCodeFailed);
                // No cooldown is started on failure, so the link stays clickable for a retry.
                Toast.makeText(getApplicationContext(), sendCodeFailed, Toast.LENGTH_SHORT).show();
            }
    	});
	}
	
	public void submitActiveCode(View v) {
        String code = activeCodeInput.getText().toString();
        // Empty input only shows a prompt; no dialog appears and no request is made.
        if(code.isEmpty()){
            String inputCodePrompt = this.getResources().getString(R.string.inputCode);
        	Toast.makeText(getApplicationContext(), inputCodePrompt, Toast.LENGTH_SHORT).show();
        } else{
        	// The labelled dialog cannot be cancelled by the user, so it stays up until one of the
        	// callbacks schedules its dismissal.
        	progressDialog = LoadingDialog.create(this).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false).setLabel(getResources().getString(R.string.activeAccount));
        	progressDialog.show();
        	
            HashMap<String, Object> paramActiceCode = new HashMap<>();
            paramActiceCode.put("username", username);
            paramActiceCode.put("codeActive", code);
    		AccountApi.activateAccount(getApplicationContext(), paramActiceCode, null, new ResponseCallback() {
        		@Override
                public void onSuccess(ApiResponse response) {
        			String activeSuccess = ActiveNewAccount.this.getResources().getString(R.string.activeSuccess);
        			Toast.makeText(getApplicationContext(), activeSuccess, Toast.LENGTH_SHORT).show();
    				// Success leads to NewPassActivity, and the dialog is dismissed 200 ms after
    				// that activity is started.
    				Intent i = new Intent(ActiveNewAccount.this, NewPassActivity.class);
    				startActivity(i);
    				dismissProgressDelayed();
                }

                @Override
                public void onFailure(ApiResponse response) {
                    String activeFailed = ActiveNewAccount.this.getResources().getString(R.string.activeFailed);
                    Toast.makeText(getApplicationContext(), activeFailed, Toast.LENGTH_SHORT).show();
    				dismissProgressDelayed();
                }
        	});
        } 
	}
}

/*
 * Lets a user who is recovering a password confirm the activation code sent for their account.
 * onCreate reads the username and a code from the launching intent, pre-fills the code field and
 * locks the resend link for a minute. pressSubmit sends the username and the typed code to
 * AccountApi.activateAccount and opens NewPassActivity on success. resentActiceCode asks the
 * server for a new code, fills it in and restarts the lock. Both back paths start
 * LostPassActivity.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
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

public class ActiveLostPassActivity extends CommonActivity {
	private String username;
	private String activeCode;
    private EditText activeCodeInput;
	private LoadingDialog progressDialog;

    private TextView resendCodeView;
    /**
     * Greys the resend link and makes it unclickable, then after 60000 ms restores the clickable
     * state and link colour; the new Handler is bound to the current thread's Looper. The method
     * runs from onCreate and again after each successful resend, so the link stays blocked for a
     * full minute each time.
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

	private void bindViews() {
        activeCodeInput = findViewById(R.id.txtActiveCode);
        resendCodeView  = findViewById(R.id.resentActiveCode);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.initLocaleAndCrashHandler();
        
		setContentView(R.layout.activity_active_lost_pass);
		bindViews();
		
		// Either extra may be missing and read as null: a null code leaves the field empty, and a
		// null username is still put into both request maps.
		activeCode = getIntent().getStringExtra("activeCode");
		username = getIntent().getStringExtra("username");
		activeCodeInput.setText(activeCode);
        startResendCooldown();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here. It opens LostPassActivity and returns true, so the
        // default back handling that would close this screen does not run; every other key goes to
        // the superclass.
        boolean ret = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
        	Intent i = new Intent(getApplicationContext(), LostPassActivity.class);
        	this.startActivity(i);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

	public void pressBack(View v){
    	Intent i = new Intent(getApplicationContext(), LostPassActivity.class);
    	this.startActivity(i);
	}

	public void pressSubmit(View v) {
        String code = activeCodeInput.getText().toString();
        // An empty field only shows a prompt and sends nothing, while text made only of spaces
        // counts as non-empty and is submitted.
        if(code.isEmpty()) {
            String inputError = this.getResources().getString(R.string.inputCode);
        	Toast.makeText(getApplicationContext(), inputError, Toast.LENGTH_SHORT).show();
        } else {
        	progressDialog = LoadingDialog.create(this).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
        	progressDialog.show();
    		
        	HashMap<String, Object> paramGetAccount = new HashMap<>();
    		paramGetAccount.put("username", username);
            paramGetAccount.put("codeActive", code);

    		AccountApi.activateAccount(getApplicationContext(), paramGetAccount, null, new ResponseCallback() {
    			@Override
    			public void onSuccess(ApiResponse response) {
    				String successStr = ActiveLostPassActivity.this.getResources().getString(R.string.activeSuccess);
    				Toast.makeText(getApplicationContext(), successStr, Toast.LENGTH_SHORT).show();
    				Intent i = new Intent(getApplicationContext(), NewPassActivity.class);
    				startActivity(i);
    				progressDialog.dismiss();
    			}

    			@Override
    			public void onFailure(ApiResponse response) {
    				String activeFail = ActiveLostPassActivity.this.getResources().getString(R.string.activeFailed);;
    				Toast.makeText(getApplicationContext(), activeFail, Toast.LENGTH_SHORT).show();
    				progressDialog.dismiss();
    			}
    		});
    	}
	}

	public void resentActiceCode(View v) {
        Vibrator vi = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vi.vibrate(50);

        HashMap<String, Object> param = new HashMap<>();
        param.put("username", username);

        AccountApi.resendActiveCode(getApplicationContext(), param, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
        		// When the response has a JSON body, it is parsed as a User and its codeActive
        		// replaces the field, so the user need not type the new code. Without a body the
        		// field is unchanged, but the success toast still shows and the cooldown restarts.
        		JSONObject json = response.getJsonObject();
    			if(json != null){
    				User user = new JsonParser().fromJson(json.toString(), User.class);
    				activeCodeInput.setText(user.getCodeActive());
    			}
                String sendCodeSuccess = ActiveLostPassActivity.this.getResources().getString(R.string.sendCodeSuccess);
                Toast.makeText(getApplicationContext(), sendCodeSuccess, Toast.LENGTH_LONG).show();
                startResendCooldown();
            }

            @Override
            public void onFailure(ApiResponse response) {
                // The link is not locked again on failure, so another resend can be tried at once.
                String sendCodeFailed = ActiveLostPassActivity.this.getResources().getString(R.string.sendCodeFailed);
                Toast.makeText(getApplicationContext(), sendCodeFailed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

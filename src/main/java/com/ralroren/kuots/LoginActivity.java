/*
 * Signs a user in over SOAP and, on success, saves the login locally and moves on to MainActivity.
 * onCreate binds the button to Login. Login reads both fields, has SOAPConnection build the login
 * envelope, gives the shared client a user agent and a persistent cookie store, and posts
 * asynchronously. The handler decides by the returned text: "-1" keeps the user here with an error
 * toast, and any other text is stored under UserLogged as the nickname before the screen is
 * replaced.
 */
package com.ralroren.kuots;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * Logs the user in; the server's session cookie is kept in the PersistentCookieStore that the
 * later queries send.
 */
public class LoginActivity extends ActionBarActivity {
    public EditText editUserId;
    public EditText editPassword;
    public Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editUserId = (EditText) findViewById(R.id.user_id);
        editPassword = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Login();
            }
        });
    }

    public void Login() {
        // Final and read once, so the id saved after the answer is the one that was sent, even if
        // the field is edited while the request runs.
        final String user_id = editUserId.getText().toString();
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", user_id);
        map.put("password", editPassword.getText().toString());
        StringEntity entity = SOAPConnection.setSOAP(map, "login");
        SOAPConnection.setUserAgent(LoginActivity.this);
        // Set before the post so that the cookie in the login answer lands in this store, which
        // the same shared client sends with later queries.
        SOAPConnection.client.setCookieStore(new PersistentCookieStore(LoginActivity.this));
        SOAPConnection.client.post(LoginActivity.this, "https://app-server.example//Quote_server.php", entity, "text/xml", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String answer) {
                String nickname = SOAPConnection.getSOAP(answer, "login");
                if (nickname.equals("-1")) {
                    Toast.makeText(LoginActivity.this, "账号或密码错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor editor = getSharedPreferences("UserLogged", MODE_PRIVATE).edit();
                editor.putString("user_id", user_id);
                editor.putString("user_nickname", nickname);
                editor.putBoolean("logged", true);
                // apply writes to disk in the background, but the in-memory value is visible at
                // once, so MainActivity already sees logged as true.
                editor.apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing takes the login screen off the back stack, so pressing back from the
                // feed does not return here.
                finish();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            }
        });
    }
}

/*
 * Signs the user in. Acceder_Click blanks the stored filters and sends the user and password to
 * the authentication endpoint. When the reply has no error and contains a token, the user is saved
 * and NavigationActivity opens while the login screen closes. Server error text, a missing token
 * and connection failures are each reported in a toast.
 */
package com.solrilia.mantelematics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrilia.mantelematics.Loader.JsonLoader;
import com.solrilia.mantelematics.Loader.JsonObjectListener;
import com.solrilia.mantelematics.Models.User;
import com.solrilia.mantelematics.Utils.ProgressAlertLoader;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText mPassword, mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPassword = findViewById(R.id.password);
        mUser = findViewById(R.id.email);
    }
    public void Acceder_Click(View v){
        // Blanks the string stored under "Filtros" in the "Filtros" preferences file; commit
        // writes synchronously, so this is done before the request starts.
        SharedPreferences prefs =getSharedPreferences("Filtros", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Filtros", "");
        editor.commit();
        String user = mUser.getText().toString();
        String pass = mPassword.getText().toString();


        JsonLoader json = new JsonLoader(this);
        json.AgregarParametro("user",user);
        json.AgregarParametro("pass",pass);

        final ProgressDialog progress = ProgressAlertLoader.showProgress(LoginActivity.this);
        json.SetListener(new JsonObjectListener() {
            @Override
            public void onJsonFailure(String error) {
                ProgressAlertLoader.hideProgress(progress);
                Toast.makeText(LoginActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonComplete(JSONObject json) {
                try {
                    ProgressAlertLoader.hideProgress(progress);
                    // getString throws when "Error" is missing, which leads to the catch that only
                    // hides the progress. A JSON null comes back as the string "null", which is
                    // why that value is checked.
                    String error = json.getString("Error");

                    if(error == null || "null".equals(error) || error.length() == 0){
                        User user = User.MapFromJson(json.toString());
                        // A reply with no error but a null token is treated as wrong credentials.
                        if(user.getToken() != null){
                            user.SaveToShared(LoginActivity.this);
                            LoginActivity.this.Acceder();
                        }else{
                            Toast.makeText(LoginActivity.this, "Nombre de usuario o contraseña incorrectos", Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    ProgressAlertLoader.hideProgress(progress);
                }
            }
        });
        json.GetJsonObject("AuthenticationApi/Get");
    }
    private void Acceder(){
        Intent intent = new Intent(this,NavigationActivity.class);
        startActivity(intent);
        // The login screen is finished, so back from the next screen does not return to it.
        this.finish();
    }
}

/*
 * Base activity holding shared preference helpers and the night-theme flag. onCreate, onResume and
 * applyTheme each reload nightTheme from the NIGHT_THEME pref, so a subclass that calls
 * super.applyTheme first reads the current value. Premium and donated flags are stored as booleans
 * in the default shared preferences, and the class also offers a login launch, a storage
 * permission check and keyboard hiding.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one value is shared by all activities of this type; onResume sets it true.
     */
    protected static boolean activityVisible = true;
    protected SharedPreferences sp;

    /**
     * Keys in the default shared preferences for the premium and donated flags.
     */
    private static String premiumKey = "premium";
    private static String donatedKey = "donated";

    protected boolean nightTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        nightTheme = Prefs.getBoolPref(this, Prefs.NIGHT_THEME , false);
    }

    /**
     * Writes with commit, which blocks until the value is stored; loadData reads the same key
     * back.
     */
    public void saveData(boolean data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(premiumKey, data);
        editor.commit();
        Log.d("BaseAbActivity", "Saved data = " + String.valueOf(data));
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        nightTheme = Prefs.getBoolPref(this, Prefs.NIGHT_THEME , false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void applyTheme() {
        nightTheme = Prefs.getBoolPref(this, Prefs.NIGHT_THEME , false);
    }

    /**
     * Same pattern as saveData but under the donated key, read back by loadDonated.
     */
    protected void saveDonated(boolean data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(donatedKey, data);
        editor.commit();
        Log.d("BaseAbActivity", "Saved data = " + String.valueOf(data));
    }

    /**
     * Also refreshes sp before reading; returns false when the key was never saved.
     */
    public boolean loadData() {
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean premiumValue = sp.getBoolean(premiumKey, false);
        Log.d("BaseAbActivity", "Loaded data: premiumKey = " + String.valueOf(premiumValue));
        return premiumValue;
    }

    public boolean loadDonated() {
        boolean donated = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(donatedKey, false);
        Log.d("BaseAbActivity", "Loaded data: donatedKey = " + String.valueOf(donated));
        return donated;
    }

    protected void tryLogin() {
        // Opened with request code 12 and "trylogin" false; the result comes back to this
        // activity's onActivityResult.
        Intent intent = new Intent(this, LogInActivity.class);
        intent.putExtra("trylogin", false);
        startActivityForResult(intent, 12);
    }

    /**
     * From API 23 on, a missing grant starts a request with code 1 and returns false at once; the
     * answer arrives later through onRequestPermissionsResult, so false here does not mean denied.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("BaseActivity","Permission is granted");
                return true;
            } else {
                Log.v("BaseActivity","Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("BaseActivity","Permission is granted");
            return true;
        }
    }

    protected void hideKeyboard() {
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

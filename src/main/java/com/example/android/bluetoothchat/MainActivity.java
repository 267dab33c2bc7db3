/*
 * The launcher screen: it hosts one BluetoothChatFragment, the app's main screen, added on first
 * creation only so a re-created activity keeps the fragment it already has.
 */
package com.example.android.bluetoothchat;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment, new BluetoothChatFragment())
                    .commit();
        }
    }
}

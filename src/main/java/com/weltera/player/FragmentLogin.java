/*
 * Shows the login form, tints both fields with the station's colours and passes the typed user
 * name and password to MainActivity.checkLogin.
 */
package com.weltera.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Asks for the user name and password of a station that only its members may hear, and hands
 * them to MainActivity.checkLogin. Empty fields are refused before asking.
 */
public class FragmentLogin extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText username = view.findViewById(R.id.input_username);
        EditText password = view.findViewById(R.id.input_password);
        Button login = view.findViewById(R.id.btn_login);
        for (EditText field : new EditText[]{username, password}) {
            // The colours are hex strings without '#', so one is added before Color.parseColor; a
            // malformed value throws.
            field.setBackgroundColor(Color.parseColor("#" + appConfig.colors.transport));
            field.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        }
        login.setOnClickListener(v -> {
            // Only emptiness is checked here; spaces count as input and are sent unchanged, and
            // whether the login is accepted is left to checkLogin.
            if (username.getText().length() == 0 || password.getText().length() == 0) {
                util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.login_required));
            } else {
                ((MainActivity) getActivity()).checkLogin(username.getText().toString(), password.getText().toString());
            }
        });
    }
}

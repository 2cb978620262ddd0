/*
 * Shows a form of four text fields in the station's colors and posts their contents to the
 * backend's request address when the send button is tapped. sendRequest checks that name, title
 * and artist are not empty. It then sends them with the message, call sign and device id, and
 * shows an alert for the outcome.
 */
package com.weltera.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the listener's song request (name, title, artist and a message) to the station. The name,
 * title and artist are required.
 */
public class FragmentSongRequest extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;
    /**
     * Set in onViewCreated; sendRequest reads them, so it can only run once the view exists.
     */
    private EditText name, title, artist, message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        name = view.findViewById(R.id.input_name_request);
        title = view.findViewById(R.id.input_title_request);
        artist = view.findViewById(R.id.input_artist_request);
        message = view.findViewById(R.id.input_message_request);
        for (EditText field : new EditText[]{name, title, artist, message}) {
            field.setBackgroundColor(Color.parseColor("#" + appConfig.colors.transport));
            field.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        }
        view.findViewById(R.id.btn_send_request).setOnClickListener(v -> sendRequest());
    }

    private void sendRequest() {
        // The message may be empty. An empty required field stops here with an alert, and nothing
        // is sent.
        if (name.getText().length() == 0 || title.getText().length() == 0 || artist.getText().length() == 0) {
            util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.song_request_required));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("callSign", appConfig.callSign);
        params.put("deviceId", appConfig.deviceUuid);
        params.put("name", name.getText().toString());
        params.put("title", title.getText().toString());
        params.put("artist", artist.getText().toString());
        params.put("message", message.getText().toString());
        // util.request waits for the answer, so the alert reflects it; any 200 answer with a body
        // counts as sent.
        if (util.request("POST", appConfig.urls.api + "/request", params) != null) {
            util.showAlert(getContext(), getString(R.string.thanks), getString(R.string.song_request_sent));
            // The name is kept for the next request, and the other fields are cleared.
            title.setText("");
            artist.setText("");
            message.setText("");
        } else {
            // On failure all fields keep their text, so the listener can send again.
            util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
        }
    }
}

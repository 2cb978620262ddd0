package com.weltera.player;

import androidx.fragment.app.Fragment;

public class FragmentListenerPolling extends Fragment {
}

package com.weltera.player;

import androidx.fragment.app.Fragment;

public class FragmentPodcast extends Fragment {
}

package com.android.dk.simple.fragment;

import androidx.fragment.app.Fragment;

/**
 * The fragment type that BaseFragmentAdapter pages through.
 */
public class BaseFragment extends Fragment {
}

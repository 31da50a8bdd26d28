package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * A stand-in for Android-PickerView's CustomListener, written from this app's calls: hands the
 * inflated custom layout to the caller, which wires its buttons.
 */
public interface CustomListener {
    void customLayout(View v);
}

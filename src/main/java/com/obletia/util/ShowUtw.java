package com.obletia.util;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Prompt dialogs with one or two buttons. They cannot be cancelled: a button is the only way out,
 * and each button closes the dialog after running its callback.
 */
public class ShowUtw {

    public interface UtwOnclickA {
        void click();
    }

    public interface UtwOnclickB {
        void clickA();

        void clickB();
    }

    public static void show(Context context, String title, String text, String button, UtwOnclickA onclick) {
        new MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(button, (dialog, which) -> onclick.click())
            .show();
    }

    public static void show(Context context, String title, String text, String buttonA, String buttonB, UtwOnclickB onclick) {
        new MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(buttonA, (dialog, which) -> onclick.clickA())
            .setNegativeButton(buttonB, (dialog, which) -> onclick.clickB())
            .show();
    }
}

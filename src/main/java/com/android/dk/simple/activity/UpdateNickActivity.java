/*
 * Edits either the user's nickname (extra "type" equal to 1) or a free-text instruction (any other
 * type) and hands the text back to the caller with setResult. onCreate reads the type and, for
 * nicknames, loads the stored nickname before setupViews, which prefills the field from it.
 * setupViews shows only the relevant field, caps its length with LengthLimitWatcher and enables
 * confirm only while the text is longer than one character. submitResult checks the nickname,
 * masks the two listed words, returns it under "nickname" or the trimmed instruction under
 * "instruction", and finishes.
 */
package com.android.dk.simple.activity;

import com.android.dk.simple.DKApplication;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.views.ClearEditText;

import app.database.SettingsStore;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.LengthLimitWatcher;
import app.util.TitleBar;

public class UpdateNickActivity extends BaseActivity {
    ClearEditText nicknameEdit;
    ClearEditText instructionEdit;
    TitleBar titleBar;
    /**
     * 1 means nickname mode and any other value means instruction mode. It is read in onCreate
     * before setupViews uses it.
     */
    int type;
    /**
     * First holds the stored nickname for prefilling the field. submitResult later overwrites it
     * with the trimmed, masked text.
     */
    String originalNick;
    Button confirmButton;
    TextView hintText;
    /**
     * Passed to LengthLimitWatcher. submitResult separately checks the literal limit of 15 on the
     * trimmed text.
     */
    private int maxNickLength = 15;
    private int maxInstructionLength = 500;

    /**
     * In nickname mode the trimmed text must be 2 to 15 characters, or a toast is shown and the
     * screen stays open. For example, " a " passes the button check (length 3) but trims to "a"
     * and is rejected. Instruction mode returns the trimmed text with no further check.
     */
    private void submitResult() {
        if (type == 1) {
            String nick = nicknameEdit.getText().toString();
            if (nick.trim().length() < 2 || nick.trim().length() > 15) {
                DKApplication.showToast(getString(R.string.input_two_words));
            } else {
                Intent result = new Intent();
                //检查昵称是否包含“官方”或“助手”，包含则替换为**
                if (nick.trim().contains("官方") || nick.trim().contains("助手")) {
                    // Each occurrence of either word in the trimmed text becomes "**". For
                    // example, "官方Tom" becomes "**Tom".
                    originalNick = nick.trim().replace("官方", "**");
                    originalNick = originalNick.replace("助手", "**");
                } else {
                    originalNick = nick.trim();
                }
                // For the account whose stored user name equals "13800000000", the raw text is
                // returned, neither trimmed nor masked.
                if (SettingsStore.getInstance().getUserName().equals("13800000000")) {
                    result.putExtra("nickname", nick);
                } else {
                    result.putExtra("nickname", originalNick);
                }
                setResult(RESULT_OK, result);
                finish();
            }

        } else {
            Intent result = new Intent();
            result.putExtra("instruction", instructionEdit.getText().toString().trim());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void setupViews() {
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitResult();
            }
        });
        // Stays disabled until a text watcher sees more than one character.
        confirmButton.setEnabled(false);
        nicknameEdit = findViewById(R.id.edit_nick);
        instructionEdit = findViewById(R.id.edit_instruction);
        hintText = findViewById(R.id.hint_text);
        if (type == 1) {
            // When the stored nickname equals the "not set" placeholder string, the field starts
            // empty instead of showing the placeholder.
            if (originalNick.equals(getResources().getString(R.string.nickname_not_set))) {
                nicknameEdit.setText("");
            } else {
                nicknameEdit.setText(originalNick);
            }
            nicknameEdit.setSelection(nicknameEdit.getText().length());
            instructionEdit.setVisibility(View.GONE);
            AppUtils.forceShowKeyboard(nicknameEdit);
            nicknameEdit.addTextChangedListener(new LengthLimitWatcher(nicknameEdit, maxNickLength) {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    // The raw length counts spaces, so two spaces enable the button even though
                    // submitResult then rejects them.
                    if (s.length() > 1) {
                        confirmButton.setEnabled(true);
                    } else {
                        confirmButton.setEnabled(false);
                    }

                }
            });
        } else {
            nicknameEdit.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            // The instruction always starts empty. Nothing earlier is prefilled.
            instructionEdit.setText("");
            AppUtils.forceShowKeyboard(instructionEdit);
            instructionEdit.addTextChangedListener(new LengthLimitWatcher(instructionEdit, maxInstructionLength) {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    if (s.length() > 1) {
                        confirmButton.setEnabled(true);
                    } else {
                        confirmButton.setEnabled(false);
                    }
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.update_nick_activity);
        titleBar = new TitleBar(this, new View.OnClickListener() {
            public void onClick(View v) {
                UpdateNickActivity.this.finish();
            }
        }, null);
        type = getIntent().getIntExtra("type", 0);
        DebugLog.log(type+"    CCC  ");
        if (type == 1) {
            titleBar.setTitle(R.string.modify_nickname, this);
            originalNick = SettingsStore.getInstance().getNickname();
        } else {
            titleBar.setTitle(R.string.input_instruction, this);
        }
        titleBar.setBackgroundRes(R.color.white);
        setupViews();
    }
}

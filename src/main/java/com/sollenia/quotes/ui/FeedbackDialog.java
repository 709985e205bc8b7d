/*
 * Shows a feedback dialog where the user types a message and may choose to attach debug info. It
 * then builds a support email from the message and a bug report and hands it to an email composer.
 * The constructor inflates the layout and wires the fields. show replaces the positive button's
 * click handling so that validateInput gates sendEmail, and onStop logs an analytics event saying
 * whether an email was created or the dialog was canceled. FeedbackDialogFragment rebuilds the
 * dialog from the screen name that Factory stored in its arguments.
 */
package com.sollenia.quotes.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.sollenia.android.utils.email.EmailComposer;
import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.widgets.ViewFindersKt;
import com.sollenia.quotes.util.BugReport;
import com.sollenia.quotes.util.analytics.AnalyticsEvents;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class FeedbackDialog extends AlertDialog {
    private final EditText messageEditText;
    private final CheckBox debugInfoCheckBox;
    private final String screenName;
    /**
     * Set when the dialog's state is saved and cleared on restore. onStop skips logging while it
     * is set, so a stop that comes with a state save is counted neither as a cancel nor as a send.
     */
    private boolean stateSaved;
    private boolean emailSent;
    public static final FeedbackDialog.Factory factory = new FeedbackDialog.Factory();

    /**
     * The body is the message, if any, followed by the bug report between two dashed separators,
     * plus a note when a report file is attached. The file is created only when the checkbox is
     * ticked, and it is deleted after the composer call returns.
     */
    private final void sendEmail() {
        BugReport report = new BugReport(this.getContext());
        String message = this.messageEditText.getText().toString();
        File attachment = this.debugInfoCheckBox.isChecked() ? report.createReportFile() : null;
        StringBuilder bodyBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(message)) {
            bodyBuilder.append(message + "\n\n");
        }

        bodyBuilder.append("--------------------\n");
        report.writeReport(bodyBuilder, this.screenName);
        bodyBuilder.append("--------------------\n");
        if (attachment != null) {
            bodyBuilder.append("\n[debug info attached]");
        }

        String subject = this.getContext().getString(R.string.app_name) + ": "
                + this.getContext().getString(R.string.feedback_email_subject);
        EmailComposer composer = new EmailComposer(this.getContext());
        String supportEmail = this.getContext().getString(R.string.CONFIG_SUPPORT_EMAIL);
        composer.sendEmail(supportEmail, subject, bodyBuilder.toString(), attachment);
        if (attachment != null) {
            attachment.delete();
        }

    }

    // A message of at least three characters is required unless debug info is attached.
    private final boolean validateInput() {
        boolean valid;
        if (this.debugInfoCheckBox.isChecked()) {
            valid = true;
        } else {
            String message = this.messageEditText.getText().toString();
            // For example, "ok" has two characters and is rejected with an error on the field,
            // while "bug" passes.
            if (!TextUtils.isEmpty(message) && message.length() >= 3) {
                valid = true;
            } else {
                this.messageEditText.setError(this.getContext().getText(R.string.feedback_empty_message));
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public void onBackPressed() {
        // A first back press only clears a showing validation error; the next one closes the
        // dialog.
        if (this.messageEditText.getError() != null) {
            this.messageEditText.setError(null);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        this.stateSaved = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        this.stateSaved = true;
        return super.onSaveInstanceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!this.stateSaved) {
            (new AnalyticsEvents(this.getContext())).logDialogContact(this.emailSent ? "email_created" : "canceled", this.screenName);
        }

    }

    @Override
    public void show() {
        // The button exists only after super.show(), so its listener can be replaced only after
        // that call.
        super.show();
        // Replaces the default positive button handling so the dialog stays open on invalid input.
        this.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (FeedbackDialog.this.validateInput()) {
                    FeedbackDialog.this.sendEmail();
                    // Marks the send before dismissing, so the analytics event logged in onStop
                    // reports email_created.
                    FeedbackDialog.this.emailSent = true;
                    FeedbackDialog.this.dismiss();
                }

            }
        });
    }

    public FeedbackDialog(Context context, String screenName) {
        super(context);
        this.screenName = screenName;
        this.setTitle(R.string.feedback_dialog_title);
        View view = this.getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        // The message text embeds the OK button's label and is rendered as HTML.
        String resString = context.getString(R.string.feedback_dialog_message, context.getString(R.string.feedback_dialog_ok));
        View messageTextView = ViewFindersKt.findChildView(view, R.id.messageTextView);
        ((TextView) messageTextView).setText(HtmlCompat.fromHtml(resString, 0));
        View messageView = ViewFindersKt.findChildView(view, R.id.messageEditText);
        Intrinsics.checkNotNull(messageView);
        this.messageEditText = (EditText) messageView;
        this.messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears any validation error left on the field.
                FeedbackDialog.this.messageEditText.setError(null);
            }
        });
        View checkBoxView = ViewFindersKt.findChildView(view, R.id.debugInfoCheckBox);
        Intrinsics.checkNotNull(checkBoxView);
        this.debugInfoCheckBox = (CheckBox) checkBoxView;
        this.setView(view);
        // A null listener here keeps the button, and its real handler is set in show.
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.feedback_dialog_ok), (DialogInterface.OnClickListener) null);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
        this.emailSent = false;
        // Touching outside the dialog does not cancel it, so a stray tap does not lose the typed
        // message.
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds the fragment with arguments that carry the screen name, so the dialog can be
     * recreated with that name whenever the fragment is.
     */
    public static final class Factory {
        public final FeedbackDialog.FeedbackDialogFragment newInstance(String screenName) {
            FeedbackDialog.FeedbackDialogFragment fragment = new FeedbackDialog.FeedbackDialogFragment();
            Bundle args = new Bundle();
            // This key must match the one read in onCreateDialog.
            args.putString("ARG_SCREEN_NAME", screenName);
            fragment.setArguments(args);
            return fragment;
        }

        private Factory() {
        }
    }

    public static final class FeedbackDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = this.getContext();
            Intrinsics.checkNotNull(context);
            Bundle args = this.getArguments();
            // Reads the screen name stored by Factory.newInstance; a missing value fails the
            // not-null check.
            String screenName = args.getString("ARG_SCREEN_NAME");
            Intrinsics.checkNotNull(screenName);
            return new FeedbackDialog(context, screenName);
        }
    }
}

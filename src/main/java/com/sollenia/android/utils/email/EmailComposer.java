/*
 * Builds mail intents for ACTION_SENDTO with a mailto: URI, holding recipient, subject and
 * optional body. With an attachment, it creates a fresh EmailAttachmentSender, registers the file
 * under its own name, stages it at once and puts the content URI in EXTRA_STREAM. sendEmail builds
 * the same intent and starts it from the stored context.
 */
package com.sollenia.android.utils.email;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class EmailComposer {
	
	private Context context;
	
	public EmailComposer(Context ctx) {
		context = ctx;
	}

	/**
	 * Each call uses a new sender, so a new random folder is used and any previously staged
	 * attachment is deleted.
	 */
	private Uri createAttachmentUri(File file) {
		EmailAttachmentSender sender = new EmailAttachmentSender(context);
		Uri contentUri = sender.addAttachment(file, file.getName());
		sender.stageAttachments();
		return contentUri;
	}
	
	public Intent createIntent(String recipient, String subject, String body) 
	{
		return createIntentWithAttachment(recipient, subject, body, null);
	}
	
	public Intent createIntentWithAttachment(
			String recipient, String subject, String body, File attachment) 
	{
	    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
	    // The empty mailto: address restricts matching to mail apps; the recipient goes in
	    // EXTRA_EMAIL instead.
	    intent.setData(Uri.parse("mailto:"));
	    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipient});
	    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    // NEW_TASK lets sendEmail start the activity from a context that is not an activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    if (body != null) {
	    	intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	    }
	    
	    if (attachment != null) {
	    	intent.putExtra(android.content.Intent.EXTRA_STREAM, createAttachmentUri(attachment));
	    }
	    
	    return intent;
	}
	
	public void sendEmail(String recipient, String subject, String body, File attachment) 
	{
		context.startActivity(createIntentWithAttachment(recipient, subject, body, attachment));
	}
}

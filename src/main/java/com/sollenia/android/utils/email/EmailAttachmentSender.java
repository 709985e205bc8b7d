/*
 * Collects files under chosen names and hands back content URIs for the attachments provider, then
 * copies those files into a random subfolder of the provider's directory. Call addAttachment for
 * each file first, then stageAttachments before a URI is opened, since a URI is built at once but
 * its file exists only after staging. The map of names to source files and the folder name are
 * shared by both steps.
 */
package com.sollenia.android.utils.email;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class EmailAttachmentSender {
	
	/**
	 * Keys are attachment names, used both as the last URI segment and as the staged file name, so
	 * a repeated name is rejected.
	 */
	private Map<String, File> attachments;
	private Context context;
	private String folderName;
	
	public EmailAttachmentSender(Context ctx) {
		context = ctx;
		attachments = new HashMap<String, File>();
		folderName = randomFolderName();
	}

	/**
	 * Copies in 1 KB chunks until read returns no more bytes; try-with-resources closes both
	 * streams even when a read or write fails.
	 */
	private void copyFile(File src, File dest) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}
	
	// The folder name is part of the content URI, so it must not be guessable
	private String randomFolderName() {
		// Yields a decimal string for a value from 0 to Integer.MAX_VALUE - 1.
		return String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
	}	
	
	/**
	 * Depth-first, so children are removed before their directory, because File.delete leaves a
	 * non-empty directory in place.
	 */
	private void deleteRecursively(File fileOrDir) {
		if (!fileOrDir.exists())
			return;
		
		if (fileOrDir.isDirectory()) {
			for (File file : fileOrDir.listFiles()) {
				deleteRecursively(file);
			}
		}
		
		fileOrDir.delete();
	}
	
	public Uri addAttachment(File file, String name) {
		if (attachments.containsKey(name)) {
			throw new IllegalStateException("Attachment with the same name already exists: " + name);
		}
		
		attachments.put(name, file);
		
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(context.getPackageName() + ".attachmentsprovider")
			.appendPath(folderName)
			.appendPath(name)
			.build();
	}
	
	public void stageAttachments() {
		File cacheDir = AttachmentsProvider.getAttachmentsDir(context);
		// Clears the whole attachments directory, so files staged earlier by any sender are
		// removed.
		deleteRecursively(cacheDir);

		File root = new File(cacheDir, folderName);
		root.mkdirs();
		for (Map.Entry<String, File> entry : attachments.entrySet()) {
			File src = entry.getValue();
			File dest = new File(root, entry.getKey());
			try {
				copyFile(src, dest);
			} catch (IOException e) {
				// A failed copy is only printed, and the loop goes on with the next entry.
				e.printStackTrace();
			}
		}
	}
}

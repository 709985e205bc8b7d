package com.sollenia.android.utils.email;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * ContentProvider that presents all files contained under <code>attachmentsprovider</code>
 * subdirectory under application's cache directory as files under content URI.
 *
 * Clients composing email intents can register files under this directory as 
 * attachments by supplying a content:// URI for the attached files. All necessary
 * files should preliminary be copied under the directory returned by
 * {@link AttachmentsProvider#getAttachmentsDir(Context)}. To preserve caller-specified 
 * file names the files can be placed under a dedicated sub-directory.
 * 
 * If {@link ContentProvider#query(Uri, String[], String, String[], String)} method 
 * is called with a <code>null</code> projection the call returns: 
 * 1) file display name and 2) file size.
 * 
 * The calls to insert, update and delete throw {@link UnsupportedOperationException}
 *
 */
public class AttachmentsProvider extends ContentProvider {
	
	/**
	 * Columns reported when query() is given a null projection.
	 */
	private static final String[] DEFAULT_PROJECTION = {
			OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
	};

	/**
	 * Keeps the first newLength elements; newLength must not exceed src.length.
	 */
	private static Object[] truncateObjectArray(Object[] src, int newLength) {
		Object[] truncated = new Object[newLength];
		System.arraycopy(src, 0, truncated, 0, newLength);
		return truncated;
	}
	
	private static String[] truncateStringArray(String[] src, int newLength) {
		String[] truncated = new String[newLength];
		System.arraycopy(src, 0, truncated, 0, newLength);
		return truncated;
	}
	
	/**
	 * Shared root for the provider and EmailAttachmentSender; both must resolve the same
	 * directory.
	 */
	public static File getAttachmentsDir(Context context) {
		return new File(context.getCacheDir(), "attachmentsprovider");
	}
	
	/**
	 * Maps the URI path onto the attachments root. Both paths are canonicalized first, so ".."
	 * segments and symlinks are resolved before the prefix check.
	 */
	private File resolveFile(Uri uri) {
		String relativePath = uri.getPath();
		
		File baseDir = getAttachmentsDir(getContext());
		try {
			// The root is canonicalized too, so the startsWith comparison below compares paths in
			// the same form.
			baseDir = baseDir.getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + baseDir);
		}
		
		File file = new File(baseDir, relativePath);
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		
		if (!file.getPath().startsWith(baseDir.getPath())) {
		    throw new SecurityException("Resolved path jumped beyond attachments root");
		} 
		
		return file;
	}
	
	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		File file = resolveFile(uri);
		String mimeType = null;
		// The extension is the text after the last dot, e.g. "log.txt" gives "txt". With no dot or
		// an unknown extension the type is application/octet-stream.
		int dotIndex = file.getName().lastIndexOf('.');
		if (dotIndex >= 0) {
			String extension = file.getName().substring(dotIndex + 1);
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
			
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
        // Always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(resolveFile(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);		
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		File file = resolveFile(uri);
		
		if (projection == null) {
			projection = DEFAULT_PROJECTION;
		}
		
		// Arrays are sized for the whole projection, but unknown columns are skipped. For example,
		// {DISPLAY_NAME, "_id", SIZE} fills 2 of 3 slots, and the arrays are then cut to 2.
		String [] cols = new String [projection.length];
		Object[] values = new Object[projection.length];
		int available = 0;
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[available] = OpenableColumns.DISPLAY_NAME;
				values[available++] = file.getName();
				
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[available] = OpenableColumns.SIZE;
				values[available++] = file.length();
			}
		}
		
		cols = truncateStringArray(cols, available);
		values = truncateObjectArray(values, available);
		
		// There is always exactly one row, describing the single resolved file.
		MatrixCursor cursor = new MatrixCursor(cols, 1);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
		throw new UnsupportedOperationException();
	}


}

/*
 * A read-only content provider that serves files from the app's internal files directory. Every
 * query and write operation throws, and each file is reported as generic binary data.
 */
package com.g5e.xpromo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DataFileProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the exact mode "r" is accepted; "rw", "w" or null are rejected.
		if (!"r".equals(mode))
			throw new IllegalArgumentException("Invalid mode: " + mode);
		File parentDir = getContext().getFilesDir();
		// The URI path is resolved under the files dir, so a path of /cache/a.bin maps to
		// filesDir/cache/a.bin.
		File file = new File(parentDir, uri.getPath());
		try {
			// Ensure that the file is inside the parent directory:
			String canonicalPath = file.getCanonicalPath();
			// Canonicalizing removes ".." and resolves symlinks. The trailing separator makes a
			// sibling such as "files2" fail the prefix test, and so does the files dir itself.
			if (!canonicalPath.startsWith(parentDir.getCanonicalPath() + File.separator))
				throw new IllegalArgumentException("Invalid path: " + canonicalPath);
		} catch (IOException x) {
			// Wrapped in an unchecked exception because openFile may only throw
			// FileNotFoundException.
			throw new RuntimeException(x);
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}

package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Database context wrapper that creates the parent directory of a
 * database if needed, and opens the database, creating it when missing.
 */
public class DatabaseContext extends ContextWrapper {
	
	private int version;
	
    public DatabaseContext(final Context base, final int version) {
        super(base);
        this.version = version;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(final String name, final int mode, SQLiteDatabase.CursorFactory factory) {
    	final File dbFile = getDatabasePath(name);
        final String cpath = dbFile.getAbsolutePath();
        // The parent is the path up to the last separator. Opening fails without it, so it is
        // created when missing.
        final File parent = new File(cpath.substring(0, cpath.lastIndexOf(File.separatorChar)));
        if (!parent.isDirectory()) {
        	parent.mkdirs();
        }
        // The mode argument is not used.
        return SQLiteDatabase.openDatabase(dbFile.getPath(), factory, SQLiteDatabase.CREATE_IF_NECESSARY);
    }

}

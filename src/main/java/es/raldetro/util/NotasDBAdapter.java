/*
 * Wraps one SQLite table of notes. open creates or opens the database through DatabaseHelper, the
 * query methods return cursors over LIST_COLUMNS, and add and update share one ContentValues
 * builder. Callers must call open before any other method and close when done, since every method
 * uses the db field that open sets. Reads and updates filter on codcli, so the caller passes the
 * client's code with each call.
 */
package es.raldetro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The notes' local SQLite store. Each client sees only his own notes. In the list cursors
 * nombremascota is column 2, the column NotasListadoFragment translates.
 */
public class NotasDBAdapter {

    private static final String DATABASE_NAME = "notas.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "notas";
    /**
     * The column order fixes the cursor indexes: _id is 0, titulo 1 and nombremascota 2. codcli is
     * filtered on but never returned.
     */
    private static final String[] LIST_COLUMNS = {"_id", "titulo", "nombremascota", "fecha", "texto", "codigoanimal"};

    private final Context context;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when notas.db does not exist yet. AUTOINCREMENT keeps ids rising, which
            // the _id DESC order relies on to list the newest first.
            db.execSQL("CREATE TABLE notas (_id INTEGER PRIMARY KEY AUTOINCREMENT, codigoanimal INTEGER, "
                    + "nombremascota TEXT, codcli INTEGER, titulo TEXT, texto TEXT, fecha TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public NotasDBAdapter(Context context) {
        this.context = context;
    }

    public NotasDBAdapter open() {
        db = new DatabaseHelper(context).getWritableDatabase();
        return this;
    }

    public void close() {
        db.close();
    }

    public Cursor getAll(int CodCli) {
        return db.query(TABLE, LIST_COLUMNS, "codcli = ?", new String[]{String.valueOf(CodCli)}, null, null, "_id DESC");
    }

    public Cursor getAllByMascota(int CodigoAnimal, int CodCli) {
        return db.query(TABLE, LIST_COLUMNS, "codigoanimal = ? AND codcli = ?",
                new String[]{String.valueOf(CodigoAnimal), String.valueOf(CodCli)}, null, null, "_id DESC");
    }

    /**
     * A cursor placed on the note, or empty when the note is not this client's.
     */
    public Cursor get(long id, int CodCli) {
        Cursor cursor = db.query(TABLE, LIST_COLUMNS, "_id = ? AND codcli = ?",
                new String[]{String.valueOf(id), String.valueOf(CodCli)}, null, null, null);
        // With no match the cursor has zero rows, and moveToFirst leaves it unpositioned.
        cursor.moveToFirst();
        return cursor;
    }

    public long add(int CodigoAnimal, String nombremascota, int CodCli, String titulo, String texto, String fecha) {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return db.insert(TABLE, null, values(CodigoAnimal, nombremascota, CodCli, titulo, texto, fecha));
    }

    public boolean update(long id, int CodigoAnimal, String nombremascota, int CodCli, String titulo, String texto, String fecha) {
        // True when a row of this client changed; another client's id changes nothing and gives
        // false.
        return db.update(TABLE, values(CodigoAnimal, nombremascota, CodCli, titulo, texto, fecha),
                "_id = ? AND codcli = ?", new String[]{String.valueOf(id), String.valueOf(CodCli)}) > 0;
    }

    public boolean del(long id) {
        // Matches on id alone, with no client filter.
        return db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Shared by add and update, so both write the same six columns.
     */
    private ContentValues values(int CodigoAnimal, String nombremascota, int CodCli, String titulo, String texto, String fecha) {
        ContentValues values = new ContentValues();
        values.put("codigoanimal", CodigoAnimal);
        values.put("nombremascota", nombremascota);
        values.put("codcli", CodCli);
        values.put("titulo", titulo);
        values.put("texto", texto);
        values.put("fecha", fecha);
        return values;
    }
}

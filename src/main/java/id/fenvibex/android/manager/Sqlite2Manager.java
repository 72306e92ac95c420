/*
 * Maps one entity class onto one table by reflection. The constructor collects the fields it can
 * store. The open helper only records an upgrade, and the first db() call creates the table, adds
 * any missing columns and then runs the onUpgrade hook. Writes convert an entity to ContentValues
 * with toValues, and queries build fresh instances through the no-argument constructor, filling
 * fields with read. Save, update and delete all go through a field named "id", which the entity
 * class must declare with an int or long type.
 */
package id.fenvibex.android.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small ORM: one table per entity class, named after the class, one column per field of a
 * plain type (column name = field name), "id" as the INTEGER primary key. Several managers may
 * share one database file: each creates its own table, and adds missing columns, when it opens.
 */
public class Sqlite2Manager {

    protected Context context;
    private final Class<?> entity;
    private final String table;
    /**
     * Insertion order is kept, so columns follow field declaration order, starting with the entity
     * class and then its superclasses.
     */
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final SQLiteOpenHelper helper;
    private final int version;
    /**
     * -1 means no upgrade is waiting; onUpgrade of the helper stores the old version here during
     * getWritableDatabase.
     */
    private int upgradedFrom = -1;
    /**
     * Guarded by the synchronized db(); set before the schema statements run, so setup is
     * attempted once per manager instance.
     */
    private boolean ready;

    public Sqlite2Manager(Context context, String dbName, int version, Class entity) {
        this.context = context;
        this.entity = entity;
        this.version = version;
        this.table = entity.getSimpleName();
        // Walks from the entity up to Object; the containsKey check keeps the first field seen, so
        // a subclass field hides a superclass field with the same name.
        for (Class<?> c = entity; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Only types that sqlType maps become columns; fields of other types, such as
                // lists or nested objects, are neither stored nor read.
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                        && !field.isSynthetic() && sqlType(field.getType()) != null && !fields.containsKey(field.getName())) {
                    // Allows private fields to be read by toValues and written by queryHelper and
                    // setId.
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
        }
        // onCreate is left empty because the table is built in db(). The upgrade callback only
        // records the old version, since the hook must wait until the columns exist.
        helper = new SQLiteOpenHelper(context, dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                upgradedFrom = oldVersion;
            }
        };
    }

    /**
     * Called once after the database was opened at a newer version than the one on disk.
     */
    public void onUpgrade(int oldVersion, int newVersion) {
    }

    /**
     * getWritableDatabase may call onUpgrade, which sets upgradedFrom before the check further
     * down. synchronized keeps two threads from running the schema setup at the same time.
     */
    private synchronized SQLiteDatabase db() {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!ready) {
            ready = true;
            // Example: fields id:int, name:String and price:double give "CREATE TABLE IF NOT
            // EXISTS Item (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, price REAL)"; the
            // entity's own id field is skipped so the column is not declared twice.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields.values()) {
                if (!"id".equals(field.getName())) {
                    sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
                }
            }
            db.execSQL(sql.append(')').toString());
            // CREATE TABLE IF NOT EXISTS leaves an older table unchanged, so the columns actually
            // present are listed and each new field gets an ALTER TABLE; columns whose fields were
            // removed stay in the table.
            List<String> existing = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
            }
            for (Field field : fields.values()) {
                if (!existing.contains(field.getName())) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + field.getName() + " " + sqlType(field.getType()));
                }
            }
            // The hook runs only after the table has all current columns, and upgradedFrom is
            // reset first so it runs once.
            if (upgradedFrom >= 0) {
                int from = upgradedFrom;
                upgradedFrom = -1;
                onUpgrade(from, version);
            }
        }
        return db;
    }

    /**
     * "id" always comes first, followed by the other fields in map order; the result is used as
     * the projection in getEntity.
     */
    public String[] allColums() {
        List<String> columns = new ArrayList<>();
        columns.add("id");
        for (String name : fields.keySet()) {
            if (!"id".equals(name)) {
                columns.add(name);
            }
        }
        return columns.toArray(new String[0]);
    }

    /**
     * Inserts the entity and writes the new row id back into its id field. A null or 0 id lets
     * the database choose one.
     */
    public Object saveEntity(Object object) {
        ContentValues values = toValues(object);
        Object id = values.get("id");
        // A null id, or a numeric id of 0 as with an unset int field, is dropped so AUTOINCREMENT
        // picks the key; for example, id 0 is removed, the row gets id 5, and 5 is written back
        // into the entity.
        if (id == null || ((Number) id).longValue() == 0) {
            values.remove("id");
        }
        // insertOrThrow throws an SQLException instead of returning -1, for example when an
        // explicit id already exists.
        long rowId = db().insertOrThrow(table, null, values);
        setId(object, rowId);
        return object;
    }

    public Object updateEntity(Object object) {
        ContentValues values = toValues(object);
        // The key is never changed by an update; when no row has this id, nothing changes and no
        // error is raised.
        values.remove("id");
        db().update(table, values, "id=?", new String[]{String.valueOf(getId(object))});
        return object;
    }

    public void deleteEntity(Object object) {
        db().delete(table, "id=?", new String[]{String.valueOf(getId(object))});
    }

    public void deleteAll() {
        db().delete(table, null, null);
    }

    public Object getEntity(int id) {
        List<Object> list = queryHelper(allColums(), "id=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> queryHelper(String[] columns) {
        return queryHelper(columns, null, null, null);
    }

    public <T> List<T> queryHelper(String[] columns, String selection, String[] selectionArgs) {
        return queryHelper(columns, selection, selectionArgs, null);
    }

    /**
     * Each row becomes a new entity with the queried columns filled in.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> queryHelper(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        List<T> list = new ArrayList<>();
        // Columns that match no field, such as expressions, are skipped below, and fields that
        // were not queried keep the values the constructor gives them.
        try (Cursor cursor = db().query(table, columns, selection, selectionArgs, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                // Needs a no-argument constructor; its absence surfaces as the
                // IllegalStateException below.
                Object item = entity.getDeclaredConstructor().newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Field field = fields.get(cursor.getColumnName(i));
                    // SQL NULL leaves the field at its constructed default, so a primitive stays 0
                    // or false.
                    if (field != null && !cursor.isNull(i)) {
                        field.set(item, read(cursor, i, field.getType()));
                    }
                }
                list.add((T) item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + entity.getName(), e);
        }
        return list;
    }

    /**
     * Booleans become 1 or 0 and Dates become epoch milliseconds, matching the INTEGER columns
     * from sqlType and the decoding in read.
     */
    private ContentValues toValues(Object object) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields.values()) {
                Object value = field.get(object);
                String name = field.getName();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private Object getId(Object object) {
        try {
            return fields.get("id").get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setId(Object object, long rowId) {
        Field field = fields.get("id");
        try {
            // Any other id type receives the row id narrowed to int; for example, a row id of 7 is
            // stored as the int 7.
            if (field.getType() == long.class || field.getType() == Long.class) {
                field.set(object, rowId);
            } else {
                field.set(object, (int) rowId);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mirrors toValues: non-zero integers become true, and longs become Date milliseconds.
     */
    private static Object read(Cursor cursor, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(i);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(i);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(i) != 0;
        } else if (type == Date.class) {
            return new Date(cursor.getLong(i));
        }
        return cursor.getString(i);
    }

    /**
     * null means the field gets no column; the constructor relies on this to filter fields.
     */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        }
        return null;
    }
}

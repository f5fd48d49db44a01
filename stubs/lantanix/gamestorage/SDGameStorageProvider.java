// Stand-in for the SD game storage data-provider app's ContentProvider (another app): at
// content://sdgamestorage.<its package>/gamedata it answers the query "auth=? AND file=? AND
// userid=?" with the stored row and the extras errCode, authRequest and authResponse; the app's
// own game saves its data through insert.
package lantanix.gamestorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SDGameStorageProvider extends ContentProvider {
    private String packageName;
    private SDGameStorageData data;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        packageName = info.packageName;
    }

    @Override
    public boolean onCreate() {
        data = new SDGameStorageData(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"auth=? AND file=? AND userid=?".equals(selection)) {
            throw new IllegalArgumentException("unknown query: " + selection);
        }
        try {
            return data.answer(packageName, selectionArgs[0], selectionArgs[1], selectionArgs[2], projection);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        data.getWritableDatabase().insertWithOnConflict("gamedata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, values.getAsString("file"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

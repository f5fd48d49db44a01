// Stand-in for the SD game storage data-provider app (another app, which answers
// lantanix.gamestorage.SDGameStorageConsumer): its saved game data in a SQLite table, the request
// auth it accepts and the RSA private key it signs its answers with. Shared by its provider and
// its activity.
package lantanix.gamestorage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

final class SDGameStorageData extends SQLiteOpenHelper {
    // result codes of a request, as the provider's errCode extra and as the activity's result
    static final int FOUND = Activity.RESULT_FIRST_USER;
    static final int NO_DATA = Activity.RESULT_OK;
    static final int AUTH_REJECTED = -2;
    static final int BOUND_TO_OTHER_USERID = -3;

    /** Settings: the request auth this app accepts; the auth it reports as sent (null: the one it got). */
    static String acceptedAuth = "sdgs-lantanix-7c41e9";
    static String reportedAuth = null;

    // PKCS#8, base64; its public key is the consumer's sd_game_storage_response_pub_key
    private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCOi3cFxhM7dQCb1YoKj2qYjwLFGlA9Iq9MzOZr5zblJc9j0mtbn6WsllFQWcgADuC9EkqHVoiabDwPZbYNfd01MNmQNNVKS/jzuCpDPzTbNjAd3d6qSx9c6HJoJvZWMVtIjBlUEBguzfGg97CBXkKLVyEU7619anL00fEQ3YphsW+ChEIzsDNIVGth5LuW7izhAI+mn+JBr3fWLn8BLFTNl+7qG3gQDy1z87wNKhdQbdmlOEc+/KQgBkj8PwQoPhY/DsZdnJlhxmSgMmFlru0S+KMexgKd8q/XtBNrydp3iQNexP0fins0bHpUjAp4B7bGyo6ypvgLMAE3FKNo2Zt9AgMBAAECggEADWqqFsSIfeGq34APYKQUE+zuBVBPOhngJxnoHELkg1f2N76P9U1HAkIZwDbbIMpFs/YbRrbJ38MNOiPIKWft4LpK2AxpAPe6pHHypGa4GmP0znLaKOwuNQf58LyuFfnKTj9FiQiExi8DLbPyjJKrL8NRLU/L5BCXZly2VHCNvFkbnpzRW3LSKbvHUs6hHGVktAD7gA0IDFsnzvXNnQmMqyZnRYJ3/DhYoaTS3J/sJ+PkYCQ5DWgIDA8VCgTbjm2rZNOhDPKfyYMP8SUOwTFKh3vcktYoC9jOaIhs5svRcpAZIJ9Fh1bu316GXRap+MSkCkvATi3pJRaXSmFTtVL8wQKBgQDC2goCElysGxkWCFkAL9kstivu3pzdrW4L6DVDXuOvRNOOz+2LAQUgSWK6D+4cUCXANzfWqLozNRZvoSD3R3YQJdZld/zy7Ni+cFW64xD0ahFUvR15wjLAXbVrz2YxU5D8kxNNAYiBtrtfqEXmiOoZrj53CKxAlCilL+rENBM/XQKBgQC7RzON9F+EaiMddwN8sX5TlsR2kr5kPnbTqC9JAQDh7lFGb/kdsLbOZWq+Utw0ck3bYlCnTQb4yfAn/xfCfv7FcJmZoDn2bIKECyzFyq6VVge8qaHw1uZ1baJhLJjFqCCgpvLxOlrHPcN1c7o8xns6PiKc7Vj5Hq8HfcTgB6eqoQKBgAn73hNpGXKAGPL2Dolh6kDOPMYKhgMdxcu6ZDBFhmkOn8BriwJaVQboe7SI6Gxu9uA4dBX9ozzIdZPWr7e746LELY4Zbc6MsDZhzyK6S74aSTUMU5xPhQYyRv91KwlP/NfUOWLytyneUQ9/scU0MrqKIQ08VocgkEyWffL7sBjJAoGAQyuskBPAVqwC4ESZmZXH64899BF5/FZzJENEgni7qk1iFVOAFGgXiTvS52Ss2prM1g0TRI5aG83CN3ZFPVtzYbmbPgC8CWit/1JKwr6Jk8KBj+d/z/QkQKYMAbKPMQW2fiijJmZ5vNCoVG4ntDi0ZhV3MLXonaGlwZgYjwnv10ECgYBO4o1C6ZFzM6KvPaP5l/NoC2aptN0eMPeYqpAoLD5ZYhs70RQCy1SQZugdmnVK6eNf8uo6VNJgdIwrOSTZJ4r/yoTqNVeH1M3T5ltDJRI/Ciq/sLKDQY4H971DyPc9hQrUr6OqY70n7yVbrhoVQSC4FQJD80KV+UkiGuUDCZDO1A==";

    SDGameStorageData(Context context) {
        super(context, "sdgamestorage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // each saved file is bound to the user id it was saved for
        db.execSQL("CREATE TABLE gamedata (file TEXT PRIMARY KEY, userid TEXT NOT NULL, data TEXT, modified INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Answers a request of packageName's consumer with a cursor of the projected columns: one row
     * if the user's file is stored, none otherwise; its extras hold errCode, authRequest and
     * authResponse.
     */
    Cursor answer(String packageName, String auth, String file, String userId, String[] projection)
            throws GeneralSecurityException, JSONException {
        MatrixCursor cursor = new MatrixCursor(projection);
        int code = NO_DATA;
        if (!acceptedAuth.equals(auth)) {
            code = AUTH_REJECTED;
        } else {
            try (Cursor c = getReadableDatabase().query("gamedata", null, "file=?", new String[] { file }, null, null, null)) {
                if (c.moveToFirst() && !c.getString(c.getColumnIndexOrThrow("userid")).equals(userId)) {
                    code = BOUND_TO_OTHER_USERID;
                } else if (c.getCount() > 0) {
                    code = FOUND;
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        int column = c.getColumnIndexOrThrow(projection[i]);
                        row[i] = c.isNull(column) ? null : c.getString(column);
                    }
                    cursor.addRow(row);
                }
            }
        }
        Bundle extras = new Bundle();
        extras.putInt("errCode", code);
        extras.putString("authRequest", reportedAuth != null ? reportedAuth : auth);
        extras.putString("authResponse", sign(packageName));
        cursor.setExtras(extras);
        return cursor;
    }

    /** {"packageName": packageName} encrypted with the private key (PKCS#1), base64. */
    private static String sign(String packageName) throws GeneralSecurityException, JSONException {
        byte[] keyBuf = Base64.decode(PRIVATE_KEY, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBuf)));
        String plain = new JSONObject().put("packageName", packageName).toString();
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}

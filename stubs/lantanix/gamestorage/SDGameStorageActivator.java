// Stand-in for the SD game storage data-provider app's activity (another app), which answers
// consumers whose query of its provider gave no cursor: RESULT_FIRST_USER with the extras result
// (the row's non-null columns as JSON), authRequest and authResponse, or the error result code.
package lantanix.gamestorage;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONObject;

public class SDGameStorageActivator extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try (SDGameStorageData data = new SDGameStorageData(this);
                Cursor cursor = data.answer(getComponentName().getPackageName(), request.getStringExtra("auth"),
                        request.getStringExtra("file"), request.getStringExtra("userid"),
                        request.getStringArrayExtra("projection"))) {
            Bundle extras = cursor.getExtras();
            if (cursor.moveToFirst()) {
                JSONObject result = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    result.put(cursor.getColumnName(i), cursor.getString(i));
                }
                Intent answer = new Intent();
                answer.putExtra("result", result.toString());
                answer.putExtra("authRequest", extras.getString("authRequest"));
                answer.putExtra("authResponse", extras.getString("authResponse"));
                setResult(RESULT_FIRST_USER, answer);
            } else {
                setResult(extras.getInt("errCode"));
            }
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

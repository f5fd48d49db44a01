// Stand-in for the crash-report SDK that the app calls as PrefsHelper.Writer2: keeps the app id,
// debug flag and report metadata it is initialized with.
package com.evrivio.sdanalytics;

import android.content.Context;

public class PrefsHelper {
    public static class Writer2 {
        static Context s_context;
        static String s_appId;
        static boolean s_debug;
        static ReportMetadata s_metadata;

        public static void initialize(Context context, String appId, boolean debug, ReportMetadata metadata) {
            s_context = context;
            s_appId = appId;
            s_debug = debug;
            s_metadata = metadata;
        }

        public static class ReportMetadata {
            final Context context;
            String versionCode;
            String packageName;
            String channelName;

            public ReportMetadata(Context context) {
                this.context = context;
            }

            public void setVersionCode(String versionCode) {
                this.versionCode = versionCode;
            }

            public void setPackageName(String packageName) {
                this.packageName = packageName;
            }

            public void setChannelName(String channelName) {
                this.channelName = channelName;
            }
        }
    }
}

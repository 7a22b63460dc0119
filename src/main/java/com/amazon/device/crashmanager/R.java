package com.amazon.device.crashmanager;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int icon = 2130837504;
    }

    public static final class id {
        public static final int uploadCrashStatusTextView = 2131099649;
        public static final int uploadCrashes = 2131099648;
        public static final int uploadCrashesButton = 2131099650;
        public static final int uploadTagTextView = 2131099651;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
    }

    public static final class string {
        public static final int app_desc = 2131034114;
        public static final int app_name = 2131034113;
        public static final int hello = 2131034112;
        public static final int menu_settings = 2131034119;
        public static final int offload_finished = 2131034116;
        public static final int offload_started = 2131034115;
        public static final int permdesc_useCrashManager = 2131034118;
        public static final int permlab_useCrashManager = 2131034117;
        public static final int press_me = 2131034121;
        public static final int send_crashes = 2131034120;
        public static final int upload_tag = 2131034122;
    }

    public static final class xml {
        public static final int sub_authenticator = 2130968576;
    }
}

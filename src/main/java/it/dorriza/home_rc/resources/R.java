package it.dorriza.home_rc.resources;

public final class R {
    private R() {
        /* no instances */
    }

    public static final class xml {
        public static final int update_apk_paths = 2131492865;

        private xml() {
            /* no instances */
        }
    }
}

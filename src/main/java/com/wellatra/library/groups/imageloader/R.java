package com.wellatra.library.groups.imageloader;

public final class R {
    private R () {

    }

    public static final class id {
        private id () {

        }
         public static final int center = 0x7f09007c;
        public static final int none = 0x7f09018c;
    }

    public static final class string {
        private string () {
            
        }

        public static final int app_name = 0x7f10004e;
    }
}

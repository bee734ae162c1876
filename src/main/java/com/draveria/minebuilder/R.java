package com.draveria.minebuilder;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int old_icon=0x7f020001;
        public static final int ouya_icon=0x7f020002;
        public static final int splash=0x7f020003;
    }
    public static final class id {
        public static final int imageView=0x7f050001;
        public static final int progressBar=0x7f050002;
        public static final int splash_root=0x7f050000;
    }
    public static final class layout {
        public static final int splash=0x7f030000;
    }
    public static final class string {
        public static final int text_button_cancel=0x7f040009;
        public static final int text_button_cancel_verify=0x7f04000a;
        public static final int text_button_pause=0x7f040007;
        public static final int text_button_resume=0x7f040008;
        public static final int text_button_resume_cellular=0x7f040002;
        public static final int text_button_wifi_settings=0x7f040003;
        public static final int text_paused_cellular=0x7f040000;
        public static final int text_paused_cellular_2=0x7f040001;
        public static final int text_validation_complete=0x7f040005;
        public static final int text_validation_failed=0x7f040006;
        public static final int text_verifying_download=0x7f040004;
    }
}

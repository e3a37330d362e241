package com.velmerex.downloadmgr;

public final class R {
    public static final class drawable {
        public static final int download_progressbar=0x7f020007;
        public static final int ic_download_ing=0x7f020008;
        public static final int ic_launcher=0x7f020009;
    }
    public static final class id {
        public static final int notify_linearLayout2=0x7f070028;
        public static final int noitfy_icon = 0x7f070027;
        public static final int notify_processbar = 0x7f07002b;
        public static final int notify_state = 0x7f07002a;
        public static final int notify_text = 0x7f070029;
    }
    public static final class layout {
        public static final int download_notify=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int downloading_msg=0x7f040010;
        public static final int download_file_not_exist=0x7f04001a;
        public static final int download_downloading = 0x7f040003;
        public static final int download_failed = 0x7f040009;
        public static final int download_stopped = 0x7f040007;
        public static final int download_paused = 0x7f040008;
        public static final int download_title_pre = 0x7f04001b;
        public static final int download_speed = 0x7f040019;
        public static final int download_cancel=0x7f04000c;
        public static final int download_click_notify=0x7f04000f;
        public static final int download_continue=0x7f04000d;
        public static final int download_delete_task=0x7f040014;
        public static final int download_delete_task_file=0x7f040015;
        public static final int download_deleted_task_file_ok=0x7f040017;
        public static final int download_deleted_task_ok=0x7f040016;
        public static final int download_downloaded=0x7f040005;
        public static final int download_file=0x7f040018;
        public static final int download_finished=0x7f04000a;
        public static final int download_finishing=0x7f040004;
        public static final int download_initial=0x7f040006;
        public static final int download_install=0x7f040002;
        public static final int download_installed=0x7f04000b;
        public static final int download_invalid_url=0x7f040012;
        public static final int download_manager=0x7f040001;
        public static final int download_notification=0x7f04000e;
        public static final int download_task_added=0x7f040011;
        public static final int downloaded_installed=0x7f040013;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}

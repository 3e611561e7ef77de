package com.valrirel.remote;

public final class R {

    public static final class string {
        public static final int app_name = 2130837504; // 0x7f020000
        public static final int default_hub_url  = 2130837505; // 0x7f020001
        public static final int default_lan_url  = 2130837506; // 0x7f020002
        public static final int default_tailscale_url = 2130837507; // 0x7f020003
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130771968; // 0x7f010000
        public static final int ic_launcher_round = 2130771969; // 0x7f010001
    }

    public static final class style {
        public static final int Theme_ValriRel = 2130903040; // 0x7f030000
    }

    public static final class xml {
        public static final int network_security_config = 2130968576; // 0x7f040000
    }
}

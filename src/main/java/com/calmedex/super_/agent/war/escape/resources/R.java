package com.calmedex.super_.agent.war.escape.resources;

public final class R {

    public static final class color {
        public static final int ic_launcher_background = 0x7f070000;
    }

    public static final class drawable {
        public static final int app_icon = 0x7f020001;
        public static final int ic_launcher_foreground = 0x7f020002;
    }
}

package com.kn.nearsocial;

public final class R {

    private R() {}

    public static final class layout {

        private layout() {}

        public static int activity_incoming_call = 2131165184;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_near = 2130968599;
        public static int btn_decline = 2130968577;
        public static int btn_answer = 2130968576;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2131492864;
        public static int network_security_config = 2131492865;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131361792;
    }

    public static final class id {

        private id() {}

        public static int declineBtn = 2131034160;
        public static int answerBtn = 2131034152;
        public static int callerName = 2131034157;
        public static int callKind = 2131034156;
    }
}

package com.android.volley;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static final int line = 2130903440;
        public static final int lineOrientation = 2130903445;
        public static final int linePadding = 2130903446;
        public static final int lineSize = 2130903447;
        public static final int marker = 2130903463;
        public static final int markerInCenter = 2130903464;
        public static final int markerSize = 2130903465;
    }

    public static final class drawable {

        private drawable() {}

        public static final int marker = 2131165578;
    }

    public static final class id {

        private id() {}

        public static final int horizontal = 2131296440;
        public static final int vertical = 2131296795;
    }

    public static final class string {

        private string() {}

        public static final int app_name = 2131689613;
    }

    public static final class styleable {

        private styleable() {}

        public static final int[] timeline_style = {2130903440, 2130903445, 2130903446, 2130903447, 2130903463, 2130903464, 2130903465};

        public static final int timeline_style_line = 0;

        public static final int timeline_style_lineOrientation = 1;

        public static final int timeline_style_linePadding = 2;

        public static final int timeline_style_lineSize = 3;

        public static final int timeline_style_marker = 4;

        public static final int timeline_style_markerInCenter = 5;

        public static final int timeline_style_markerSize = 6;
    }
}

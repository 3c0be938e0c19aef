package xyz.zennefen.habitisland;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034183;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165318;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_habit_card_button = 2131230929;
        public static int widget_island_preview_the_main_image = 2131230930;
        public static int widget_statistics_main_layout = 2131230931;
        public static int widget_statistics_the_count_text = 2131230932;
        public static int widget_statistics_the_description_text = 2131230933;
        public static int widget_statistics_the_main_image = 2131230934;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_habit_card = 2131427376;
        public static int widget_island_preview = 2131427377;
        public static int widget_statistics = 2131427378;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int notification = 2131558402;

        private raw() {
        }
    }

    public static final class string {
        public static int WidgetIslandPreviewMainImageDescription = 2131623936;
        public static int app_name = 2131623965;
        public static int custom_url_scheme = 2131623993;
        public static int package_name = 2131624008;
        public static int title_activity_main = 2131624011;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
        public static int widget_info_habit_card = 2131820548;
        public static int widget_info_island_preview = 2131820549;
        public static int widget_info_statistics = 2131820550;

        private xml() {
        }
    }
}

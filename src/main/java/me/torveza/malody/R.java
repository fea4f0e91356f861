package me.torveza.malody;

public final class R {
    public static final class style {
        public static final int BottomSlideAnimation = 0x7f070000;
        public static final int DialogStyle = 0x7f070001;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class layout {
        public static final int menu = 0x7f050000;
        public static final int menu_item = 0x7f050001;
        public static final int web_view = 0x7f050002;
    }
    public static final class id {
        public static final int menu_btns = 0x7f040000;
        public static final int menu_cancel = 0x7f040001;
        public static final int menu_check = 0x7f040002;
        public static final int menu_icon = 0x7f040003;
        public static final int menu_list = 0x7f040004;
        public static final int menu_name = 0x7f040005;
        public static final int menu_path = 0x7f040006;
        public static final int menu_select = 0x7f040007;
        public static final int menu_top = 0x7f040008;
        public static final int textView = 0x7f040009;
        public static final int webView = 0x7f04000a;
    }
    public static final class drawable {
        public static final int button_bg = 0x7f030000;
        public static final int icon = 0x7f030001;
        public static final int icon_file = 0x7f030002;
        public static final int icon_folder = 0x7f030003;
        public static final int menu_item_bg = 0x7f030004;
    }
    public static final class color {
        public static final int bg = 0x7f020000;
        public static final int gray = 0x7f020001;
        public static final int theme = 0x7f020002;
        public static final int white = 0x7f020003;
    }
    public static final class anim {
        public static final int slide_down = 0x7f010000;
        public static final int slide_up = 0x7f010001;
    }
}

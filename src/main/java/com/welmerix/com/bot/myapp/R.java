package com.welmerix.com.bot.myapp;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165271;
        public static int presplash = 2131165284;
    }


    public static final class style {
        private style() {}

        public static int KivySupportCutout = 2131624097;
    }

    public static final class layout {
        private layout() {}

        public static int chooser_item = 2131427356;
        public static int main = 2131427358;
        public static int project_chooser = 2131427374;
        public static int project_empty = 2131427375;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int icon = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int presplash_color = 2131558429;
        public static int private_version = 2131558430;
        public static int urlScheme = 2131558433;
    }

    public static final class id {
        private id() {}

        public static int author = 2131230783;
        public static int emptyText = 2131230804;
        public static int icon = 2131230820;
        public static int projectList = 2131230847;
        public static int title = 2131230898;
    }

}

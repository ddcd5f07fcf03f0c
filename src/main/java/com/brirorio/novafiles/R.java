package com.brirorio.novafiles;

/**
 * R class for the brand and app resources.
 * This class contains the constants for styles, colors, drawables, strings, etc.
 */
public final class R {

    private R() {}

    /**
     * Color definitions for the brand palette
     */
    public static final class color {
        private color() {}
        
        // Brand colors
        public static int brand_cloud = 2131034148;
        public static int brand_ink = 2131034150;
        public static int brand_ink_deep = 2131034151;
        public static int brand_mint = 2131034152;
        public static int brand_coral = 2131034149;
        
        // Additional colors
        public static int black = 2131034147;
        public static int white = 2131035081;
    }

    /**
     * Drawable resources
     */
    public static final class drawable {
        private drawable() {}
        
        // Launcher icons
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        
        // File type icons
        public static int ic_px_archive = 2131165364;
        public static int ic_px_file = 2131165365;
        public static int ic_px_folder = 2131165366;
        public static int ic_px_image = 2131165367;
        public static int ic_px_media = 2131165368;
    }

    /**
     * Mipmap resources
     */
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    /**
     * String resources
     */
    public static final class string {
        private string() {}
        
        public static int admob_app_id = 2131689499;
        public static int admob_banner_ad_unit_id = 2131689500;
        public static int app_name = 2131689502;
    }

    /**
     * Style resources
     */
    public static final class style {
        private style() {}
        
        // Theme references
        public static int Theme_MyApplication = 2131755706;
    }

    /**
     * XML resources
     */
    public static final class xml {
        private xml() {}
        
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }
}

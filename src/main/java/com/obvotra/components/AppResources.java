/*
 * Gives the shared components constant resource ids, read from the same-named fields of R in this
 * package, so components code refers to AppResources instead of R. Because each value is taken
 * from R, deleting or renaming a resource fails the build here instead of at run time, and such a
 * change must be made on both sides. The values are resource ids assigned by the Android build,
 * not the resources themselves. They can change from one build to the next, so they should be
 * resolved through a Context or Resources and never stored. Each nested class holds one resource
 * type, and its ids are only valid with that type's lookup call.
 */
package com.obvotra.components;

/**
 * Resource ids that the shared components read, grouped by kind. Each field points at the
 * matching field of R, so the components name the app's resources in one place.
 */
public final class AppResources {

    /** Strings */
    public static final class StringIds {
        /**
         * String ids go to getString or the resource-id overloads such as setText(int). Treating
         * one as a number or concatenating it into text shows the id instead of the words.
         */
        public static final int already_saved = R.string.already_saved;
        public static final int amazon_not_found = R.string.amazon_not_found;
        public static final int app_name = R.string.app_name;
        public static final int app_not_installed = R.string.app_not_installed;
        public static final int backup_favorites = R.string.backup_favorites;
        public static final int by = R.string.by;
        public static final int cancel = R.string.cancel;
        public static final int choose_font = R.string.choose_font;
        public static final int choose_photo = R.string.choose_photo;
        public static final int chooseaudio = R.string.chooseaudio;
        public static final int clear_favorites = R.string.clear_favorites;
        public static final int done = R.string.done;
        public static final int dont_show_again = R.string.dont_show_again;
        public static final int drawer_close = R.string.drawer_close;
        public static final int drawer_open = R.string.drawer_open;
        public static final int empty_favs = R.string.empty_favs;
        public static final int error_short = R.string.error_short;
        public static final int error_video = R.string.error_video;
        public static final int exit = R.string.exit;
        public static final int explore = R.string.explore;
        public static final int external_storage_off = R.string.external_storage_off;
        public static final int favorites_backup_dialog = R.string.favorites_backup_dialog;
        public static final int favorites_cleared = R.string.favorites_cleared;
        public static final int favorites_restored = R.string.favorites_restored;
        public static final int favorites_restored_dialog = R.string.favorites_restored_dialog;
        public static final int favorites_stored = R.string.favorites_stored;
        public static final int get_full_version_short = R.string.get_full_version_short;
        public static final int gps_error_message = R.string.gps_error_message;
        public static final int gps_error_title = R.string.gps_error_title;
        public static final int internet_action = R.string.internet_action;
        public static final int license_check = R.string.license_check;
        public static final int license_check_error = R.string.license_check_error;
        public static final int license_check_retry = R.string.license_check_retry;
        public static final int license_error = R.string.license_error;
        public static final int loading = R.string.loading;
        public static final int loading_image = R.string.loading_image;
        public static final int made_with = R.string.made_with;
        public static final int need_to_install = R.string.need_to_install;
        public static final int need_to_install2 = R.string.need_to_install2;
        public static final int nice_work = R.string.nice_work;
        public static final int no_fav1 = R.string.no_fav1;
        public static final int no_thanks = R.string.no_thanks;
        public static final int not_config = R.string.not_config;
        /**
         * ok, ok2 and ok_normal are three separate string resources with their own ids. Nothing
         * here picks between them at run time.
         */
        public static final int ok = R.string.ok;
        public static final int ok2 = R.string.ok2;
        public static final int ok_normal = R.string.ok_normal;
        public static final int order_print = R.string.order_print;
        public static final int package_name = R.string.package_name;
        /**
         * The rejected and required messages for reading and writing storage are plain text
         * resources. Asking for the permission happens elsewhere.
         */
        public static final int permission_read_rejected = R.string.permission_read_rejected;
        public static final int permission_write_rejected = R.string.permission_write_rejected;
        public static final int pick_color = R.string.pick_color;
        public static final int play_not_found = R.string.play_not_found;
        public static final int please_wait = R.string.please_wait;
        public static final int processing = R.string.processing;
        public static final int ready2 = R.string.ready2;
        public static final int required_permission_read_storage = R.string.required_permission_read_storage;
        public static final int required_permission_write_storage = R.string.required_permission_write_storage;
        public static final int restore_favorites = R.string.restore_favorites;
        public static final int retry = R.string.retry;
        public static final int save_warning = R.string.save_warning;
        public static final int saving = R.string.saving;
        public static final int search_empty_description = R.string.search_empty_description;
        public static final int search_empty_title = R.string.search_empty_title;
        public static final int select_font_preset = R.string.select_font_preset;
        public static final int settings = R.string.settings;
        public static final int share = R.string.share;
        public static final int sharing = R.string.sharing;
        public static final int sure_confirm = R.string.sure_confirm;
        public static final int testing_license = R.string.testing_license;
        public static final int texture = R.string.texture;
        public static final int try_our_apps = R.string.try_our_apps;
        public static final int uploading_state = R.string.uploading_state;
        public static final int users_creations = R.string.users_creations;
        /**
         * A string added to the app's resources is visible to the components only once a matching
         * field is added to this class.
         */
        public static final int video_saved = R.string.video_saved;
    }

    /** View ids */
    public static final class IdRes {
        /**
         * View ids are used with findViewById. The lookup finds a view only in a hierarchy whose
         * layout declares that id and returns null otherwise.
         */
        public static final int ad = R.id.ad;
        public static final int ad_fml = R.id.ad_fml;
        public static final int appnameOtherApps = R.id.appnameOtherApps;
        public static final int button_card = R.id.button_card;
        public static final int buttonReset = R.id.buttonReset;
        public static final int buttonTool = R.id.buttonTool;
        public static final int cancel_video_status = R.id.cancel_video_status;
        public static final int card = R.id.card;
        public static final int cat_land = R.id.cat_land;
        public static final int cat_normal = R.id.cat_normal;
        public static final int child_divider = R.id.child_divider;
        public static final int child_icon_number = R.id.child_icon_number;
        public static final int content_frame = R.id.content_frame;
        public static final int corner_fav = R.id.corner_fav;
        public static final int corner_new = R.id.corner_new;
        /**
         * custom_drawer_item is also a layout in LayoutIds. Ids and layouts are separate resource
         * types, so the two fields share a name but hold different values and cannot be swapped.
         */
        public static final int custom_drawer_item = R.id.custom_drawer_item;
        public static final int descriptionOtherApps = R.id.descriptionOtherApps;
        public static final int drawer_child_icon = R.id.drawer_child_icon;
        public static final int drawer_icon = R.id.drawer_icon;
        public static final int drawer_icon_expand = R.id.drawer_icon_expand;
        public static final int drawer_icon_news = R.id.drawer_icon_news;
        public static final int drawer_itemName = R.id.drawer_itemName;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int drawerSpinner = R.id.drawerSpinner;
        public static final int drawerTitle = R.id.drawerTitle;
        public static final int drawerTitle_divider = R.id.drawerTitle_divider;
        public static final int effDescription = R.id.effDescription;
        public static final int effName = R.id.effName;
        public static final int effName_frame = R.id.effName_frame;
        /**
         * expandlist_child_item likewise exists as both an id and a layout. Pick the field from
         * the class that matches the call: findViewById for this one, inflate for the layout.
         */
        public static final int expandlist_child_item = R.id.expandlist_child_item;
        public static final int favorites_empty = R.id.favorites_empty;
        public static final int favorites_empty_description = R.id.favorites_empty_description;
        public static final int favorites_empty_title = R.id.favorites_empty_title;
        public static final int frame_city = R.id.frame_city;
        public static final int frame_fruit = R.id.frame_fruit;
        public static final int frame_girl = R.id.frame_girl;
        public static final int frame_oldcar = R.id.frame_oldcar;
        public static final int frame_parrot = R.id.frame_parrot;
        public static final int frame_rose = R.id.frame_rose;
        public static final int gridview_fml = R.id.gridview_fml;
        public static final int group_divider = R.id.group_divider;
        public static final int headerLayout = R.id.headerLayout;
        public static final int icon_market = R.id.icon_market;
        public static final int image = R.id.image;
        public static final int image_frame = R.id.image_frame;
        public static final int imageOtherApps = R.id.imageOtherApps;
        public static final int itemLayout = R.id.itemLayout;
        public static final int left_arrow = R.id.left_arrow;
        public static final int left_drawer = R.id.left_drawer;
        public static final int left_pic = R.id.left_pic;
        public static final int list_otherapps = R.id.list_otherapps;
        public static final int lock_opt = R.id.lock_opt;
        public static final int move_button = R.id.move_button;
        public static final int ok_video_status = R.id.ok_video_status;
        public static final int pager = R.id.pager;
        public static final int panel_content = R.id.panel_content;
        public static final int progress_video_status = R.id.progress_video_status;
        public static final int refresh_layout = R.id.refresh_layout;
        public static final int render_container = R.id.render_container;
        public static final int right_arrow = R.id.right_arrow;
        public static final int seekBarTool = R.id.seekBarTool;
        public static final int sendtofeatured_header = R.id.sendtofeatured_header;
        public static final int sendtoorder_header = R.id.sendtoorder_header;
        /**
         * socialphoto_webview is another name used both for a view id and for a layout; the layout
         * field sits in LayoutIds.
         */
        public static final int socialphoto_webview = R.id.socialphoto_webview;
        public static final int spinnerLayout = R.id.spinnerLayout;
        public static final int sub_text_email = R.id.sub_text_email;
        public static final int swipe_container = R.id.swipe_container;
        public static final int test_video_view = R.id.test_video_view;
        public static final int text1 = R.id.text1;
        public static final int text_main_name = R.id.text_main_name;
        public static final int text_main_seen = R.id.text_main_seen;
        public static final int toggle_button = R.id.toggle_button;
        public static final int toggle_frame = R.id.toggle_frame;
        public static final int tvChild = R.id.tvChild;
        public static final int usercreation_amazon = R.id.usercreation_amazon;
        public static final int usercreation_commentnumber = R.id.usercreation_commentnumber;
        public static final int usercreation_icon_dornetec = R.id.usercreation_icon_dornetec;
        public static final int usercreation_icon_paintle = R.id.usercreation_icon_paintle;
        public static final int usercreation_icon_photofacer = R.id.usercreation_icon_photofacer;
        public static final int usercreation_icon_photomontager = R.id.usercreation_icon_photomontager;
        public static final int usercreation_icon_pixanimator = R.id.usercreation_icon_pixanimator;
        public static final int usercreation_icon_superphoto = R.id.usercreation_icon_superphoto;
        public static final int usercreation_imageview = R.id.usercreation_imageview;
        public static final int usercreation_playicon = R.id.usercreation_playicon;
        public static final int usercreation_preview_box = R.id.usercreation_preview_box;
        public static final int usercreationpreview_created_commentlink = R.id.usercreationpreview_created_commentlink;
        public static final int usercreationpreview_created_playlink = R.id.usercreationpreview_created_playlink;
        public static final int usercreationpreview_createdby = R.id.usercreationpreview_createdby;
        public static final int usercreationpreview_creationinfo = R.id.usercreationpreview_creationinfo;
        public static final int usercreationpreview_creationlayout = R.id.usercreationpreview_creationlayout;
        public static final int usercreationpreview_creationtitle = R.id.usercreationpreview_creationtitle;
        public static final int usercreationpreview_creationuser = R.id.usercreationpreview_creationuser;
        public static final int usercreationpreview_header = R.id.usercreationpreview_header;
        public static final int usercreationpreview_play = R.id.usercreationpreview_play;
        public static final int usercreationpreview_progress = R.id.usercreationpreview_progress;
        public static final int usercreationpreview_video = R.id.usercreationpreview_video;
        public static final int video_curtain = R.id.video_curtain;
        public static final int video_curtain2 = R.id.video_curtain2;
        public static final int video_status_fml = R.id.video_status_fml;
        public static final int wait_frame = R.id.wait_frame;
        /**
         * View ids are shared across every layout that declares the same name, so one field can
         * find a view in more than one layout.
         */
        public static final int wait_text = R.id.wait_text;
    }

    /** Layouts */
    public static final class LayoutIds {
        /**
         * Layout ids are passed to LayoutInflater.inflate or setContentView. The view ids in IdRes
         * can only be found inside the inflated result.
         */
        public static final int cat_other_app = R.layout.cat_other_app;
        public static final int cat_other_app_land = R.layout.cat_other_app_land;
        public static final int custom_drawer_item = R.layout.custom_drawer_item;
        public static final int custom_panel_button = R.layout.custom_panel_button;
        public static final int custom_spinner_item = R.layout.custom_spinner_item;
        public static final int done_video = R.layout.done_video;
        public static final int drawer = R.layout.drawer;
        public static final int expandlist_child_item = R.layout.expandlist_child_item;
        /**
         * fbgrid, fbgrid_md and fbgrid_md_giant are three distinct layouts. Choosing among them is
         * left to the code that inflates them.
         */
        public static final int fbgrid = R.layout.fbgrid;
        public static final int fbgrid_md = R.layout.fbgrid_md;
        public static final int fbgrid_md_giant = R.layout.fbgrid_md_giant;
        public static final int otherapps_fragment = R.layout.otherapps_fragment;
        public static final int send_to_featured = R.layout.send_to_featured;
        public static final int send_to_order_print = R.layout.send_to_order_print;
        public static final int socialphoto_webview = R.layout.socialphoto_webview;
        public static final int spinner_locktext_adapter = R.layout.spinner_locktext_adapter;
        public static final int user_creation_preview = R.layout.user_creation_preview;
        /**
         * Adding a layout to the components means adding its field here as well. Without it the
         * components code cannot name the layout.
         */
        public static final int viewpager = R.layout.viewpager;
    }

    /** Layouts (LazyGridFragment's name for the holder) */
    public static final class LayoutRes {
        /**
         * This holds an R.layout value just like LayoutIds. Only the class name differs, so the
         * same inflate calls apply.
         */
        public static final int fragment_mainlazy = R.layout.fragment_mainlazy;
    }

    /** Drawables */
    public static final class DrawableRes {
        /**
         * Drawable ids go to setImageResource, setCompoundDrawablesWithIntrinsicBounds or a
         * drawable lookup on Resources, not to code that expects a Drawable object.
         */
        public static final int amazonandroid = R.drawable.amazonandroid;
        public static final int audio_misc = R.drawable.audio_misc;
        public static final int default_preset = R.drawable.default_preset;
        public static final int delete = R.drawable.delete;
        public static final int drawer_android = R.drawable.drawer_android;
        public static final int drawer_group2 = R.drawable.drawer_group2;
        public static final int drawer_menu_go = R.drawable.drawer_menu_go;
        public static final int drawer_menu_search = R.drawable.drawer_menu_search;
        public static final int drawer_menu_thumbs = R.drawable.drawer_menu_thumbs;
        public static final int drawer_menu_unlock = R.drawable.drawer_menu_unlock;
        public static final int drawer_settings = R.drawable.drawer_settings;
        public static final int drawer_shadow = R.drawable.drawer_shadow;
        public static final int edit_btn = R.drawable.edit_btn;
        public static final int ic_action_collapse = R.drawable.ic_action_collapse;
        public static final int ic_action_expand = R.drawable.ic_action_expand;
        public static final int icon_favorite = R.drawable.icon_favorite;
        public static final int icon_pf = R.drawable.icon_pf;
        public static final int icon_pm = R.drawable.icon_pm;
        public static final int icon_ps = R.drawable.icon_ps;
        public static final int icon_ptl = R.drawable.icon_ptl;
        public static final int icon_px = R.drawable.icon_px;
        public static final int icon_sb = R.drawable.icon_sb;
        public static final int icon_sp = R.drawable.icon_sp;
        public static final int icon_sv = R.drawable.icon_sv;
        public static final int logo = R.drawable.logo;
        public static final int no_audio = R.drawable.no_audio;
        public static final int no_thumb = R.drawable.no_thumb;
        public static final int pause = R.drawable.pause;
        public static final int playandroid = R.drawable.playandroid;
        public static final int remove_btn = R.drawable.remove_btn;
        public static final int texfield_searchview_holo_light = R.drawable.texfield_searchview_holo_light;
        /**
         * As with the other groups, each drawable field only copies the id; the image itself is
         * loaded when a view or lookup resolves it.
         */
        public static final int white_preset = R.drawable.white_preset;
    }

    /** Colors */
    public static final class ColorRes {
        /**
         * Color fields are resource ids, not ARGB values. To get the colour, resolve it through
         * Resources or ContextCompat.getColor. Passing the id straight to setBackgroundColor would
         * paint the id's bits as a colour.
         */
        public static final int ad_bg = R.color.ad_bg;
        public static final int ad_bg_top = R.color.ad_bg_top;
        public static final int ad_border = R.color.ad_border;
        public static final int ad_link = R.color.ad_link;
        public static final int ad_text = R.color.ad_text;
        public static final int ad_url = R.color.ad_url;
        public static final int darkgray = R.color.darkgray;
        public static final int dashed_line_cdv_color = R.color.dashed_line_cdv_color;
        public static final int drawer_child_color = R.color.drawer_child_color;
        public static final int drawer_color_without_transparency = R.color.drawer_color_without_transparency;
        public static final int drawer_selected = R.color.drawer_selected;
        public static final int drawer_title_divider = R.color.drawer_title_divider;
        public static final int drawer_title_divider2 = R.color.drawer_title_divider2;
        public static final int list_count_number_color = R.color.list_count_number_color;
        public static final int refresh_color = R.color.refresh_color;
        public static final int refresh_color_2 = R.color.refresh_color_2;
        public static final int refresh_color_3 = R.color.refresh_color_3;
        public static final int refresh_color_4 = R.color.refresh_color_4;
        public static final int selected_count_number_color = R.color.selected_count_number_color;
        public static final int transparent = R.color.transparent;
        /**
         * transparent and white are ids like the others, so they too must be resolved before use
         * as colours.
         */
        public static final int white = R.color.white;
    }

    /** Dimensions */
    public static final class DimenRes {
        /**
         * Dimension ids resolve through getDimension or getDimensionPixelSize, which convert the
         * stored size to pixels for the current screen density.
         */
        public static final int panelButton_interPadding = R.dimen.panelButton_interPadding;
        public static final int panelButton_minDistanceParent = R.dimen.panelButton_minDistanceParent;
        public static final int panelButton_minWidthHeight_elem = R.dimen.panelButton_minWidthHeight_elem;
        public static final int panelButton_scrollPadding = R.dimen.panelButton_scrollPadding;
        public static final int panelButton_sizeElement = R.dimen.panelButton_sizeElement;
        /**
         * All six panelButton values are separate dimensions, each resolved independently, so
         * changing one in resources leaves the others as they are.
         */
        public static final int panelButton_tablePadding = R.dimen.panelButton_tablePadding;
    }

    /** Attributes of the custom views */
    public static final class Styleable {
        /**
         * The array lists the attribute ids of the styleable in declaration order and is passed to
         * obtainStyledAttributes. Its contents come from R and must stay in that order.
         */
        public static final int[] CustomPanelButtonLayout = R.styleable.CustomPanelButtonLayout;
        /**
         * rowNumber and rowSize are indices into the TypedArray from obtainStyledAttributes, not
         * resource ids. Index and array must come from the same build of R.
         */
        public static final int CustomPanelButtonLayout_rowNumber = R.styleable.CustomPanelButtonLayout_rowNumber;
        public static final int CustomPanelButtonLayout_rowSize = R.styleable.CustomPanelButtonLayout_rowSize;
    }

    /** Booleans */
    public static final class BoolRes {
        /**
         * A bool resource is read with getResources().getBoolean. Its value can differ between
         * resource folders chosen by the device configuration, so it is read at run time.
         */
        public static final int isTablet = R.bool.isTablet;
    }

    /** Styles */
    public static final class StyleRes {
        /**
         * A style id, passed for example as the theme argument when building a dialog. It does not
         * itself apply any style.
         */
        public static final int Theme_AlertDialogStyle = R.style.Theme_AlertDialogStyle;
    }

    /** Animations */
    public static final class Anim {
        /**
         * An animation resource id, loaded with AnimationUtils.loadAnimation before it can be
         * started on a view.
         */
        public static final int fadein_overlay = R.anim.fadein_overlay;
    }
}

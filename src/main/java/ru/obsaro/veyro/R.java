package ru.obsaro.veyro;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_music = 0x7f050015;
        public static int veyro_launcher_background = 0x7f05006f;
        public static int veyro_launcher_foreground = 0x7f050070;
        public static int veyro_logo = 0x7f050071;
        public static int veyro_splash = 0x7f050072;
        public static int veyro_symbol = 0x7f050073;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int collection_metadata = 0x7f0a0000;
    }

    public static final class string {
        private string() {
        }

        public static int access_denied = 0x7f0b0000;
        public static int access_failed = 0x7f0b0001;
        public static int access_list_failed = 0x7f0b0002;
        public static int access_recipients = 0x7f0b0003;
        public static int add_playlist = 0x7f0b0004;
        public static int add_queue = 0x7f0b0005;
        public static int added_next = 0x7f0b0006;
        public static int added_queue = 0x7f0b0007;
        public static int album = 0x7f0b0008;
        public static int albums = 0x7f0b0009;
        public static int all = 0x7f0b000a;
        public static int allow_install = 0x7f0b000b;
        public static int amoled = 0x7f0b000c;
        public static int app_name = 0x7f0b0181;
        public static int appearance = 0x7f0b000e;
        public static int application = 0x7f0b000f;
        public static int artist = 0x7f0b0010;
        public static int artist_track = 0x7f0b0011;
        public static int artists = 0x7f0b0012;
        public static int audio_output = 0x7f0b0013;
        public static int auth_account_changed = 0x7f0b0014;
        public static int auth_browser_wait = 0x7f0b0015;
        public static int auth_cancelled = 0x7f0b0016;
        public static int auth_configuration = 0x7f0b0017;
        public static int auth_expired = 0x7f0b0018;
        public static int auth_external = 0x7f0b0019;
        public static int auth_external_detail = 0x7f0b001a;
        public static int auth_hub_unavailable = 0x7f0b001b;
        public static int auth_incomplete = 0x7f0b001c;
        public static int auth_links = 0x7f0b001d;
        public static int auth_links_detail = 0x7f0b001e;
        public static int auth_local = 0x7f0b001f;
        public static int auth_local_failed = 0x7f0b0020;
        public static int auth_not_linked = 0x7f0b0021;
        public static int auth_provider_unavailable = 0x7f0b0022;
        public static int auth_reopen = 0x7f0b0023;
        public static int auth_replaced = 0x7f0b0024;
        public static int auth_retry = 0x7f0b0025;
        public static int auth_retry_detail = 0x7f0b0026;
        public static int auth_return_failed = 0x7f0b0027;
        public static int auth_sso = 0x7f0b0028;
        public static int auth_sso_failed = 0x7f0b0029;
        public static int auth_stale = 0x7f0b002a;
        public static int auth_start_failed = 0x7f0b002b;
        public static int auth_timeout = 0x7f0b002c;
        public static int auth_title = 0x7f0b002d;
        public static int auth_unavailable = 0x7f0b002e;
        public static int back = 0x7f0b0030;
        public static int bulk_partial = 0x7f0b0031;
        public static int bulk_summary = 0x7f0b0032;
        public static int cancel = 0x7f0b003a;
        public static int cancel_selection = 0x7f0b003b;
        public static int cancel_timer = 0x7f0b003c;
        public static int capabilities_loading = 0x7f0b003d;
        public static int capabilities_retry = 0x7f0b003e;
        public static int catalog_source = 0x7f0b003f;
        public static int charts = 0x7f0b0040;
        public static int check_updates = 0x7f0b0041;
        public static int checking_update = 0x7f0b0042;
        public static int clear = 0x7f0b0043;
        public static int clear_downloads = 0x7f0b0044;
        public static int clear_downloads_detail = 0x7f0b0045;
        public static int clear_downloads_failed = 0x7f0b0046;
        public static int clear_downloads_question = 0x7f0b0047;
        public static int clear_queue = 0x7f0b0048;
        public static int clear_queue_detail = 0x7f0b0049;
        public static int clear_queue_question = 0x7f0b004a;
        public static int clear_search = 0x7f0b004b;
        public static int close = 0x7f0b004c;
        public static int collapse_player = 0x7f0b004f;
        public static int collection_empty = 0x7f0b0050;
        public static int collection_empty_detail = 0x7f0b0051;
        public static int connection_changed = 0x7f0b0182;
        public static int copy_link = 0x7f0b0183;
        public static int create_and_add = 0x7f0b0053;
        public static int current_track = 0x7f0b0054;
        public static int daily_mix = 0x7f0b0055;
        public static int diagnostics_failed = 0x7f0b0059;
        public static int dismiss_update_notice = 0x7f0b005a;
        public static int done = 0x7f0b0184;
        public static int download_added = 0x7f0b005b;
        public static int download_all = 0x7f0b005c;
        public static int download_failed = 0x7f0b005d;
        public static int download_failed_detail = 0x7f0b005e;
        public static int download_no_space = 0x7f0b005f;
        public static int download_queued = 0x7f0b0060;
        public static int download_result = 0x7f0b0061;
        public static int download_retries_exhausted = 0x7f0b0062;
        public static int download_singles_from_selection = 0x7f0b0185;
        public static int download_storage = 0x7f0b0063;
        public static int download_track = 0x7f0b0064;
        public static int download_unavailable = 0x7f0b0065;
        public static int downloaded = 0x7f0b0066;
        public static int downloading = 0x7f0b0067;
        public static int downloading_update = 0x7f0b0068;
        public static int downloads = 0x7f0b0069;
        public static int downloads_storage = 0x7f0b006a;
        public static int feel_music = 0x7f0b0089;
        public static int filter_empty = 0x7f0b008a;
        public static int filter_empty_detail = 0x7f0b008b;
        public static int filter_library = 0x7f0b008c;
        public static int for_you = 0x7f0b008d;
        public static int frequent = 0x7f0b008e;
        public static int genres = 0x7f0b008f;
        public static int go_downloads = 0x7f0b0090;
        public static int grant_access = 0x7f0b0091;
        public static int home = 0x7f0b0092;
        public static int incomplete_data = 0x7f0b0094;
        public static int install_update = 0x7f0b0096;
        public static int leave_playlist = 0x7f0b0097;
        public static int library = 0x7f0b0098;
        public static int liked = 0x7f0b0099;
        public static int liked_songs = 0x7f0b009a;
        public static int link_settings_error = 0x7f0b009b;
        public static int link_track = 0x7f0b009c;
        public static int link_track_unavailable = 0x7f0b009d;
        public static int loading = 0x7f0b009e;
        public static int login_required = 0x7f0b009f;
        public static int lyrics = 0x7f0b00a0;
        public static int lyrics_error = 0x7f0b00a1;
        public static int lyrics_follow = 0x7f0b00a2;
        public static int lyrics_instrumental = 0x7f0b00a3;
        public static int lyrics_interlude = 0x7f0b00a4;
        public static int lyrics_load = 0x7f0b00a5;
        public static int lyrics_loading = 0x7f0b00a6;
        public static int lyrics_missing = 0x7f0b00a7;
        public static int lyrics_network = 0x7f0b00a8;
        public static int lyrics_offline = 0x7f0b00a9;
        public static int lyrics_plain = 0x7f0b00aa;
        public static int lyrics_seek = 0x7f0b00ab;
        public static int lyrics_source = 0x7f0b00ac;
        public static int lyrics_timed = 0x7f0b00ad;
        public static int manually_queued = 0x7f0b00e7;
        public static int more = 0x7f0b00ee;
        public static int move_down = 0x7f0b00ef;
        public static int move_up = 0x7f0b00f0;
        public static int my_wave = 0x7f0b00f1;
        public static int new_playlist = 0x7f0b00f3;
        public static int next_track = 0x7f0b00f4;
        public static int no_editable_playlists = 0x7f0b00f5;
        public static int no_playable_downloads = 0x7f0b00f6;
        public static int no_results = 0x7f0b00f7;
        public static int no_updates = 0x7f0b00f8;
        public static int not_signed_in = 0x7f0b00fa;
        public static int now_playing = 0x7f0b00fb;
        public static int offline_detail = 0x7f0b00fc;
        public static int offline_queue = 0x7f0b00fd;
        public static int offline_status = 0x7f0b00fe;
        public static int offline_title = 0x7f0b00ff;
        public static int on_phone = 0x7f0b0100;
        public static int open_album = 0x7f0b0101;
        public static int open_artist = 0x7f0b0102;
        public static int open_artist_named = 0x7f0b0103;
        public static int original_order = 0x7f0b0104;
        public static int output_settings = 0x7f0b0105;
        public static int password = 0x7f0b0106;
        public static int pause = 0x7f0b0107;
        public static int pin_playlist = 0x7f0b0108;
        public static int play = 0x7f0b0109;
        public static int play_all = 0x7f0b010a;
        public static int play_next = 0x7f0b010b;
        public static int playback = 0x7f0b010c;
        public static int playback_failed = 0x7f0b010d;
        public static int playback_queue = 0x7f0b010e;
        public static int playback_service_retry = 0x7f0b010f;
        public static int playlist = 0x7f0b0110;
        public static int playlist_access = 0x7f0b0111;
        public static int playlist_access_read_only = 0x7f0b0112;
        public static int playlist_actions = 0x7f0b0113;
        public static int playlist_adding = 0x7f0b0114;
        public static int playlist_check_failed = 0x7f0b0115;
        public static int playlist_conflict = 0x7f0b0116;
        public static int playlist_create_failed = 0x7f0b0117;
        public static int playlist_failed = 0x7f0b0118;
        public static int playlist_name = 0x7f0b0119;
        public static int playlist_outcome_unknown = 0x7f0b011a;
        public static int playlist_refresh_failed = 0x7f0b011b;
        public static int playlist_removing = 0x7f0b011c;
        public static int playlist_tap_remove = 0x7f0b011d;
        public static int playlists = 0x7f0b011e;
        public static int previous_track = 0x7f0b011f;
        public static int profile = 0x7f0b0120;
        public static int queue = 0x7f0b0121;
        public static int queue_entry_removed = 0x7f0b0122;
        public static int queue_failed = 0x7f0b0123;
        public static int queue_limit = 0x7f0b0124;
        public static int queue_restored = 0x7f0b0125;
        public static int quick_download = 0x7f0b0126;
        public static int quick_play = 0x7f0b0127;
        public static int quick_shuffle = 0x7f0b0128;
        public static int recent = 0x7f0b012b;
        public static int recommended = 0x7f0b012c;
        public static int refresh = 0x7f0b0186;
        public static int remove = 0x7f0b012d;
        public static int remove_collection = 0x7f0b012e;
        public static int remove_collection_failed = 0x7f0b012f;
        public static int remove_download_detail = 0x7f0b0130;
        public static int remove_download_question = 0x7f0b0131;
        public static int remove_from_playlist = 0x7f0b0132;
        public static int remove_phone = 0x7f0b0133;
        public static int remove_playlist_detail = 0x7f0b0134;
        public static int remove_playlist_question = 0x7f0b0135;
        public static int remove_queue = 0x7f0b0136;
        public static int rename_playlist = 0x7f0b0137;
        public static int reorder_hint = 0x7f0b0138;
        public static int repeat_all = 0x7f0b0139;
        public static int repeat_off = 0x7f0b013a;
        public static int repeat_one = 0x7f0b013b;
        public static int resume = 0x7f0b013c;
        public static int retry_download = 0x7f0b013d;
        public static int retry_downloads = 0x7f0b013e;
        public static int revoke_access = 0x7f0b013f;
        public static int save = 0x7f0b0140;
        public static int save_diagnostics = 0x7f0b0141;
        public static int search = 0x7f0b0142;
        public static int search_empty = 0x7f0b0143;
        public static int search_empty_detail = 0x7f0b0144;
        public static int search_hint = 0x7f0b0145;
        public static int section_failed = 0x7f0b0146;
        public static int select_all = 0x7f0b0147;
        public static int select_tracks = 0x7f0b0148;
        public static int selected_count = 0x7f0b014a;
        public static int server_unavailable = 0x7f0b014b;
        public static int share_track = 0x7f0b014c;
        public static int share_veyro_url = 0x7f0b0187;
        public static int smart_hide = 0x7f0b0189;
        public static int smart_shuffle = 0x7f0b0188;
        public static int shared_owner = 0x7f0b014d;
        public static int show_all = 0x7f0b014e;
        public static int shuffle = 0x7f0b014f;
        public static int sign_in = 0x7f0b0150;
        public static int sign_in_account = 0x7f0b0151;
        public static int sign_in_veyro = 0x7f0b0152;
        public static int sign_out = 0x7f0b0153;
        public static int sign_out_detail = 0x7f0b0154;
        public static int sign_out_question = 0x7f0b0155;
        public static int single_tracks = 0x7f0b0156;
        public static int sleep_minutes = 0x7f0b0157;
        public static int sleep_remaining = 0x7f0b0158;
        public static int sleep_timer = 0x7f0b0159;
        public static int sort_artist = 0x7f0b015b;
        public static int sort_title = 0x7f0b015c;
        public static int storage_mb = 0x7f0b0161;
        public static int sync_failed = 0x7f0b0163;
        public static int track_actions = 0x7f0b0168;
        public static int track_offline = 0x7f0b0169;
        public static int track_removed = 0x7f0b016a;
        public static int tracks = 0x7f0b016b;
        public static int try_again = 0x7f0b016c;
        public static int unavailable_offline = 0x7f0b016d;
        public static int undo = 0x7f0b016e;
        public static int unlike = 0x7f0b016f;
        public static int unliked = 0x7f0b0170;
        public static int unpin_playlist = 0x7f0b0171;
        public static int up_next = 0x7f0b0172;
        public static int up_to_date = 0x7f0b0173;
        public static int update_available = 0x7f0b0174;
        public static int update_failed = 0x7f0b0175;
        public static int user_not_found = 0x7f0b0176;
        public static int user_search_network = 0x7f0b0177;
        public static int user_search_prompt = 0x7f0b0178;
        public static int user_search_server = 0x7f0b0179;
        public static int username = 0x7f0b017a;
        public static int veyro_user = 0x7f0b017b;
        public static int wait_download = 0x7f0b017c;
        public static int waiting_network = 0x7f0b017d;
        public static int waiting_playback = 0x7f0b017e;
        public static int wave_failed = 0x7f0b017f;
        public static int wave_subtitle = 0x7f0b0180;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0e0000;
        public static int file_paths = 0x7f0e0001;
    }
}

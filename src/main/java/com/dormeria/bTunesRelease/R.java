package com.dormeria.bTunesRelease;

public final class R {
    public static final class anim {
        public static final int fade=0x7f040000;
        public static final int slide_down=0x7f040001;
        public static final int slide_left=0x7f040002;
        public static final int slide_right=0x7f040003;
        public static final int slide_up=0x7f040004;
    }
    public static final class array {
        public static final int album_art_size_values=0x7f060001;
        public static final int album_art_sizes=0x7f060000;
        public static final int camera_button=0x7f060004;
        public static final int camera_button_values=0x7f060005;
        public static final int default_tab=0x7f060002;
        public static final int default_tab_values=0x7f060003;
        public static final int repeat_modes=0x7f060006;
        public static final int repeat_modes_values=0x7f060007;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int iphone_blue=0x7f070001;
        public static final int transparent=0x7f070000;
    }
    public static final class drawable {
        public static final int albums_button=0x7f020000;
        public static final int albums_highlight=0x7f020001;
        public static final int albums_off=0x7f020002;
        public static final int albums_on=0x7f020003;
        public static final int artists_button=0x7f020004;
        public static final int artists_highlight=0x7f020005;
        public static final int artists_off=0x7f020006;
        public static final int artists_on=0x7f020007;
        public static final int back=0x7f020008;
        public static final int back_button=0x7f020009;
        public static final int back_pressed=0x7f02000a;
        public static final int btunes_launch_button=0x7f02000b;
        public static final int btunes_launch_button_pressed=0x7f02000c;
        public static final int btunes_launch_button_style=0x7f02000d;
        public static final int checkmark_off=0x7f02000e;
        public static final int checkmark_on=0x7f02000f;
        public static final int default_album_art=0x7f020010;
        public static final int default_album_art_thumb=0x7f020011;
        public static final int genres_button=0x7f020012;
        public static final int genres_highlight=0x7f020013;
        public static final int genres_off=0x7f020014;
        public static final int genres_on=0x7f020015;
        public static final int icon=0x7f020016;
        public static final int icon2=0x7f020017;
        public static final int item_type_album=0x7f020018;
        public static final int item_type_artist=0x7f020019;
        public static final int item_type_genre=0x7f02001a;
        public static final int item_type_playlist=0x7f02001b;
        public static final int item_type_song=0x7f02001c;
        public static final int list_view_main_selector=0x7f02001d;
        public static final int lockscreen=0x7f02001e;
        public static final int lockscreen_dot=0x7f02001f;
        public static final int music_list_back=0x7f020020;
        public static final int music_list_back_button=0x7f020021;
        public static final int music_list_back_pressed=0x7f020022;
        public static final int next_button=0x7f020023;
        public static final int next_button_pressed=0x7f020024;
        public static final int next_button_style=0x7f020025;
        public static final int notification_icon=0x7f020026;
        public static final int now_playing=0x7f020027;
        public static final int now_playing_button=0x7f020028;
        public static final int now_playing_list=0x7f020029;
        public static final int now_playing_list_button=0x7f02002a;
        public static final int now_playing_list_pressed=0x7f02002b;
        public static final int now_playing_pressed=0x7f02002c;
        public static final int pause_button=0x7f02002d;
        public static final int pause_button_pressed=0x7f02002e;
        public static final int pause_button_style=0x7f02002f;
        public static final int play_button=0x7f020030;
        public static final int play_button_pressed=0x7f020031;
        public static final int play_button_style=0x7f020032;
        public static final int play_icon=0x7f020033;
        public static final int play_icon2=0x7f020034;
        public static final int player_progress_background=0x7f020035;
        public static final int playlists_button=0x7f020036;
        public static final int playlists_highlight=0x7f020037;
        public static final int playlists_off=0x7f020038;
        public static final int playlists_on=0x7f020039;
        public static final int previous_button=0x7f02003a;
        public static final int previous_button_pressed=0x7f02003b;
        public static final int previous_button_style=0x7f02003c;
        public static final int progress_blue=0x7f02003d;
        public static final int progress_gray=0x7f02003e;
        public static final int repeat_all=0x7f02003f;
        public static final int repeat_off=0x7f020040;
        public static final int repeat_one=0x7f020041;
        public static final int seekbar_iphone=0x7f020042;
        public static final int seekbar_thumb=0x7f020043;
        public static final int shuffle=0x7f020044;
        public static final int shuffle_off=0x7f020045;
        public static final int shuffle_on=0x7f020046;
        public static final int songs_button=0x7f020047;
        public static final int songs_highlight=0x7f020048;
        public static final int songs_off=0x7f020049;
        public static final int songs_on=0x7f02004a;
        public static final int tab_background=0x7f02004b;
        public static final int top_banner=0x7f02004c;
        public static final int top_banner_black=0x7f02004d;
        public static final int unlock=0x7f02004e;
        public static final int widget_left=0x7f02004f;
        public static final int widget_left_tall=0x7f020050;
        public static final int widget_middle=0x7f020051;
        public static final int widget_middle_tall=0x7f020052;
        public static final int widget_right=0x7f020053;
        public static final int widget_right_tall=0x7f020054;
    }
    public static final class id {
        public static final int AbsoluteLayout01=0x7f0b001d;
        public static final int FrameLayout01=0x7f0b0003;
        public static final int FrameLayout02=0x7f0b000f;
        public static final int FrameLayout03=0x7f0b0014;
        public static final int FrameLayoutLockscreenBack=0x7f0b0021;
        public static final int FrameLayoutLockscreenBackground=0x7f0b000b;
        public static final int FrameLayoutLockscreenWidget=0x7f0b000e;
        public static final int FrameLayoutLockscreenWidgetLeft=0x7f0b000c;
        public static final int FrameLayoutLockscreenWidgetRight=0x7f0b000d;
        public static final int FrameLayoutMain=0x7f0b0000;
        public static final int FrameLayoutParent=0x7f0b0032;
        public static final int FrameLayoutPlayOptions=0x7f0b0034;
        public static final int FrameLayoutWigetControls=0x7f0b003f;
        public static final int HorizontalScrollView01=0x7f0b0024;
        public static final int ImageButtonAlbums=0x7f0b0028;
        public static final int ImageButtonArtists=0x7f0b0026;
        public static final int ImageButtonBack=0x7f0b0022;
        public static final int ImageButtonGenres=0x7f0b0029;
        public static final int ImageButtonLaunchPlayer=0x7f0b0012;
        public static final int ImageButtonLockscreen=0x7f0b001e;
        public static final int ImageButtonMusicListBack=0x7f0b002b;
        public static final int ImageButtonNext=0x7f0b0017;
        public static final int ImageButtonNowPlaying=0x7f0b002d;
        public static final int ImageButtonNowPlayingList=0x7f0b003a;
        public static final int ImageButtonPause=0x7f0b0016;
        public static final int ImageButtonPlaylists=0x7f0b0025;
        public static final int ImageButtonPrevious=0x7f0b0015;
        public static final int ImageButtonRepeat=0x7f0b0036;
        public static final int ImageButtonShuffle=0x7f0b0037;
        public static final int ImageButtonSongs=0x7f0b0027;
        public static final int ImageButtonWidgetBtunes=0x7f0b003e;
        public static final int ImageButtonWidgetLaunchPlayer=0x7f0b0045;
        public static final int ImageButtonWidgetNext=0x7f0b0042;
        public static final int ImageButtonWidgetPause=0x7f0b0041;
        public static final int ImageButtonWidgetPrevious=0x7f0b0040;
        public static final int ImageViewAlbumArt=0x7f0b0013;
        public static final int ImageViewAlbumThumbnail=0x7f0b0002;
        public static final int ImageViewCheckbox=0x7f0b000a;
        public static final int ImageViewIcon=0x7f0b0006;
        public static final int ImageViewItemType=0x7f0b0009;
        public static final int ImageViewLockscreenDot=0x7f0b001f;
        public static final int ImageViewPlayStatus=0x7f0b0008;
        public static final int ImageViewPlayerProgressBackground=0x7f0b003b;
        public static final int ImageViewTopBanner=0x7f0b002a;
        public static final int LinearLayout01=0x7f0b0019;
        public static final int LinearLayout02=0x7f0b0018;
        public static final int LinearLayoutContent=0x7f0b0001;
        public static final int LinearLayoutWidgetControlsHorizontal=0x7f0b003d;
        public static final int ListViewNowPlayingList=0x7f0b0020;
        public static final int ListViewSongs=0x7f0b0023;
        public static final int ProgressBarMusicList=0x7f0b002e;
        public static final int ProgressBarNowPlaying=0x7f0b002c;
        public static final int SecondaryProgress=0x01010000;
        public static final int SeekBarSongProgress=0x7f0b003c;
        public static final int TextView01=0x7f0b0046;
        public static final int TextViewAmPm=0x7f0b001b;
        public static final int TextViewArtist=0x7f0b0010;
        public static final int TextViewClock=0x7f0b001a;
        public static final int TextViewDate=0x7f0b001c;
        public static final int TextViewItemText=0x7f0b0004;
        public static final int TextViewItemTextCenter=0x7f0b0005;
        public static final int TextViewItemTextGray=0x7f0b0007;
        public static final int TextViewSongAlbum=0x7f0b0039;
        public static final int TextViewSongArtist=0x7f0b0038;
        public static final int TextViewSongLength=0x7f0b0031;
        public static final int TextViewSongNumber=0x7f0b002f;
        public static final int TextViewSongProgress=0x7f0b0035;
        public static final int TextViewSongTitle=0x7f0b0030;
        public static final int TextViewTitle=0x7f0b0011;
        public static final int TextViewWidgetArtist=0x7f0b0043;
        public static final int TextViewWidgetTitle=0x7f0b0044;
        public static final int ViewFlipperParent=0x7f0b0033;
        public static final int player_create_playlist=0x7f0b004b;
        public static final int preferences=0x7f0b0048;
        public static final int quit=0x7f0b004a;
        public static final int refresh_library=0x7f0b0049;
        public static final int select_multi=0x7f0b0047;
    }
    public static final class layout {
        public static final int list_view_row=0x7f030000;
        public static final int lockscreen_player=0x7f030001;
        public static final int main=0x7f030002;
        public static final int now_playing_list_view_row=0x7f030003;
        public static final int parent=0x7f030004;
        public static final int player=0x7f030005;
        public static final int voice_search=0x7f030006;
        public static final int widget_layout=0x7f030007;
    }
    public static final class menu {
        public static final int main_activity_menu=0x7f0a0000;
        public static final int player_activity_menu=0x7f0a0001;
    }
    public static final class string {
        public static final int app_name=0x7f080001;
        public static final int hello=0x7f080000;
        public static final int search_hint=0x7f080003;
        public static final int search_label=0x7f080002;
    }
    public static final class style {
        public static final int IphoneSeekbar=0x7f090000;
    }
    public static final class xml {
        public static final int prefs=0x7f050000;
        public static final int searchable=0x7f050001;
        public static final int widget_player=0x7f050002;
    }
}

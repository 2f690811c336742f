package com.brisalio.widget;

public final class R {
    public static final class attr {
        public static final int text_all_caps = 0x7f010007;
        public static final int typeface_filename = 0x7f01000e;
        public static final int gridCount = 0x7f010054;
        public static final int preloadPages = 0x7f010055;
        public static final int zoomFactor = 0x7f010071;
        public static final int dimOnTouch = 0x7f010106;
        public static final int aspectPreservingStretchHorizontalPct = 0x7f010104;
        public static final int aspectPreservingStretchVerticalPct = 0x7f010105;
        public static final int forceHeightToDrawable = 0x7f010001;
        public static final int forceWidthToDrawable = 0x7f010002;
        public static final int arrowDrawable = 0x7f010052;
        public static final int forcedBoundsAspectRatio = 0x7f010003;
        public static final int loadSynchronously = 0x7f010048;
        public static final int loadWhenVisible = 0x7f010049;
        public static final int minimal = 0x7f010047;
        public static final int skipLoadAnimation = 0x7f010006;
        public static final int statusInBackground = 0x7f01004a;
        public static final int bitmapQuality = 0x7f01004b;
        public static final int widthPct = 0x7f01004c;
        public static final int heightPct = 0x7f01004d;
        public static final int activateOnTouch = 0x7f01004e;
        public static final int activateOnClick = 0x7f01004f;
        public static final int locationsInView = 0x7f010050;
        public static final int arrowOnTop = 0x7f010053;
        public static final int centerXOffset = 0x7f010051;
        public static final int layout_alignAnchorWithPoint = 0x7f010032;
        public static final int layout_alignAnchorTo = 0x7f010033;
        public static final int layout_alignAnchorToPoint = 0x7f010034;
        public static final int player_layout = 0x7f01003a;
        public static final int playButton = 0x7f010036;
        public static final int pauseButton = 0x7f010037;
        public static final int thumb = 0x7f010038;
        public static final int progress = 0x7f010039;
        public static final int timeBubble = 0x7f01003b;
        public static final int timeBubbleTypefaceFilename = 0x7f01003c;
        public static final int timeBubbleFontSize = 0x7f01003d;
        public static final int timeBubbleYOffset = 0x7f01003e;
        public static final int multiline_ellipsize = 0x7f01010a;
        public static final int snapToPage = 0x7f010072;
        public static final int rotate_point_x = 0x7f010075;
        public static final int rotate_point_y = 0x7f010076;
        public static final int layout_alignCenter = 0x7f010107;
        public static final int layout_alignCenterPoint = 0x7f010108;
        public static final int layout_alignCenterSize = 0x7f010109;
        public static final int play_pause_drawable = 0x7f01010b;
        public static final int seek_bar_drawable = 0x7f01010c;
        public static final int seek_thumb_drawable = 0x7f01010d;
    }

    public static final class layout {
        public static final int video_view_layout = 0x7f03009c;
        public static final int audio_player_layout = 0x7f03001a;
    }

    public static final class dimen {
        public static final int drag_distance_activate = 0x7f0800af;
        public static final int fling_velocity_activate = 0x7f0800b3;
        public static final int audio_player_padding_top = 0x7f08007c;
        public static final int audio_player_padding_bottom = 0x7f08007b;
        public static final int audio_player_side_padding_left = 0x7f080081;
        public static final int audio_player_side_padding_right = 0x7f080082;
        public static final int audio_player_button_padding = 0x7f08007a;
        public static final int audio_player_seekbar_min_height = 0x7f080080;
        public static final int audio_player_seekbar_max_height = 0x7f08007f;
        public static final int audio_player_seekbar_height = 0x7f08007d;
        public static final int audio_player_seekbar_horizontal_padding = 0x7f08007e;
        public static final int audio_player_time_bubble_default_font_size = 0x7f080083;
        public static final int spinner_fling_velocity_activate = 0x7f0800e4;
    }

    public static final class drawable {
        public static final int audio_player_seekbar_drawable = 0x7f020262;
        public static final int image_broken = 0x7f0201a2;
        public static final int image_loading = 0x7f0201a3;
        public static final int image_unavailable = 0x7f0201a4;
        public static final int media_slider_track = 0x7f0201df;
        public static final int media_slider_track_dark = 0x7f0201e0;
        public static final int progress_seekbar = 0x7f0201ed;
    }

    public static final class id {
        public static final int play_pause_btn = 0x7f0f0087;
        public static final int seekbar = 0x7f0f0088;
        public static final int controls = 0x7f0f0131;
        public static final int video_view = 0x7f0f01f9;
        public static final int seek_bar = 0x7f0f0291;
        public static final int n = 0x7f0f002d;
        public static final int ne = 0x7f0f002e;
        public static final int e = 0x7f0f002c;
        public static final int se = 0x7f0f0031;
        public static final int s = 0x7f0f0030;
        public static final int sw = 0x7f0f0032;
        public static final int w = 0x7f0f0033;
        public static final int nw = 0x7f0f002f;
        public static final int center = 0x7f0f002b;
        public static final int partial_words = 0x7f0f0047;
        public static final int preserve_words = 0x7f0f0048;
        public static final int none = 0x7f0f0026;
        public static final int smooth = 0x7f0f0035;
        public static final int smoother = 0x7f0f0036;
        public static final int fast = 0x7f0f0034;
        public static final int spinner_item_tag = 0x7f0f0017;
        public static final int tag_loading = 0x7f0f001e;
        public static final int menu_index_path = 0x7f0f000e;
    }

    public static final class style {
        public static final int audio_play_pause_button = 0x7f090131;
    }

    public static final class styleable {
        public static final int[] FileImageView = {
                R.attr.forceHeightToDrawable, R.attr.forceWidthToDrawable, R.attr.forcedBoundsAspectRatio,
                R.attr.skipLoadAnimation, R.attr.minimal, R.attr.loadSynchronously, R.attr.loadWhenVisible,
                R.attr.statusInBackground, R.attr.bitmapQuality
        };
        public static final int FileImageView_forceHeightToDrawable = 0;
        public static final int FileImageView_forceWidthToDrawable = 1;
        public static final int FileImageView_forcedBoundsAspectRatio = 2;
        public static final int FileImageView_statusInBackground = 7;
        public static final int FileImageView_skipLoadAnimation = 3;
        public static final int FileImageView_minimal = 4;
        public static final int FileImageView_loadSynchronously = 5;
        public static final int FileImageView_loadWhenVisible = 6;
        public static final int FileImageView_bitmapQuality = 8;

        public static final int[] IrregularGridView = {
                R.attr.skipLoadAnimation, R.attr.gridCount, R.attr.preloadPages
        };
        public static final int IrregularGridView_skipLoadAnimation = 0;
        public static final int IrregularGridView_gridCount = 1;
        public static final int IrregularGridView_preloadPages = 2;

        public static final int[] PanZoomableImageView = {
                R.attr.zoomFactor
        };
        public static final int PanZoomableImageView_zoomFactor = 0;

        public static final int[] SlideoutLayout = {
                16842927
        };
        public static final int SlideoutLayout_android_gravity = 0;

        public static final int[] TristanImageView = {
                16842927, R.attr.aspectPreservingStretchHorizontalPct, R.attr.aspectPreservingStretchVerticalPct,
                R.attr.dimOnTouch
        };
        public static final int TristanImageView_android_gravity = 0;
        public static final int TristanImageView_aspectPreservingStretchHorizontalPct = 1;
        public static final int TristanImageView_aspectPreservingStretchVerticalPct = 2;
        public static final int TristanImageView_dimOnTouch = 3;

        public static final int[] TristanTextView = {
                R.attr.text_all_caps, R.attr.typeface_filename, R.attr.multiline_ellipsize
        };
        public static final int TristanTextView_multiline_ellipsize = 0x00000002;
        public static final int TristanTextView_text_all_caps = 0x00000000;
        public static final int TristanTextView_typeface_filename = 0x00000001;

        public static final int[] TristanEditText = {
                R.attr.text_all_caps, R.attr.typeface_filename
        };
        public static final int TristanEditText_text_all_caps = 0;
        public static final int TristanEditText_typeface_filename = 1;

        public static final int[] InfiniteSpinner = {
                R.attr.forceHeightToDrawable, R.attr.forceWidthToDrawable, R.attr.centerXOffset, R.attr.arrowDrawable,
                R.attr.arrowOnTop
        };
        public static final int InfiniteSpinner_forceHeightToDrawable = 0;
        public static final int InfiniteSpinner_forceWidthToDrawable = 1;
        public static final int InfiniteSpinner_centerXOffset = 0x00000002;
        public static final int InfiniteSpinner_arrowDrawable = 0x00000003;
        public static final int InfiniteSpinner_arrowOnTop = 0x00000004;

        public static final int[] ParallaxPagingView = {
                16842927, R.attr.snapToPage
        };
        public static final int ParallaxPagingView_android_gravity = 0;
        public static final int ParallaxPagingView_snapToPage = 1;

        public static final int[] FractionalLinearLayout = {
                R.attr.widthPct, R.attr.heightPct
        };
        public static final int FractionalLinearLayout_widthPct = 0x00000000;
        public static final int FractionalLinearLayout_heightPct = 0x00000001;

        public static final int[] AnchorLayout_Layout = {
                R.attr.layout_alignAnchorWithPoint, R.attr.layout_alignAnchorTo, R.attr.layout_alignAnchorToPoint
        };
        public static final int AnchorLayout_Layout_layout_alignAnchorWithPoint = 0x00000000;
        public static final int AnchorLayout_Layout_layout_alignAnchorTo = 0x00000001;
        public static final int AnchorLayout_Layout_layout_alignAnchorToPoint = 0x00000002;

        public static final int[] RotatedImageView = {
                R.attr.rotate_point_x, R.attr.rotate_point_y
        };
        public static final int RotatedImageView_rotate_point_x = 0;
        public static final int RotatedImageView_rotate_point_y = 1;

        public static final int[] AudioPlayer = {
                R.attr.playButton, R.attr.pauseButton, R.attr.thumb, R.attr.progress, R.attr.player_layout,
                R.attr.timeBubble, R.attr.timeBubbleTypefaceFilename, R.attr.timeBubbleFontSize,
                R.attr.timeBubbleYOffset
        };
        public static final int AudioPlayer_playButton = 0x00000000;
        public static final int AudioPlayer_pauseButton = 0x00000001;
        public static final int AudioPlayer_thumb = 0x00000002;
        public static final int AudioPlayer_progress = 0x00000003;
        public static final int AudioPlayer_player_layout = 0x00000004;
        public static final int AudioPlayer_timeBubble = 0x00000005;
        public static final int AudioPlayer_timeBubbleTypefaceFilename = 0x00000006;
        public static final int AudioPlayer_timeBubbleFontSize = 0x00000007;
        public static final int AudioPlayer_timeBubbleYOffset = 0x00000008;

        public static final int[] TristanRelativeLayout_Layout = {
                R.attr.layout_alignCenter, R.attr.layout_alignCenterPoint, R.attr.layout_alignCenterSize
        };
        public static final int TristanRelativeLayout_Layout_layout_alignCenter = 0x00000000;
        public static final int TristanRelativeLayout_Layout_layout_alignCenterPoint = 0x00000001;
        public static final int TristanRelativeLayout_Layout_layout_alignCenterSize = 0x00000002;

        public static final int[] TristanButton = {
                R.attr.text_all_caps, R.attr.typeface_filename
        };
        public static final int TristanButton_text_all_caps = 0;
        public static final int TristanButton_typeface_filename = 1;

        public static final int[] TristanRelativeLayout = {
                R.attr.forceHeightToDrawable, R.attr.forceWidthToDrawable
        };
        public static final int TristanRelativeLayout_forceHeightToDrawable = 0;
        public static final int TristanRelativeLayout_forceWidthToDrawable = 1;

        public static final int[] LazyLoadView = {
                R.attr.skipLoadAnimation
        };
        public static final int LazyLoadView_skipLoadAnimation = 0;

        public static final int[] HotSpotLayout = {
                R.attr.activateOnTouch, R.attr.activateOnClick, R.attr.locationsInView
        };
        public static final int HotSpotLayout_activateOnTouch = 0;
        public static final int HotSpotLayout_activateOnClick = 1;
        public static final int HotSpotLayout_locationsInView = 0x00000002;

        public static final int[] TristanVideoView = {
                R.attr.play_pause_drawable, R.attr.seek_bar_drawable, R.attr.seek_thumb_drawable
        };
        public static final int TristanVideoView_play_pause_drawable = 0x00000000;
        public static final int TristanVideoView_seek_bar_drawable = 0x00000001;
        public static final int TristanVideoView_seek_thumb_drawable = 0x00000002;

    }
}

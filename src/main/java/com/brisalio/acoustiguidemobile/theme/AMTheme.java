/*
 * Builds, once during class initialization, one static Theme that maps each named UI element to a
 * font, text settings, ARGB colours and drawable resource ids, and hands it out through
 * getCurrentTheme. Seven Theme.Font values are created first from asset paths under "fonts/", and
 * the theme initializer then embeds them in Theme.Text entries. The table has two levels: an outer
 * map keyed by element name, and for each element an inner map keyed by variant name, whose value
 * pairs a first Themable with an optional second one. Every map is a Guava ImmutableMap, so none
 * of them can be modified after build().
 */
package com.brisalio.acoustiguidemobile.theme;

import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;

/**
 * Has no instance state: every member is static, and abstract only stops direct instantiation with
 * new. The field initializers run top to bottom on the first active use of the class, such as a
 * getCurrentTheme call, and that is when every font and theme object is created. Any exception
 * thrown while building the table therefore surfaces as an ExceptionInInitializerError. Colour
 * literals are 32-bit Android ARGB ints. For example, 0xA5444444, used for tour_button_* default
 * text, is the grey of 0xFF444444 at alpha 0xA5 = 165 of 255, about 65%, and 0xFFFFFFFF fits in an
 * int as -1.
 */
public abstract class AMTheme {

    // Fonts
    private static Theme.Font font_proximanova_light = new Theme.Font("fonts/Proxima Nova Light.otf", "fonts/Proxima Nova Reg.otf", "fonts/Proxima Nova Light It.otf", "fonts/Proxima Nova Reg It.otf", "fonts/Proxima Nova Reg.otf");
    /**
     * Uses the same five-slot pattern as the light font above, but with the Thin file in both the
     * first and last slots. Slots two to four hold the same Reg, Light It and Reg It files as the
     * light font. It backs the large or display text entries: keypad_number at 45, keypad_button
     * at 35 with 45 in its second Themable, dialog_text at 18, quiz_title at 20, tour_title at 22
     * and 26, home_item_title_card and home_item_title_alt at 26, and dialog_title's quiz_detail
     * variant at 22.
     */
    private static Theme.Font font_proximanova_thin = new Theme.Font("fonts/Proxima Nova Thin.otf", "fonts/Proxima Nova Reg.otf", "fonts/Proxima Nova Light It.otf", "fonts/Proxima Nova Reg It.otf", "fonts/Proxima Nova Thin.otf");
    /**
     * Only the first and third slots name files, Bold and Bold It. Slots two, four and five are
     * passed as null, and the New Baskerville bold font below passes null in even more slots, so
     * any change to Theme.Font that reads those slots must allow for null. Entries on this font
     * include quiz_result at 12, menu_item_index at 12 in both variants, info_button_header at 10,
     * already_purchase and camera_save_button at 14, info_button_title at 16 and quiz_score at 18.
     */
    private static Theme.Font font_proximanova_bold = new Theme.Font("fonts/Proxima Nova Bold.otf", null, "fonts/Proxima Nova Bold It.otf", null, null);
    /**
     * As with the light and thin fonts, the first and fifth slots name the same file, here Reg.
     * Slots two and four move to the Sbold and Sbold It files. It backs many body-text entries at
     * sizes from 12 to 24, for example every language-suffixed stop_text variant at 16,
     * info_item_value, dialog_subtitle, error_message, the header_button_* labels at 12, menu_item
     * at 16 with 15 for developer, and quiz_question_text at 24.
     */
    private static Theme.Font font_proximanova_regular = new Theme.Font("fonts/Proxima Nova Reg.otf", "fonts/Proxima Nova Sbold.otf", "fonts/Proxima Nova Reg It.otf", "fonts/Proxima Nova Sbold It.otf", "fonts/Proxima Nova Reg.otf");
    /**
     * Only the first slot names a file; the other four are null. Because it is a static
     * initializer, the font is built during class initialization together with every other field
     * in declaration order.
     */
    private static Theme.Font font_newbaskerville_bold = new Theme.Font("fonts/NewBaskervilleStd-Bold.otf", null, null, null, null);
    /**
     * Slots two and four move to the Bold and Bold It files, and slot five is null. By contrast,
     * the light, thin, regular and New Baskerville regular fonts repeat their first file in slot
     * five. It backs many button, label and title entries, such as the tour_button_* tabs,
     * dialog_button at 17, the header_title variants at 14, and quiz_question_countdown at 130,
     * the largest size in the table.
     */
    private static Theme.Font font_proximanova_semibold = new Theme.Font("fonts/Proxima Nova Sbold.otf", "fonts/Proxima Nova Bold.otf", "fonts/Proxima Nova Sbold It.otf", "fonts/Proxima Nova Bold It.otf", null);
    /**
     * All five slots name files, and the first and fifth are both the Roman file, which follows
     * the repeat-in-slot-five pattern of the light, thin and regular fonts. Its second slot is the
     * same Bold file that font_newbaskerville_bold passes first. Every font must stay declared
     * above the theme initializer, because Java rejects reading a static field by simple name in
     * an earlier initializer as an illegal forward reference.
     */
    private static Theme.Font font_newbaskerville_regular = new Theme.Font("fonts/NewBaskervilleStd-Roman.otf", "fonts/NewBaskervilleStd-Bold.otf", "fonts/NewBaskervilleStd-Italic.otf", "fonts/NewBaskervilleStd-BoldIt.otf", "fonts/NewBaskervilleStd-Roman.otf");

    /**
     * The nesting, from the outside in, is a Theme wrapping one Theme.Field. That field's map goes
     * from element name to another Theme.Field, whose map goes from variant name to a
     * FlaggedThemable. Every inner map here has a "default" variant. The FlaggedThemable's second
     * Themable is null except in quiz_question_text_disabled, keypad_button and empty_content's
     * scrapbook variant. Each Themable takes a Text or null, a map of colour ints, and a map of
     * R.drawable ids. ImmutableMap build() throws on a repeated key and put throws on a null
     * value, so either mistake breaks class initialization.
     */
    private static Theme theme = new Theme(new Theme.Field<Theme.Themable>(
        ImmutableMap.<String, Theme.Field<Theme.Themable>>builder()
        . put("content_background", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                    .put("background", 0xFFFFFFFF) // White background
                    .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                    .put("background", R.drawable.amtheme_background)
                    .build()
                ),
                // Alt Style:
                null
            ))
            .put("rental_splash", new Theme.FlaggedThemable(
                new Theme.Themable(
                    new Theme.Text(null,0,true,0,0,0,0),
                    ImmutableMap.<String, Integer>builder()
                    .put("background", 0xFFFFFFFF)
                    .build(),
                    ImmutableMap.<String, Integer>builder()
                    .put("background",R.drawable.amtheme_footer_bg)
                    .build()
                ),
                null
            ))
            .build()
        ))

        .put("tour_button_list", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        new Theme.Themable(
                                // Default:
                                new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xA5444444)
                                        .put("on", 0xFF444444)
                                        .build(),
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", R.drawable.amtheme_footer_icon_list_off)
                                        .put("on", R.drawable.amtheme_footer_icon_list_on)
                                        .put("alt", R.drawable.amtheme_footer_icon_list_active)
                                        .build()
                        ),
                        // Alt:
                        null
                ))
                .build()
        ))

        .put("search_background", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    null,
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_search_bar)
                        .build()
                ),
                null
            ))
            .build()
        ))

        .put("stop_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("stop_detail_zh", new Theme.FlaggedThemable(
                new Theme.Themable(
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF666666)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF666666)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .put("zoom", new Theme.FlaggedThemable(
                new Theme.Themable(
                    new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFFFFFFF)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .put("stop_detail_hk", new Theme.FlaggedThemable(
                new Theme.Themable(
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF666666)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .put("stop_detail_ko", new Theme.FlaggedThemable(
                new Theme.Themable(
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF666666)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .put("stop_detail_tw", new Theme.FlaggedThemable(
                new Theme.Themable(
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF666666)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .put("stop_detail_zt", new Theme.FlaggedThemable(
                    new Theme.Themable(
                            new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF666666)
                                    .build(),
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    null
            ))
            .put("stop_detail_ja", new Theme.FlaggedThemable(
                    new Theme.Themable(
                            new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF666666)
                                    .build(),
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    null
            ))
            .build()
        ))

        .put("tour_image_placeholder", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    null,
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF989898)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .build()
        ))

        .put("paging_dot", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    null,
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_tour_card_pagination)
                        .put("alt", R.drawable.amtheme_tour_card_pagination_active)
                        .build()
                ),
                null
            ))
            .build()
        ))

        .put("home_item_card", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFFFFFFF)
                        .put("background", 0xFF444444)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .build()
        ))

        .put("fav_button_edit", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .put("on", 0x4c444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("dialog_button", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 17, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFFFFFFF)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("background_on", R.drawable.amtheme_btn_grey_on)
                        .put("background", R.drawable.amtheme_btn_grey)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("scrapbook", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 17, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFFFFFFFF)
                                    .put("background_disabled", 0xFF999999)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("background_on", R.drawable.amtheme_btn_grey_on)
                                    .put("background", R.drawable.amtheme_btn_grey)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))

        .put("camera_result", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            null,
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("background", R.drawable.amtheme_footer_bg)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))

        .put("tour_button_near_me", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xA5444444)
                        .put("on", 0xFF444444)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_footer_icon_near_me_off)
                        .put("on", R.drawable.amtheme_footer_icon_near_me_on)
                        .put("alt", R.drawable.amtheme_footer_icon_near_me)
                        .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))

        .put("menu_text_size_medium", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(font_proximanova_semibold, 20, false, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF939393)
                                        .put("on", 0xFF444444)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))

        .put("download_circular_progress", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default:
                    null,
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .put("background", 0xFFE6E6E6)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                null
            ))
            .put("tour_list", new Theme.FlaggedThemable(
                    new Theme.Themable(
                            // Default:
                            new Theme.Text(null,0,true,0,0,0,0),
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .put("background", 0xFFE6E6E6)
                                    .build(),
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    null
            ))
            .build()
        ))

        .put("near_me_error", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default:
                    null,
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF848484)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_near_me_error)
                        .build()),
                null
            ))
            .build()
        ))

        .put("info_item_value", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("profile_bg_empty", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    null,
                    ImmutableMap.<String, Integer>builder().build(),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_profile_bg_empty)
                        .build()
                ),
                null
            ))
            .build()
        ))

        .put("scrapbook_email_icon", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_register_icon_email)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("share_warning_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("background", R.drawable.amtheme_header_bg_with_gradient)
                        .build()
                ),
                null
            ))
            .build()
        ))

        .put("fav_button_done", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("on", 0x4c444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                null
            ))
            .build()
        ))

        .put("near_me_error_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()),
                null
            ))
            .build()
        ))

        .put("keypad_number", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_thin, 45, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .put("background", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("advertisement_alt", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFFFFFFFF)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))

        .put("dialog_subtitle", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("scrapbook_name_icon", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_register_icon_name)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("autotrigger_blur", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_auto_trigger_bg_blur)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("button_zoom", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))


        .put("quiz_result", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_bold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .put("disabled", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("audio_progress", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", 0xFFE6E6E6)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("section_icon_image", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_footer_icon_image)
                            .build()
                ),
                null
            ))
            .build()
        ))

        .put("home_scroller_background", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_test)
                            .build()
                ),
                null
            ))
            .build()
        ))


        .put("header_button_facebook", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_facebook)
                            .put("on", R.drawable.amtheme_icon_facebook_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("quiz_result_number", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 24, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("quiz_question_text_enabled", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("menu_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("developer", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 22, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))

        .put("map_pin", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("autotrigger_edge", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_map_auto_trigger_edge)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("download_info_text_downloading_kbmb", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("search_clear", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_search_icon_clear)
                            .put("on", R.drawable.amtheme_search_icon_clear_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("download_button_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .put("tour_detail", new Theme.FlaggedThemable(
                        // Tour Detail Style:
                        new Theme.Themable(
                                new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .put("on", 0xFF999999)
                                        .build(),
                                ImmutableMap.<String, Integer>builder()
                                        .build()

                        ),
                        // Alt Style:
                        null
                ))
                .put("tour_list", new Theme.FlaggedThemable(
                        // Tour List Style:
                        new Theme.Themable(
                                new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .build(),
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .put("manage_tours", new Theme.FlaggedThemable(
                        // Manage Tours style:
                        new Theme.Themable(
                                new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .put("on", 0xFF999999)
                                        .build(),
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))

        .put("dialog_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_thin, 18, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF666666)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("error_message", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFDC1900)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("header_button_share", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_share)
                            .put("on", R.drawable.amtheme_icon_share_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("scrapbook", new Theme.FlaggedThemable(
                    // Scrapbook Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .put("tint", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_icon_share)
                                    .put("on", R.drawable.amtheme_icon_share_on)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))

        .put("scrapbook_share_email", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("placeholder", 0xFFFFFFFF)
                            .put("background", 0x80CDCDCD)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("home_item_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF353535)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("header_button_back", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_header_icon_back)
                        .put("on", R.drawable.amtheme_header_icon_back_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("button_transcript", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_keypad", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_header_icon_keypad)
                        .put("on", R.drawable.amtheme_header_icon_keypad_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_map", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_header_icon_map)
                        .put("on", R.drawable.amtheme_header_icon_map_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("next_button_alt", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_map_chevron_right)
                        .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))
        .put("content_background_alt", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("background", 0xFFE2E2E2)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("camera", new Theme.FlaggedThemable(
                // Camera Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(null, 0, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("background", 0xFFCBCBCB)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("camera_saved", new Theme.FlaggedThemable(
                // Camera Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(null, 0, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("background", 0xFFCBCBCB)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("grid_cell", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("background_on", R.drawable.amtheme_stop_grid_img_bg_on)
                        .put("background", R.drawable.amtheme_stop_grid_img_bg)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_email", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_email)
                            .put("on", R.drawable.amtheme_icon_email_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("autotrigger_button_close", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                null,
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                    .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_map_auto_trigger_close)
                                    .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))
        .put("autotrigger_background", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                null,
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .put("background", R.drawable.amtheme_map_auto_trigger_bg)
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))
        .put("quiz_result_number_alt", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF999999)
                        .put("disabled", 0xFF999999)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("tour_nav", new Theme.FlaggedThemable(
                // Tour Nav Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF999999)
                        .put("disabled", 0xFF999999)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("quiz_question_text_disabled", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                new Theme.Themable(
                        // Styles:
                        new Theme.Text(font_proximanova_semibold, 22, true, 0, 0, 0, 0),
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF666666)
                                .put("ready", 0xFF438486)
                                .put("fail", 0xFFDC1900)
                                .put("disable", 0xFF999999)
                                .put("success", 0xFF819E4A)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                )
            ))
            .build()
        ))
        .put("dialog_overlay", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                null,
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .put("background", R.drawable.amtheme_dialog_overlay)
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))
        .put("quiz_points", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("tour_nav", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("quiz_detail", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_light, 10, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF999999)
                                    .put("ready", 0xFF438486)
                                    .put("fail", 0xFFDC1900)
                                    .put("disable", 0xFF999999)
                                    .put("success", 0xFF819E4A)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))

            .build()
        ))
        .put("menu_expand", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_chevron_down)
                            .put("on", R.drawable.amtheme_icon_chevron_down_on)
                            .put("alt", R.drawable.amtheme_icon_chevron_up)
                            .put("alt_on", R.drawable.amtheme_icon_chevron_up_on)
                            .build()
                ),
                // Alt:
                null
            ))
            .put("map", new Theme.FlaggedThemable(
                    // Default:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_icon_chevron_up_grey)
                                    .put("on", R.drawable.amtheme_icon_chevron_up_grey_on)
                                    .put("alt", R.drawable.amtheme_icon_chevron_down_grey)
                                    .put("alt_on", R.drawable.amtheme_icon_chevron_down_grey_on)
                                    .build()
                    ),
                    // Alt:
                    null
            ))
            .build()
        ))
        .put("tour_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_thin, 22, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFFFFFFF)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("tour_list", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_thin, 26, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFFFFFFFF)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("manage_tours", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .put("on", 0xFF999999)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("header_button_close", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_header_icon_x)
                        .put("on", R.drawable.amtheme_header_icon_x_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("general_message", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_footer_bg)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("home_item_subtitle", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF8D8D8D)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("camera_button_capture_lrg", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_capture_lrg)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("home_item_subtitle_alt", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF8D8D8D)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("header_char_count", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF999999)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))

        .put("near_me_error_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("home_item_subtitle_card", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFFFFFFF)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_plus", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_header_icon_plus)
                            .put("on", R.drawable.amtheme_header_icon_plus_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("share", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("tour_list", new Theme.FlaggedThemable(
                    // Tour List Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("zoom", new Theme.FlaggedThemable(
                    // Zoom Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFFFFFFFF)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("quiz_questions", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("button_credit", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("menu_item_collapsed", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("stop_credit_expand", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                        // Styles:
                        null,
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("background", 0xFFF7F7F7)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("next_button", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_keypad_arrow_right_on)
                            .put("alt", R.drawable.amtheme_keypad_arrow_right)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("map", new Theme.FlaggedThemable(
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(null,0,true,0,0,0,0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_map_chevron_right_dim)
                                    .put("alt", R.drawable.amtheme_map_chevron_right)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("tour_list", new Theme.FlaggedThemable(
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(null,0,true,0,0,0,0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .build(),
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_icon_next)
                                    .put("alt", R.drawable.amtheme_keypad_arrow_right)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("header_subtitle", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("camera_button_rotate", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_icon_camera_rotate)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("tour_button_grid", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xA5444444)
                        .put("on", 0xFF444444)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_footer_icon_grid_off)
                        .put("on", R.drawable.amtheme_footer_icon_grid_on)
                        .put("alt", R.drawable.amtheme_footer_icon_grid_active)
                        .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))
        .put("scrapbook_location_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("map_cluster_pin", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_twitter", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_twitter)
                            .put("on", R.drawable.amtheme_icon_twitter_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("audio_time", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0x99444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("search", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_light, 18, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_search_icon_search)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("tour_nav", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_light, 18, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_search_magnifineglass)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("stop_code", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFCCCCCC)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_camera", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("shadow", 0x20000000)
                            .put("tint", 0xFF444444)
                            .put("background", 0xFFFFFFFF)
                            .build(),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_icon_camera)
                        .put("on", R.drawable.amtheme_icon_camera)
                        .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))
        .put("camera_button_flash", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_flash_off)
                            .put("alt", R.drawable.amtheme_icon_flash_on)
                            .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))
        .put("filter_none", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_filter_none)
                            .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))
        .put("download_info_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    ImmutableMap.<String, Integer>builder()
                        .build()

                ),
                // Alt Style:
                null
            ))
            .put("tour_detail", new Theme.FlaggedThemable(
                // Tour Detail Style:
                new Theme.Themable(
                        new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF444444)
                                .put("on", 0xFF999999)
                                .build(),
                        ImmutableMap.<String, Integer>builder()
                                .build()

                ),
                // Alt Style:
                null
            ))
            .put("tour_list", new Theme.FlaggedThemable(
                    // Tour List Style:
                    new Theme.Themable(
                            new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("manage_tours", new Theme.FlaggedThemable(
                    // Manage Tours style:
                    new Theme.Themable(
                            new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .put("on", 0xFF999999)
                                    .build(),
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("dialog", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("background", 0xFFFFFFFF)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("keypad_button_clear", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_keypad_icon_clear)
                            .put("on", R.drawable.amtheme_keypad_icon_clear_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("near_me_searching", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 18, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))

        .put("photo_point_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("menu_background", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 0, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("background", R.drawable.amtheme_header_bg_with_keyline)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("tour_nav", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 0, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_footer_bg)
                                    .put("background", R.drawable.amtheme_header_bg_with_keyline)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("stop_detail", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 0, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_menu_bg)
                                    .put("background", R.drawable.amtheme_header_bg_with_keyline)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))

        .put("keypad_result", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_keypad_result_bg)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("header", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_header_bg_with_gradient)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("camera", new Theme.FlaggedThemable(
                // Camera Style:
                new Theme.Themable(
                        // Styles:
                        new Theme.Text(null,0,true,0,0,0,0),
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                ),
                // Alt Style:
                null
            ))
            .put("tour_list", new Theme.FlaggedThemable(
                    // Tour List Style
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(null,0,true,0,0,0,0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("background", R.drawable.amtheme_header_bg_with_keyline)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("home_item_title_card", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_thin, 26, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFFFFFFF)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_qr", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_header_icon_qr)
                        .put("on", R.drawable.amtheme_header_icon_qr_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("quiz_result_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("camera_button_back", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_header_icon_back_white)
                            .put("on", R.drawable.amtheme_header_icon_back_white_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("download_info_disconnected", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xff888888)
                            .put("shadow", 0x00000000)
                            .put("download_text", 0xff999999)
                            .put("background", 0x00000000)
                            .put("icon", 0xff888888)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("camera_button_close", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_x_white)
                            .put("on", R.drawable.amtheme_icon_x_white_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("quiz_answer_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 18, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_info", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_header_icon_about)
                        .put("on", R.drawable.amtheme_header_icon_about)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("quiz_question_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 24, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("tour_button_map", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xA5444444)
                        .put("on", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_footer_icon_map_off)
                        .put("on", R.drawable.amtheme_footer_icon_map)
                        .put("alt", R.drawable.amtheme_footer_icon_map_active)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("map_bubble", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_map_popup_arrow)
                            .put("background_on", R.drawable.amtheme_map_popup_bg_on)
                            .put("background", R.drawable.amtheme_map_popup_bg)
                            .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))

        .put("header_button_menu", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_header_icon_menu)
                        .put("on", R.drawable.amtheme_header_icon_menu_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("camera_filter_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 10, false, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0x80FFFFFF)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("scrapbook_add_photo", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_camera)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("home_item_title_alt", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_thin, 26, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF353535)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("fav_icon", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        new Theme.Themable(
                                // Default:
                                null,
                                ImmutableMap.<String, Integer>builder()
                                        .build(),
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", R.drawable.amtheme_favorites_heart)
                                        .build()
                        ),
                        // Alt:
                        null
                ))
                .build()
        ))
        .put("quiz_score", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_bold, 18, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("quiz_detail", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF666666)
                                    .put("ready", 0xFF438486)
                                    .put("fail", 0xFFDC1900)
                                    .put("disable", 0xFF999999)
                                    .put("success", 0xFF819E4A)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))

        .put("scrapbook_edit_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .put("placeholder", 0xFFFFFFFF)
                            .put("background", 0x80CDCDCD)
                            .put("error", 0xFFDC1900)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("quiz_question_colours", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("tour_subtitle", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0x99000000)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("menu_divider", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                            // Styles:
                            null,
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFFCBCBCB)
                                    .put("background", 0xFFCBCBCB)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_divider)
                                    .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))
        .put("footer_button_refresh", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_browser_refresh)
                            .put("on", R.drawable.amtheme_icon_browser_refresh_on)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("map_bubble_quiz", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_map_popup_arrow)
                            .put("background_on", R.drawable.amtheme_map_popup_bg_on_quiz)
                            .put("background", R.drawable.amtheme_map_popup_bg_quiz)
                            .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))

        .put("menu_text_size_large", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(font_proximanova_semibold, 24, false, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF939393)
                                        .put("on", 0xFF444444)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))
        .put("near_me_search", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 35, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_near_me_spinner)
                            .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))
        .put("menu_item_selected", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", R.drawable.amtheme_footer_icon_current)
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))
        .put("manage_tours_button", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("on", 0x4c444444)
                            .put("disabled", 0x4c444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt:
                null
            ))
            .build()
        ))
        .put("menu_item_alt", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("background", 0xFFE2E2E2)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("developer", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_regular, 15, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF666666)
                                    .put("background", 0xFFE2E2E2)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    null
            ))
            .build()
        ))
        .put("prev_button", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_keypad_arrow_left_on)
                            .put("alt", R.drawable.amtheme_keypad_arrow_left)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("map", new Theme.FlaggedThemable(
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(null,0,true,0,0,0,0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_map_chevron_left_dim)
                                    .put("alt", R.drawable.amtheme_map_chevron_left)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("already_purchase", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_bold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("on", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("quiz_question_interstitial_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                        // Styles:
                        new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF666666)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("about_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("menu_text_size_small", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        // Default Style:
                        new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 16, false, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF939393)
                                    .put("on", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))
        .put("quiz_question_get_ready", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_light, 26, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("scrapbook_edit_error_icon", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_register_icon_error)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("info_button_header", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_bold, 10, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .put("disabled", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("download_info_text_downloading", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("share_warning_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                        // Styles:
                        new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF444444)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .put("background", R.drawable.amtheme_header_bg_with_gradient)
                                .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_more", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_icon_more)
                        .put("on", R.drawable.amtheme_icon_more_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("share_button_post", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 17, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_dialog_bg)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("checkbox_edit", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_terms_empty)
                            .put("alt", R.drawable.amtheme_terms_checked)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("camera_save_button", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_bold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .put("on", 0xFFFFFFFF)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("scrapbook_location_icon", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_register_icon_country)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("download_info", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
                .put("default", new Theme.FlaggedThemable(
                        new Theme.Themable(
                                // Default Style:
                                null,
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .put("shadow", 0x30000000)
                                        .put("download_text", 0xFF999999)
                                        .put("background", 0xFFFFFFFF)
                                        .put("icon", 0xFF444444)
                                        .build(),
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .put("tour_detail", new Theme.FlaggedThemable(
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(null, 0, true, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .put("shadow", 0x30000000)
                                        .put("icon", 0xFF444444)
                                        .put("background", 0x0)
                                        .put("download_text", 0xFF999999)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .put("tour_list", new Theme.FlaggedThemable(
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(null, 0, true, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .put("shadow", 0x30000000)
                                        .put("icon", 0xFF444444)
                                        .put("background", 0xFFFFFFFF)
                                        .put("download_text", 0xFF999999)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .put("manage_tours", new Theme.FlaggedThemable(
                        new Theme.Themable(
                                // Styles:
                                new Theme.Text(null, 0, true, 0, 0, 0, 0),
                                // Colours:
                                ImmutableMap.<String, Integer>builder()
                                        .put("default", 0xFF444444)
                                        .put("shadow", 0x30000000)
                                        .put("icon", 0xFF444444)
                                        .put("background", 0x0)
                                        .put("download_text", 0xFF999999)
                                        .build(),
                                // Images:
                                ImmutableMap.<String, Integer>builder()
                                        .build()
                        ),
                        // Alt Style:
                        null
                ))
                .build()
        ))
        .put("menu_item", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_header_bg_with_gradient)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("tour_nav", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_header_bg_with_keyline)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("developer", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_regular, 15, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("info_button_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                        // Styles:
                        new Theme.Text(font_proximanova_bold, 16, true, 0, 0, 0, 0),
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF444444)
                                .put("disabled", 0xFF999999)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("tour_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("about_text_small", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("keypad_button", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_thin, 35, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                new Theme.Themable(
                        // Styles:
                        new Theme.Text(font_proximanova_thin, 45, true, 0, 0, 0, 0),
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF444444)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                )
            ))
            .build()
        ))
        .put("scrapbook_visiting_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("info_item_name", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("home_item", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFFFFFFF)
                        .put("background", 0xFFFFFFFF)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("stop_credit", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("quiz_question_interstitial_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 22, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("camera_button_capture", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_capture_sml)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("scrapbook_name_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFFFFFFFF)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("quiz_points_alt", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_light, 10, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))

        .put("dialog_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("quiz_detail", new Theme.FlaggedThemable(
                    // Quiz Detail Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_thin, 22, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF666666)
                                    .put("ready", 0xFF438486)
                                    .put("fail", 0xFFDC1900)
                                    .put("disable", 0xFF999999)
                                    .put("success", 0xFF819E4A)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("loader", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF666666)
                                .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))

        .put("empty_content", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF444444)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .put("scrapbook", new Theme.FlaggedThemable(
                    // Scrapbook Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_light, 20, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF444444)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    )
            ))
            .build()
        ))
        .put("stop_subtitle", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("map", new Theme.FlaggedThemable(
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF999999)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .put("stop_detail", new Theme.FlaggedThemable(
                    // Stop Detail Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF999999)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("header_button_scrapbook", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("tint", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_profile)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("stop_image_background", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_stop_img_bg)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("favourites", new Theme.FlaggedThemable(
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(null,0,true,0,0,0,0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("background", 0xFFF0F0F0)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("background", R.drawable.amtheme_stop_img_bg)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("header_button_favourite", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_icon_fav_empty)
                        .put("on", R.drawable.amtheme_icon_fav_empty_on)
                        .put("alt", R.drawable.amtheme_icon_fav_full)
                        .put("alt_on", R.drawable.amtheme_icon_fav_full_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("quiz_question_timer", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .put("ready", 0xFF438486)
                            .put("fail", 0xFFDC1900)
                            .put("disable", 0xFF999999)
                            .put("success", 0xFF819E4A)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("divider", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_divider)
                            .put("background", R.drawable.amtheme_divider)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("camera", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(null,0,true,0,0,0,0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("tint", 0x80FFFFFF)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", R.drawable.amtheme_divider)
                                    .put("background", R.drawable.amtheme_divider)
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))

            .build()
        ))
        .put("quiz_question_countdown", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    new Theme.Text(font_proximanova_semibold, 130, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF989898)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("camera_button_filter", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", 0x33000000)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("header_button_edit", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                new Theme.Themable(
                    // Default Style:
                    new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("tint", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_icon_edit)
                            .put("on", R.drawable.amtheme_icon_edit)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("advertisement", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xff666666)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("stop_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("tour_nav", new Theme.FlaggedThemable(
                new Theme.Themable(
                        // Styles:
                        new Theme.Text(font_proximanova_light, 12, true, 0, 0, 0, 0),
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF444444)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                ),
                null
            ))
            .put("stop_detail", new Theme.FlaggedThemable(
                new Theme.Themable(
                        // Styles:
                        new Theme.Text(font_proximanova_regular, 22, true, 0, 0, 0, 0),
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFF444444)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                ),
                null
            ))
            .build()
        ))
        .put("fav_button_clear", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("on", 0x4c444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("quiz_title", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_thin, 20, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFFFFFFFF)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("section_icon_video", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_footer_icon_video)
                            .build()
                ),
                null
            ))
            .build()
        ))
        .put("header_button_find", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", R.drawable.amtheme_icon_find)
                        .put("on", R.drawable.amtheme_icon_find_on)
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("share_text", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                        .put("default", 0xFF666666)
                        .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                        .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("stop_transcript", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF666666)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("footer", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("background", R.drawable.amtheme_footer_bg)
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("info_item_header", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF999999)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .build()
        ))
        .put("download_progress", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .put("background", 0xFFE6E6E6)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                null
            ))
            .build()
        ))
        .put("status_bar", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                        // Styles:
                        null,
                        // Colours:
                        ImmutableMap.<String, Integer>builder()
                                .put("default", 0xFFF9F9F9)
                                .build(),
                        // Images:
                        ImmutableMap.<String, Integer>builder()
                                .build()
                ),
                null
            ))
            .build()
        ))
        .put("menu_item_index", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    new Theme.Text(font_proximanova_bold, 12, true, 0, 0, 0, 0),
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", 0xFF444444)
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .build()
                ),
                // Alt Style:
                null
            ))
            .put("stop_detail", new Theme.FlaggedThemable(
                    // Default Style:
                    new Theme.Themable(
                            // Styles:
                            new Theme.Text(font_proximanova_bold, 12, true, 0, 0, 0, 0),
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("default", 0xFF9C9C9C)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt Style:
                    null
            ))
            .build()
        ))
        .put("section_icon_audio", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                // Default Style:
                new Theme.Themable(
                    // Styles:
                    null,
                    // Colours:
                    ImmutableMap.<String, Integer>builder()
                            .build(),
                    // Images:
                    ImmutableMap.<String, Integer>builder()
                            .put("default", R.drawable.amtheme_footer_icon_audio)
                            .build()
                ),
                null
            ))
            .build()
        ))

        .put("map_cluster_bubble", new Theme.Field<Theme.Themable>(ImmutableMap.<String, Theme.FlaggedThemable>builder()
            .put("default", new Theme.FlaggedThemable(
                    // Default:
                    new Theme.Themable(
                            // Styles:
                            null,
                            // Colours:
                            ImmutableMap.<String, Integer>builder()
                                    .put("background", 0xB3000000)
                                    .build(),
                            // Images:
                            ImmutableMap.<String, Integer>builder()
                                    .build()
                    ),
                    // Alt:
                    null
            ))
            .build()
        ))

        .build()
    ));

    /**
     * Returns the single instance built by the field initializer. Nothing else assigns the field,
     * so each call yields the same object. The caller gets that reference itself rather than a
     * copy, so all callers share one table. No lookup by element or variant happens here.
     */
    public static Theme getCurrentTheme() {
        // No lazy creation or null check is needed, because calling this static method first
        // completes class initialization. If building the table failed, the call throws an
        // ExceptionInInitializerError instead of returning.
        return theme;
    }
}

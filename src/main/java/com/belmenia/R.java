package com.belmenia;

public final class R {
    public static final class attr {
        public static final int buttonSize=0x7f0100d7;
        public static final int colorScheme=0x7f0100d8;
        public static final int scopeUris=0x7f0100d9;
        public static final int imageAspectRatioAdjust=0x7f0100ae;
        public static final int imageAspectRatio=0x7f0100af;
        public static final int circleCrop=0x7f0100b0;
    }
    public static final class color {
        public static final int carnival_action_bar=0x7f0b0012;
        public static final int carnival_call_status_bg=0x7f0b0016;
        public static final int carnival_call_accept=0x7f0b0013;
        public static final int carnival_status_bar=0x7f0b0017;
        public static final int carnival_call_decline=0x7f0b0014;
        public static final int carnival_call_header_bg=0x7f0b0015;
        public static final int common_action_bar_splitter=0x7f0b0026;
        public static final int common_google_signin_btn_text_dark=0x7f0b007c;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f0b002a;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f0b0028;
        public static final int common_google_signin_btn_text_dark_default=0x7f0b0027;
        public static final int common_google_signin_btn_text_light=0x7f0b007d;
        public static final int common_google_signin_btn_text_light_focused=0x7f0b002d;
        public static final int common_google_signin_btn_text_light_pressed=0x7f0b002e;
        public static final int common_google_signin_btn_text_light_disabled=0x7f0b002c;
        public static final int common_google_signin_btn_text_light_default=0x7f0b002b;
        public static final int common_plus_signin_btn_text_dark=0x7f0b007e;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f0b0032;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f0b0030;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f0b0031;
        public static final int common_plus_signin_btn_text_dark_default=0x7f0b002f;
        public static final int common_plus_signin_btn_text_light=0x7f0b007f;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f0b0036;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f0b0034;
        public static final int common_google_signin_btn_text_dark_focused=0x7f0b0029;
        public static final int common_plus_signin_btn_text_light_focused=0x7f0b0035;
        public static final int common_plus_signin_btn_text_light_default=0x7f0b0033;
    }
    public static final class drawable {
        public static final int common_plus_signin_btn_icon_dark=0x7f0200ae;
        public static final int common_plus_signin_btn_icon_light_normal=0x7f0200b6;
        public static final int common_ic_googleplayservices=0x7f0200ad;
        public static final int common_plus_signin_btn_text_light_normal=0x7f0200c0;
        public static final int carnival_ic_action_mic_muted=0x7f020054;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f0200a7;
        public static final int common_plus_signin_btn_icon_dark_focused=0x7f0200b0;
        public static final int common_plus_signin_btn_text_dark_normal=0x7f0200bb;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f02009a;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f0200a2;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f02009d;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f0200be;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f0200bc;
        public static final int carnival_bg_gadient=0x7f02004c;
        public static final int common_plus_signin_btn_icon_light_pressed=0x7f0200b7;
        public static final int common_google_signin_btn_icon_light_focused=0x7f0200a0;
        public static final int common_plus_signin_btn_icon_light_focused=0x7f0200b5;
        public static final int carnival_shadow=0x7f020057;
        public static final int common_plus_signin_btn_icon_dark_normal=0x7f0200b1;
        public static final int carnival_bg_pinstripe_tile=0x7f02004f;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f02009c;
        public static final int common_full_open_on_phone=0x7f020098;
        public static final int common_google_signin_btn_icon_light_normal=0x7f0200a1;
        public static final int common_plus_signin_btn_icon_dark_pressed=0x7f0200b2;
        public static final int carnival_ic_action_call=0x7f020051;
        public static final int common_google_signin_btn_text_light_pressed=0x7f0200ac;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f02009b;
        public static final int common_plus_signin_btn_text_light_focused=0x7f0200bf;
        public static final int carnival_bg_pinstripe=0x7f02004e;
        public static final int carnival_ic_action_volume_on=0x7f020056;
        public static final int carnival_ic_action_dial_pad=0x7f020052;
        public static final int common_google_signin_btn_text_dark=0x7f0200a3;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f02009f;
        public static final int common_google_signin_btn_icon_dark=0x7f020099;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f0200c1;
        public static final int common_google_signin_btn_text_light_focused=0x7f0200aa;
        public static final int carnival_bg_notification=0x7f02004d;
        public static final int common_google_signin_btn_text_dark_focused=0x7f0200a5;
        public static final int carnival_ic_action_end_call=0x7f020053;
        public static final int carnival_ic_action_add_person=0x7f020050;
        public static final int carnival_ic_action_pause=0x7f020055;
        public static final int common_plus_signin_btn_icon_light_disabled	=0x7f0200b4;
        public static final int common_google_signin_btn_icon_light	=0x7f02009e;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f0200a4;
        public static final int common_google_signin_btn_text_dark_normal=0x7f0200a6;
        public static final int common_google_signin_btn_text_light=0x7f0200a8;
        public static final int common_google_signin_btn_text_light_disabled=0x7f0200a9;
        public static final int common_google_signin_btn_text_light_normal=0x7f0200ab;
        public static final int common_plus_signin_btn_icon_dark_disabled=0x7f0200af;
        public static final int common_plus_signin_btn_icon_light=0x7f0200b3;
        public static final int common_plus_signin_btn_text_dark=0x7f0200b8;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f0200b9;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f0200ba;
        public static final int common_plus_signin_btn_text_light=0x7f0200bd;
    }
    public static final class string {
        public static final int carnival_call_status_connected=0x7f06005f;
        public static final int common_signin_button_text_long=0x7f06002f;
        public static final int common_google_play_services_notification_ticker=0x7f06001f;
        public static final int common_open_on_phone=0x7f06002d;
        public static final int carnival_call_status_disconnected=0x7f060061;
        public static final int carnival_messages=0x7f06006d;
        public static final int common_signin_button_text=0x7f06002e;
        public static final int carnival_call_error=0x7f06005d;
        public static final int carnival_delete_message_question=0x7f060068;
        public static final int common_google_play_services_sign_in_failed_text=0x7f060022;
        public static final int common_google_play_services_enable_text=0x7f060015;
        public static final int carnival_cancel=0x7f060064;
        public static final int carnival_message_image=0x7f06006c;
        public static final int carnival_call_name_demo=0x7f06005e;
        public static final int common_google_play_services_wear_update_text=0x7f06002c;
        public static final int carnival_message=0x7f06006b;
        public static final int carnival_delete_message_failed=0x7f060067;
        public static final int carnival_call_subtitle=0x7f060063;
        public static final int common_google_play_services_restricted_profile_text=0x7f060020;
        public static final int carnival_call_status_incoming=0x7f060062;
        public static final int common_google_play_services_restricted_profile_title=0x7f060021;
        public static final int carnival_deleting_message=0x7f060069;
        public static final int auth_google_play_services_client_google_display_name=0x7f06005b;
        public static final int common_google_play_services_updating_title=0x7f06002b;
        public static final int carnival_call_status_connecting=0x7f060060;
        public static final int common_google_play_services_unknown_issue=0x7f060024;
        public static final int common_google_play_services_unsupported_title=0x7f060026;
        public static final int carnival_ok=0x7f06006e;
        public static final int carnival_decline_call=0x7f060065;
        public static final int common_google_play_services_install_text_tablet=0x7f060019;
        public static final int common_google_play_services_update_button=0x7f060027;
        public static final int carnival_error_carnival_not_started=0x7f06006a;
        public static final int common_google_play_services_api_unavailable_text=0x7f060013;
        public static final int auth_google_play_services_client_facebook_display_name=0x7f06005a;
        public static final int common_google_play_services_update_title=0x7f060029;
        public static final int common_google_play_services_unsupported_text=0x7f060025;
        public static final int carnival_accept_call=0x7f06005c;
        public static final int carnival_delete_message=0x7f060066;
        public static final int common_google_play_services_network_error_title=0x7f06001e;
        public static final int common_google_play_services_install_text_phone=0x7f060018;
        public static final int common_google_play_services_updating_text=0x7f06002a;
        public static final int common_google_play_services_enable_button=0x7f060014;
        public static final int common_google_play_services_enable_title=0x7f060016;
        public static final int common_google_play_services_invalid_account_text=0x7f06001b;
        public static final int common_google_play_services_network_error_text=0x7f06001d;
        public static final int common_google_play_services_update_text=0x7f060028;
        public static final int common_google_play_services_install_button=0x7f060017;
        public static final int common_google_play_services_install_title=0x7f06001a;
        public static final int common_google_play_services_sign_in_failed_title=0x7f060023;
        public static final int common_google_play_services_invalid_account_title=0x7f06001c;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0a0004;
    }
    public static final class style {
        public static final int Carnival=0x7f09007d;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a LoadingImageView.
         * <p>Includes the following attributes:</p>
         * <p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #LoadingImageView_circleCrop com.belmenia:circleCrop}</code></td><td></td></tr>
         * <tr><td><code>{@link #LoadingImageView_imageAspectRatio com.belmenia:imageAspectRatio}</code></td><td></td></tr>
         * <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust com.belmenia:imageAspectRatioAdjust}</code></td><td></td></tr>
         * </table>
         * @see #LoadingImageView_circleCrop
         * @see #LoadingImageView_imageAspectRatio
         * @see #LoadingImageView_imageAspectRatioAdjust
         */
        public static final int[] LoadingImageView={ 0x7f0100ae,0x7f0100af,0x7f0100b0,};
        /**
         * <p>This symbol is the offset where the {@link com.belmenia.R.attr#circleCrop}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         * @attr name com.belmenia:circleCrop
         */
        public static final int LoadingImageView_circleCrop=2;
        /**
         * <p>This symbol is the offset where the {@link com.belmenia.R.attr#imageAspectRatio}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         * @attr name com.belmenia:imageAspectRatio
         */
        public static final int LoadingImageView_imageAspectRatio=1;
        /**
         * <p>This symbol is the offset where the {@link com.belmenia.R.attr#imageAspectRatioAdjust}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         * @attr name com.belmenia:imageAspectRatioAdjust
         */
        public static final int LoadingImageView_imageAspectRatioAdjust=0;
        /**
          Attributes that can be used with a SignInButton.
 <p>Includes the following attributes:</p>
 <p>
 <table>
 <colgroup align="left" />
 <colgroup align="left" />
 <tr><th>Attribute</th><th>Description</th></tr>
 <tr><td><code>{@link #SignInButton_buttonSize com.belmenia:buttonSize}</code></td><td></td></tr>
 <tr><td><code>{@link #SignInButton_colorScheme com.belmenia:colorScheme}</code></td><td></td></tr>
 <tr><td><code>{@link #SignInButton_scopeUris com.belmenia:scopeUris}</code></td><td></td></tr>
 </table>
 @see #SignInButton_buttonSize
 @see #SignInButton_colorScheme
 @see #SignInButton_scopeUris
         */
        public static final int[] SignInButton={ 0x7f0100d7,0x7f0100d8,0x7f0100d9,};
        /**
          <p>This symbol is the offset where the {@link com.belmenia.R.attr#buttonSize}
          attribute's value can be found in the {@link #SignInButton} array.
@attr name com.belmenia:buttonSize
         */
        public static final int SignInButton_buttonSize=0;
        /**
          <p>This symbol is the offset where the {@link com.belmenia.R.attr#colorScheme}
          attribute's value can be found in the {@link #SignInButton} array.
@attr name com.belmenia:colorScheme
         */
        public static final int SignInButton_colorScheme=1;
        /**
          <p>This symbol is the offset where the {@link com.belmenia.R.attr#scopeUris}
          attribute's value can be found in the {@link #SignInButton} array.
@attr name com.belmenia:scopeUris
         */
        public static final int SignInButton_scopeUris=2;
    }
    public static final class id {
        public static final int call_header_container = 0x7f0c008a;
        public static final int gradientImageView = 0x7f0c0089;
        public static final int callerNameTextView = 0x7f0c008b;
        public static final int callSubtitleTextView = 0x7f0c008c;
        public static final int linearLayout = 0x7f0c008e;
        public static final int callAcceptButton = 0x7f0c008f;
        public static final int callDeclineButton = 0x7f0c0090;
        public static final int callStatusTextView = 0x7f0c008d;
        public static final int thumbnailImageView = 0x7f0c0093;
        public static final int titleTextView = 0x7f0c0092;
        public static final int bodyTextView = 0x7f0c0094;
        public static final int webView = 0x7f0c0091;
        public static final int interactionButton = 0x7f0c0095;
        public static final int videoView = 0x7f0c0087;
        public static final int adjust_height = 0x7f0c001e;
        public static final int adjust_width = 0x7f0c001f;
        public static final int auto = 0x7f0c002b;
        public static final int dark = 0x7f0c002c;
        public static final int icon_only = 0x7f0c0028;
        public static final int light = 0x7f0c002d;
        public static final int menu_item_share = 0x7f0c00d4;
        public static final int none = 0x7f0c000f;
        public static final int optionsContainer = 0x7f0c0088;
        public static final int standard = 0x7f0c0029;
        public static final int wide = 0x7f0c002a;

    }
    public static final class layout {
        public static final int carnival_activity_phone_call=0x7f03001a;
        public static final int carnival_activity_stream=0x7f03001b;
        public static final int carnival_view_message=0x7f03001c;
    }
    public static final class menu {
        public static final int message=0x7f0d0001;
    }
}

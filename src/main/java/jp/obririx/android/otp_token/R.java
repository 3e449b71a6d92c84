package jp.obririx.android.otp_token;

/**
 *  このファイルでは、アプリケーション内のリソースの全てに対して int 形式の ID を定義します。
 *  例えば、その定義を使うと findViewById() で View を取り出すことができます。
 */
public final class R {

	public static final class anim {

		public static final int fadein = 0x7f040000;
		public static final int fadeout = 0x7f040001;
	};
	public static final class drawable {

		public static final int a_bar_0 = 0x7f020000;
		public static final int a_bar_1 = 0x7f020001;
		public static final int a_button_v_0 = 0x7f020002;
		public static final int a_button_v_1 = 0x7f020003;
		public static final int a_button_v_2 = 0x7f020004;
		public static final int a_button_v_3 = 0x7f020005;
		public static final int a_konamilogo = 0x7f020006;
		public static final int a_num_0 = 0x7f020007;
		public static final int a_num_1 = 0x7f020008;
		public static final int a_num_2 = 0x7f020009;
		public static final int a_num_3 = 0x7f02000a;
		public static final int a_num_4 = 0x7f02000b;
		public static final int a_num_5 = 0x7f02000c;
		public static final int a_num_6 = 0x7f02000d;
		public static final int a_num_7 = 0x7f02000e;
		public static final int a_num_8 = 0x7f02000f;
		public static final int a_num_9 = 0x7f020010;
		public static final int a_pro = 0x7f020011;
		public static final int a_pro_old = 0x7f020012;
		public static final int a_title_otp = 0x7f020013;
		public static final int a_wallpaper = 0x7f020014;
		public static final int a_window = 0x7f020015;
		public static final int ic_launcher = 0x7f020016;
		public static final int otp_button = 0x7f020017;
		public static final int progressbar = 0x7f020018;
	};
	public static final class Dimen {
	};
	public static final class id {

		// Buttons
		public static final int btn_register =  0x7f080034;
		public static final int btn_buy      =  0x7f080036;
		public static final int btn_show_info = 0x7f080037;
		public static final int btn_show_help = 0x7f080038;
		public static final int btn_back_main = 0x7f080039;
		public static final int btn_back      = 0x7f080041;
		public static final int btn_forward   = 0x7f080042;
		public static final int btn_reload    = 0x7f080043;
		public static final int btn_generate_otp = 0x7f08001c;
		public static final int btn_konami_id_auth = 0x7f080012;
		public static final int btn_activate = 0x7f080008;
		public static final int btn_check_expiration_date = 0x7f080009;
		// textView
		public static final int textView2 =  0x7f080000;
		public static final int textView3 =  0x7f080006;
		public static final int txt_legalnotice = 0x7f080001;
		public static final int txt_tokusho  = 0x7f08000a;
		public static final int text_konami_id = 0x7f08000b;
		public static final int text_password = 0x7f08000d;
		public static final int text_otp = 0x7f08000f;
		public static final int text_otp_guide = 0x7f080010;
		public static final int txt_notice = 0x7f080015;
		public static final int txt_uri = 0x7f08003f;
		// linearLayout
		public static final int linearLayout1 = 0x7f080003;
		public static final int linearLayout2 = 0x7f08003a;
		public static final int linearLayout3 = 0x7f08003b;
		// edit
		public static final int edit_PIN	= 0x7f080004;
		public static final int edit_CHS	= 0x7f080005;
		public static final int edit_identifier = 0x7f080007;
		public static final int edit_otp = 0x7f080011;
		public static final int edit_password = 0x7f08000e;
		public static final int edit_konami_id = 0x7f08000c;
		
		public static final int FrameLayout1 = 0x7f080035;
		public static final int mainlayout = 0x7f080013;
		public static final int scrollView1 = 0x7f080002;
		public static final int layout_konami_logo = 0x7f08001e;
		public static final int img_konami_logo = 0x7f08001f;
		public static final int img_pro		= 0x7f08001d;
		public static final int layout_otp 	= 0x7f080019;
		public static final int layout_otp_buttons = 0x7f08001b;
		public static final int layout_otp_background = 0x7f080020;
		public static final int layout_otp_digits = 0x7f080021;
		public static final int layout_otp_output_1 = 0x7f080022;
		public static final int layout_otp_output_2 = 0x7f08002b;
		public static final int otp_digit_8 = 0x7f080023;
		public static final int otp_digit_7 = 0x7f080024;
		public static final int otp_digit_6 = 0x7f080025;
		public static final int otp_digit_5 = 0x7f080026;
		public static final int otp_digit_4 = 0x7f080027;
		public static final int otp_digit_3 = 0x7f080028;
		public static final int otp_digit_2 = 0x7f080029;
		public static final int otp_digit_1 = 0x7f08002a;
		public static final int otp_digit_8_2 = 0x7f08002c;
		public static final int otp_digit_7_2 = 0x7f08002d;
		public static final int otp_digit_6_2 = 0x7f08002e;
		public static final int otp_digit_5_2 = 0x7f08002f;
		public static final int otp_digit_4_2 = 0x7f080030;
		public static final int otp_digit_3_2 = 0x7f080031;
		public static final int otp_digit_2_2 = 0x7f080032;
		public static final int otp_digit_1_2 = 0x7f080033;
		
		public static final int otp_remaintime_bar = 0x7f08001a;
		
		//WebBrowser用ID
		public static final int webbrowser_layout = 0x7f08003c;
		public static final int web_header 	= 0x7f08003d;
		public static final int icon_secure = 0x7f08003e;
		public static final int webview_container = 0x7f080040;
		public static final int front 		= 0x7f080017;
		public static final int img_background = 0x7f080014;
		public static final int verticalScrollView1 = 0x7f080016;
		
		public static final int img_otp_title = 0x7f080018;
		
		//Main menu
		public static final int menu_copy_otp = 0x7f080044;
		public static final int menu_show_registered_info  = 0x7f080045;
		public static final int menu_settings  = 0x7f080046;
		public static final int menu_about  = 0x7f080047;
	};
	
	public static final class layout {

		public static final int main = 0x7f030005;
		public static final int register_layout = 0x7f030007;
		public static final int otp_digits 		= 0x7f030006;
		public static final int webbrowserlayout = 0x7f030009;
		public static final int settings = 0x7f030008;
		public static final int konami_id_auth_layout = 0x7f030004;
		public static final int konami_id_auth_dialog_layout = 0x7f030003;
		public static final int activation_layout = 0x7f030001;
		public static final int check_expiration_date_layout = 0x7f030002;
		public static final int about_dialog_layout = 0x7f030000;
	};
	
	public static final class menu {

		public static final int mainmenu = 0x7f070000;
	};
	
	public static final class style {
		public static final int AppBaseTheme = 0x7f060000;
		public static final int KonamiOTPDefault = 0x7f060001;
		public static final int AppTheme = 0x7f060002;
		public static final int Widget_OTPButtonStyle = 0x7f060004;
		public static final int Widget_MyProgressBarStyle = 0x7f060003;
	};
	public static final class string {
		// String Resource

		public static final int app_name         = 0x7f050011;
		public static final int hello            = 0x7f050026;

		public static final int registration     = 0x7f050038;
		public static final int serial_number    = 0x7f050040;
		public static final int konami_id        = 0x7f050029;
		public static final int password         = 0x7f050032;

		public static final int registerd        = 0x7f050035;
		public static final int unregisterd      = 0x7f050046;
		public static final int buy              = 0x7f050016;
		public static final int forward          = 0x7f050023;
		
		public static final int registration_title     = 0x7f05003c;
		public static final int registration_failed    = 0x7f05003b;
		public static final int registration_completed = 0x7f050039;
		
		public static final int one_time_password      = 0x7f05002e;
		
		public static final int failed_to_generate_otp = 0x7f050022;
		
		public static final int registering_device = 0x7f050037;
		public static final int otp_notice = 0x7f050031;
		
		
		public static final int settings = 0x7f050041;
		public static final int about = 0x7f05000a;
		
		public static final int cancel = 0x7f050017;
		
		public static final int app_ver = 0x7f050012;
		public static final int information = 0x7f050028;
		public static final int prefs_title		   = 0x7f050033;
		
		public static final int reload = 0x7f05003d;
		public static final int back = 0x7f050014;
		public static final int legalnotice = 0x7f05002b;
		public static final int show_info = 0x7f050043;
		public static final int show_help = 0x7f050042;
		public static final int register_device = 0x7f050034;
		public static final int registered_information = 0x7f050036;
		public static final int copy_to_clipboard = 0x7f05001a;
		public static final int show_info_condensed = 0x7f050044;
		public static final int generate_otp = 0x7f050025;
		public static final int back_main = 0x7f050015;
		public static final int none = 0x7f05002c;
		public static final int open_mykonami = 0x7f050030;
		
		public static final int registration_completed_fullmsg= 0x7f05003a;
		public static final int konami_id_authentication = 0x7f05002a;
		public static final int authenticate = 0x7f050013;
		public static final int tos_updated = 0x7f050045;
		public static final int require_birthday_update = 0x7f05003f;
		
		public static final int dlg_title_extend_expiration_date = 0x7f05001b;
		public static final int now_activating = 0x7f05002d;
		public static final int activation_succeeded = 0x7f050010;
		public static final int activation_failed = 0x7f05000e;
		public static final int expiration_date_is_updated = 0x7f050021;
		public static final int general_error = 0x7f050024;
		public static final int expiration_date = 0x7f050020;
		public static final int activation_password = 0x7f05000f;
		public static final int activate = 0x7f05000b;
		public static final int activation = 0x7f05000c;
		public static final int activation_code = 0x7f05000d;
		public static final int hint_of_activation_password = 0x7f050027;
		public static final int check_expiration_date = 0x7f050018;
		public static final int errmsg_otp_expired = 0x7f05001e;
		public static final int errmsg_otp_expired_soon = 0x7f05001f;
		public static final int checking_expiration_date = 0x7f050019;
		public static final int errmsg_dont_need_to_extend = 0x7f05001c;
		public static final int renewing_expiration_date = 0x7f05003e;
		public static final int OTP00000 = 0x7f050000;
		public static final int OTP80000 = 0x7f050006;
		public static final int OTP99999 = 0x7f050009;
		public static final int OTP40100 = 0x7f050004;
		public static final int OTP40101 = 0x7f050005;
		public static final int OTP80100 = 0x7f050007;
		public static final int OTP80200 = 0x7f050008;
		public static final int OTP30110 = 0x7f050003;
		public static final int OTP30020 = 0x7f050001;
		public static final int OTP30021 = 0x7f050002;
		public static final int errmsg_no_activating = 0x7f05001d;
		public static final int online_activation_title = 0x7f05002f;
	}
};

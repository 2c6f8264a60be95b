package cm.drivo.pro;

public final class R {
	private R() {}

	public static final class bool {
		public static int drivo_car_requests = 2131034114;

		private bool() {}
	}

	public static final class color {
		public static int drivo_splash_background = 2131099710;
		public static int ic_launcher_background = 2131099717;

		private color() {}
	}

	public static final class drawable {
		public static int ic_car_arrive = 2131230839;
		public static int ic_car_roundabout = 2131230840;
		public static int ic_car_sharp_left = 2131230841;
		public static int ic_car_sharp_right = 2131230842;
		public static int ic_car_slight_left = 2131230843;
		public static int ic_car_slight_right = 2131230844;
		public static int ic_car_straight = 2131230845;
		public static int ic_car_turn_left = 2131230846;
		public static int ic_car_turn_right = 2131230847;
		public static int ic_car_uturn = 2131230848;
		public static int ic_launcher_background = 2131230849;
		public static int ic_launcher_foreground = 2131230850;
		public static int ic_live_car = 2131230851;
		public static int ic_live_flag = 2131230852;
		public static int ic_live_pickup = 2131230853;
		public static int ic_stat_drivo = 2131230854;
		public static int splash = 2131230869;
		public static int splash_icon = 2131230870;

		private drawable() {}
	}

	public static final class layout {
		public static int activity_main = 2131492892;

		private layout() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher_round = 2131558402;

		private mipmap() {}
	}

	public static final class raw {
		public static int drivo_accepted = 2131623936;
		public static int drivo_arrived = 2131623937;
		public static int drivo_arrived_2 = 2131623938;
		public static int drivo_arrived_3 = 2131623939;
		public static int drivo_bonus = 2131623940;
		public static int drivo_call = 2131623941;
		public static int drivo_call_2 = 2131623942;
		public static int drivo_call_3 = 2131623943;
		public static int drivo_cancel = 2131623944;
		public static int drivo_credit = 2131623945;
		public static int drivo_debit = 2131623946;
		public static int drivo_done = 2131623947;
		public static int drivo_message = 2131623948;
		public static int drivo_message_2 = 2131623949;
		public static int drivo_message_3 = 2131623950;
		public static int drivo_offer = 2131623951;
		public static int drivo_onboard = 2131623952;
		public static int drivo_raise = 2131623953;
		public static int drivo_request = 2131623954;
		public static int drivo_request_2 = 2131623955;
		public static int drivo_request_3 = 2131623956;
		public static int drivo_safety = 2131623957;
		public static int drivo_suggest = 2131623958;
		public static int keep = 2131623960;

		private raw() {}
	}

	public static final class string {
		public static int app_name = 2131689500;
		public static int custom_url_scheme = 2131689527;
		public static int gcm_defaultSenderId = 2131689537;
		public static int google_api_key = 2131689541;
		public static int google_app_id = 2131689542;
		public static int google_crash_reporting_api_key = 2131689543;
		public static int google_storage_bucket = 2131689544;
		public static int package_name = 2131689546;
		public static int project_id = 2131689547;
		public static int title_activity_main = 2131689550;

		private string() {}
	}

	public static final class style {
		public static int AppTheme = 2131755013;
		public static int AppTheme_NoActionBar = 2131755014;
		public static int AppTheme_NoActionBarLaunch = 2131755015;

		private style() {}
	}

	public static final class xml {
		public static int backup_rules = 2131886081;
		public static int config = 2131886082;
		public static int data_extraction_rules = 2131886083;
		public static int file_paths = 2131886084;
		public static int network_security_config = 2131886085;

		private xml() {}
	}
}

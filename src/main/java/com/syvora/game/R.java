package com.syvora.game;

public final class R {

	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static int splash_icon = 2131099671;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int icon = 2131361792;
		public static int icon_background = 2131361793;
		public static int icon_foreground = 2131361794;
	}

	public static final class raw {
		private raw() {
		}

		public static int origin_voice_ca = 2131427328;
	}

	public static final class string {
		private string() {
		}

		public static int godot_project_name_string = 2131492879;
	}

	public static final class style {
		private style() {
		}

		public static int GodotAppMainTheme = 2131558408;
		public static int GodotAppSplashTheme = 2131558409;
	}

	public static final class xml {
		private xml() {
		}

		public static int godot_provider_paths = 2131689472;
		public static int origin_update_paths = 2131689473;
		public static int origin_voice_network_security = 2131689474;
	}

}

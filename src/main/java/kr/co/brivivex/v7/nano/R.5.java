package kr.co.brivivex.v7.nano;

public final class R {
	
	/** style **/
	public static final class style {
        public static final int Theme_Dialog = 2131165207;
        public static final int Theme_Dialog_UncloseableByTapoutside = 2131165208;
        public static final int Dialog = 2131165186;
        
        public static final int DialogText = 2131165184;
        public static final int DialogText_Title = 2131165185;	
        public static final int F16 = 2131165187;
        public static final int F18 = 2131165188;
        public static final int F18B = 2131165189;		
        public static final int F20 = 2131165190;
        public static final int F22 = 2131165191;
        public static final int F22B = 2131165192;
        public static final int F24 = 2131165193;
        public static final int F26 = 2131165194;
        public static final int F26B = 2131165195;
        public static final int F27 = 2131165196;
        public static final int F27B = 2131165197;
        public static final int F32 = 2131165198;
        public static final int Micro = 2131165199;
        public static final int MicroB = 2131165200;		
        public static final int Small = 2131165201;
        public static final int SmallB = 2131165202;
        public static final int Medium = 2131165203;
        public static final int MediumB = 2131165204;
        public static final int Large = 2131165205;
        public static final int LargeB = 2131165206;
        
        public static final int Widget_SeekBar = 2131165209;
        
        public static final int RecordTimeStyle = 2131165210;
        public static final int LoadingChannelName = 2131165211;
        public static final int LoadingProgramName = 2131165212;
        public static final int EpgItemSplitter = 2131165213;
        public static final int EpgItemTime = 2131165214;
        public static final int EpgItemProgramName = 2131165215;
        public static final int EpgItemSynopsis = 2131165216;        

        public static final int EditTextAppTheme = 2131165217;
        public static final int CheckBoxAppTheme = 2131165218;
        public static final int AppThemeDvbtEuWifi = 2131165219;
        public static final int ActionBarOverlay = 2131165220;
        
        public static final int MyDropDownListView = 2131165221;
	}
	
	
	/** xml **/
	public static final class xml{
		public static final int device_filter=2131034112;
	}
	
	
	/** string **/
	public static final class string {
		
        public static final int uid_message_not_supported_device_ko=2131428805;
		public static final int uid_message_not_supported_device_en=2131428806;
		public static final int uid_message_not_supported_device_de=2131428807;
		public static final int uid_message_not_supported_device_it=2131428808;
		public static final int uid_message_not_supported_device_fr=2131428809;
		public static final int uid_message_not_supported_device_pt=2131428810;
		public static final int uid_message_not_supported_device_es=2131428811;
		public static final int uid_message_not_supported_device_zh_TW=2131428812;
		
		public static final int united_string_filename = 2131427336;
		
		public static final int uid_message_record_over_10sec_ja=2131427830;
		public static final int uid_message_record_over_10sec_ko=2131427829;
		public static final int uid_message_record_over_10sec_en=2131427831;
		public static final int uid_message_record_over_10sec_de=2131427832;
		public static final int uid_message_record_over_10sec_it=2131427833;
		public static final int uid_message_record_over_10sec_fr=2131427834;
		public static final int uid_message_record_over_10sec_pl=2131427835;
		public static final int uid_message_record_over_10sec_pt=2131427836;
		public static final int uid_message_record_over_10sec_es=2131427837;
		public static final int uid_message_record_over_10sec_zh_TW=2131427838;
		
		public static final int uid_message_stop_record_ja=2131427810;
		public static final int uid_message_stop_record_ko=2131427809;		
		public static final int uid_message_stop_record_en=2131427811;
		public static final int uid_message_stop_record_de=2131427812;
		public static final int uid_message_stop_record_it=2131427813;
		public static final int uid_message_stop_record_fr=2131427814;
		public static final int uid_message_stop_record_pl=2131427815;
		public static final int uid_message_stop_record_pt=2131427816;
		public static final int uid_message_stop_record_es=2131427817;
		public static final int uid_message_stop_record_zh_TW=2131427818;
		
		public static final int uid_message_query_exit_app_ja=2131427790;
		public static final int uid_message_query_exit_app_ko=2131427789;
		public static final int uid_message_query_exit_app_en=2131427791;
		public static final int uid_message_query_exit_app_de=2131427792;
		public static final int uid_message_query_exit_app_it=2131427793;
		public static final int uid_message_query_exit_app_fr=2131427794;
		public static final int uid_message_query_exit_app_pl=2131427795;
		public static final int uid_message_query_exit_app_pt=2131427796;
		public static final int uid_message_query_exit_app_es=2131427797;
		public static final int uid_message_query_exit_app_zh_TW=2131427798;
		
		public static final int uid_message_wait_a_moment_ja=2131428016;
		public static final int uid_message_wait_a_moment_ko=2131428015;
		public static final int uid_message_wait_a_moment_en=2131428017;
		public static final int uid_message_wait_a_moment_de=2131428018;
		public static final int uid_message_wait_a_moment_it=2131428019;
		public static final int uid_message_wait_a_moment_fr=2131428020;
		public static final int uid_message_wait_a_moment_pl=2131428021;
		public static final int uid_message_wait_a_moment_pt=2131428022;
		public static final int uid_message_wait_a_moment_es=2131428023;
		public static final int uid_message_wait_a_moment_zh_TW=2131428024;
		
		public static final int uid_message_take_minutes_ja=2131427457;
		public static final int uid_message_take_minutes_ko=2131427456;
		public static final int uid_message_take_minutes_en=2131427458;
		public static final int uid_message_take_minutes_de=2131427459;
		public static final int uid_message_take_minutes_it=2131427460;
		public static final int uid_message_take_minutes_fr=2131427461;
		public static final int uid_message_take_minutes_pl=2131427462;
		public static final int uid_message_take_minutes_pt=2131427463;
		public static final int uid_message_take_minutes_es=2131427464;
		public static final int uid_message_take_minutes_zh_TW=2131427465;
		
		public static final int uid_message_stopscan_ja=2131427477;
		public static final int uid_message_stopscan_ko=2131427476;
		public static final int uid_message_stopscan_en=2131427478;
		public static final int uid_message_stopscan_de=2131427479;
		public static final int uid_message_stopscan_it=2131427480;
		public static final int uid_message_stopscan_fr=2131427481;
		public static final int uid_message_stopscan_pl=2131427482;
		public static final int uid_message_stopscan_pt=2131427483;
		public static final int uid_message_stopscan_es=2131427484;
		public static final int uid_message_stopscan_zh_TW=2131427485;
		
		public static final int uid_message_scanning_channels_ja=2131427467;
		public static final int uid_message_scanning_channels_ko=2131427466;
		public static final int uid_message_scanning_channels_en=2131427468;
		public static final int uid_message_scanning_channels_de=2131427469;
		public static final int uid_message_scanning_channels_it=2131427470;
		public static final int uid_message_scanning_channels_fr=2131427471;
		public static final int uid_message_scanning_channels_pl=2131427472;
		public static final int uid_message_scanning_channels_pt=2131427473;
		public static final int uid_message_scanning_channels_es=2131427474;
		public static final int uid_message_scanning_channels_zh_TW=2131427475;
		
		public static final int uid_message_record_stopped_signal_ja=2131427869;
		public static final int uid_message_record_stopped_signal_ko=2131427868;
		public static final int uid_message_record_stopped_signal_en=2131427870;
		public static final int uid_message_record_stopped_signal_de=2131427871;
		public static final int uid_message_record_stopped_signal_it=2131427872;
		public static final int uid_message_record_stopped_signal_fr=2131427873;
		public static final int uid_message_record_stopped_signal_pl=2131427874;
		public static final int uid_message_record_stopped_signal_pt=2131427875;
		public static final int uid_message_record_stopped_signal_es=2131427876;
		public static final int uid_message_record_stopped_signal_zh_TW=2131427877;
		
		public static final int uid_message_record_stopped_signal_disp_dur_ja=2131427850;
		public static final int uid_message_record_stopped_signal_disp_dur_ko=2131427849;
		public static final int uid_message_record_stopped_signal_disp_dur_en=2131427851;
		public static final int uid_message_record_stopped_signal_disp_dur_de=2131427852;
		public static final int uid_message_record_stopped_signal_disp_dur_it=2131427853;
		public static final int uid_message_record_stopped_signal_disp_dur_fr=2131427854;
		public static final int uid_message_record_stopped_signal_disp_dur_pl=2131427855;
		public static final int uid_message_record_stopped_signal_disp_dur_pt=2131427856;
		public static final int uid_message_record_stopped_signal_disp_dur_es=2131427857;
		public static final int uid_message_record_stopped_signal_disp_dur_zh_TW=2131427858;
		
		public static final int uid_message_record_stopped_signal_disp_dur_2_ko=2131427859;
		public static final int uid_message_record_stopped_signal_disp_dur_2_en=2131427860;
		public static final int uid_message_record_stopped_signal_disp_dur_2_de=2131427861;
		public static final int uid_message_record_stopped_signal_disp_dur_2_it=2131427862;
		public static final int uid_message_record_stopped_signal_disp_dur_2_fr=2131427863;
		public static final int uid_message_record_stopped_signal_disp_dur_2_pl=2131427864;
		public static final int uid_message_record_stopped_signal_disp_dur_2_pt=2131427865;
		public static final int uid_message_record_stopped_signal_disp_dur_2_es=2131427866;
		public static final int uid_message_record_stopped_signal_disp_dur_2_zh_TW=2131427867;
		
		public static final int uid_message_record_stopped_signal_2_ko=2131427878;
		public static final int uid_message_record_stopped_signal_2_en=2131427879;
		public static final int uid_message_record_stopped_signal_2_de=2131427880;
		public static final int uid_message_record_stopped_signal_2_it=2131427881;
		public static final int uid_message_record_stopped_signal_2_fr=2131427882;
		public static final int uid_message_record_stopped_signal_2_pl=2131427883;
		public static final int uid_message_record_stopped_signal_2_pt=2131427884;
		public static final int uid_message_record_stopped_signal_2_es=2131427885;
		public static final int uid_message_record_stopped_signal_2_zh_TW=2131427886;
		
		public static final int uid_message_record_stopped_storage_ja=2131427917;
		public static final int uid_message_record_stopped_storage_ko=2131427916;
		public static final int uid_message_record_stopped_storage_en=2131427918;
		public static final int uid_message_record_stopped_storage_de=2131427919;
		public static final int uid_message_record_stopped_storage_it=2131427920;
		public static final int uid_message_record_stopped_storage_fr=2131427921;
		public static final int uid_message_record_stopped_storage_pl=2131427922;
		public static final int uid_message_record_stopped_storage_pt=2131427923;
		public static final int uid_message_record_stopped_storage_es=2131427924;
		public static final int uid_message_record_stopped_storage_zh_TW=2131427925;
		
		public static final int uid_message_record_failed_signal_min_dur_ja=2131427888;
		public static final int uid_message_record_failed_signal_min_dur_ko=2131427887;
		public static final int uid_message_record_failed_signal_min_dur_en=2131427889;
		public static final int uid_message_record_failed_signal_min_dur_de=2131427890;
		public static final int uid_message_record_failed_signal_min_dur_it=2131427891;
		public static final int uid_message_record_failed_signal_min_dur_fr=2131427892;
		public static final int uid_message_record_failed_signal_min_dur_pl=2131427893;
		public static final int uid_message_record_failed_signal_min_dur_pt=2131427894;
		public static final int uid_message_record_failed_signal_min_dur_es=2131427895;
		public static final int uid_message_record_failed_signal_min_dur_zh_TW=2131427896;
		
		public static final int uid_message_record_failed_signal_min_dur_2_ko=2131427897;
		public static final int uid_message_record_failed_signal_min_dur_2_en=2131427898;
		public static final int uid_message_record_failed_signal_min_dur_2_de=2131427899;
		public static final int uid_message_record_failed_signal_min_dur_2_it=2131427900;
		public static final int uid_message_record_failed_signal_min_dur_2_fr=2131427901;
		public static final int uid_message_record_failed_signal_min_dur_2_pl=2131427902;
		public static final int uid_message_record_failed_signal_min_dur_2_pt=2131427903;
		public static final int uid_message_record_failed_signal_min_dur_2_es=2131427904;
		public static final int uid_message_record_failed_signal_min_dur_2_zh_TW=2131427905;
		
		public static final int uid_message_record_failed_storage_ja=2131427937;
		public static final int uid_message_record_failed_storage_ko=2131427936;
		public static final int uid_message_record_failed_storage_en=2131427938;
		public static final int uid_message_record_failed_storage_de=2131427939;
		public static final int uid_message_record_failed_storage_it=2131427940;
		public static final int uid_message_record_failed_storage_fr=2131427941;
		public static final int uid_message_record_failed_storage_pl=2131427942;
		public static final int uid_message_record_failed_storage_pt=2131427943;
		public static final int uid_message_record_failed_storage_es=2131427944;
		public static final int uid_message_record_failed_storage_zh_TW=2131427945;
		
		public static final int uid_message_record_failed_storage_min_dur_ja=2131427927;
		public static final int uid_message_record_failed_storage_min_dur_ko=2131427926;
		public static final int uid_message_record_failed_storage_min_dur_en=2131427928;
		public static final int uid_message_record_failed_storage_min_dur_de=2131427929;
		public static final int uid_message_record_failed_storage_min_dur_it=2131427930;
		public static final int uid_message_record_failed_storage_min_dur_fr=2131427931;
		public static final int uid_message_record_failed_storage_min_dur_pl=2131427932;
		public static final int uid_message_record_failed_storage_min_dur_pt=2131427933;
		public static final int uid_message_record_failed_storage_min_dur_es=2131427934;
		public static final int uid_message_record_failed_storage_min_dur_zh_TW=2131427935;
		
		public static final int uid_message_record_stopped_filesize_ko=2131427946;
		public static final int uid_message_record_stopped_filesize_en=2131427947;
		public static final int uid_message_record_stopped_filesize_de=2131427948;
		public static final int uid_message_record_stopped_filesize_it=2131427949;
		public static final int uid_message_record_stopped_filesize_fr=2131427950;
		public static final int uid_message_record_stopped_filesize_pl=2131427951;
		public static final int uid_message_record_stopped_filesize_pt=2131427952;
		public static final int uid_message_record_stopped_filesize_es=2131427953;
		public static final int uid_message_record_stopped_filesize_zh_TW=2131427954;
		
		public static final int uid_message_turnon_wifi_ko=2131427965;
		public static final int uid_message_turnon_wifi_en=2131427967;
		public static final int uid_message_turnon_wifi_de=2131427968;
		public static final int uid_message_turnon_wifi_it=2131427969;
		public static final int uid_message_turnon_wifi_fr=2131427970;
		public static final int uid_message_turnon_wifi_pl=2131427971;
		public static final int uid_message_turnon_wifi_pt=2131427972;
		public static final int uid_message_turnon_wifi_es=2131427973;
		public static final int uid_message_turnon_wifi_zh_TW=2131427974;
		public static final int uid_message_turnon_wifi_ja=2131427966;
		
		public static final int uid_message_wifi_acc_connection_failed_ko=2131428044;
		public static final int uid_message_wifi_acc_connection_failed_en=2131428046;
		public static final int uid_message_wifi_acc_connection_failed_de=2131428047;
		public static final int uid_message_wifi_acc_connection_failed_it=2131428048;
		public static final int uid_message_wifi_acc_connection_failed_fr=2131428049;
		public static final int uid_message_wifi_acc_connection_failed_pl=2131428050;
		public static final int uid_message_wifi_acc_connection_failed_pt=2131428051;
		public static final int uid_message_wifi_acc_connection_failed_es=2131428052;
		public static final int uid_message_wifi_acc_connection_failed_zh_TW=2131428053;
		public static final int uid_message_wifi_acc_connection_failed_ja=2131428045;
		
		public static final int uid_message_restart_app_ja=2131427694;
		public static final int uid_message_restart_app_ko=2131427693;
		public static final int uid_message_restart_app_en=2131427695;
		public static final int uid_message_restart_app_de=2131427696;
		public static final int uid_message_restart_app_it=2131427697;
		public static final int uid_message_restart_app_fr=2131427698;
		public static final int uid_message_restart_app_pl=2131427699;
		public static final int uid_message_restart_app_pt=2131427700;
		public static final int uid_message_restart_app_es=2131427701;
		public static final int uid_message_restart_app_zh_TW=2131427702;
		
		public static final int uid_message_restart_app_reboot_acc_ko=2131427703;
		public static final int uid_message_restart_app_reboot_acc_en=2131427705;
		public static final int uid_message_restart_app_reboot_acc_de=2131427706;
		public static final int uid_message_restart_app_reboot_acc_it=2131427707;
		public static final int uid_message_restart_app_reboot_acc_fr=2131427708;
		public static final int uid_message_restart_app_reboot_acc_pl=2131427709;
		public static final int uid_message_restart_app_reboot_acc_pt=2131427710;
		public static final int uid_message_restart_app_reboot_acc_es=2131427711;
		public static final int uid_message_restart_app_reboot_acc_zh_TW=2131427712;
		public static final int uid_message_restart_app_reboot_acc_ja=2131427704;
		
		public static final int uid_message_turnon_acc_again_ko=2131427760;
		public static final int uid_message_turnon_acc_again_en=2131427761;
		public static final int uid_message_turnon_acc_again_de=2131427762;
		public static final int uid_message_turnon_acc_again_it=2131427763;
		public static final int uid_message_turnon_acc_again_fr=2131427764;
		public static final int uid_message_turnon_acc_again_pl=2131427765;
		public static final int uid_message_turnon_acc_again_pt=2131427766;
		public static final int uid_message_turnon_acc_again_es=2131427767;
		public static final int uid_message_turnon_acc_again_zh_TW=2131427768;
		

		public static final int uid_message_select_quality_ko=2131428581;
		public static final int uid_message_select_quality_en=2131428582;
		public static final int uid_message_select_quality_de=2131428583;
		public static final int uid_message_select_quality_it=2131428584;
		public static final int uid_message_select_quality_fr=2131428585;
		public static final int uid_message_select_quality_pl=2131428586;
		public static final int uid_message_select_quality_zh_TW=2131428587;
		
		public static final int uid_message_set_password_ko=2131428524;
		public static final int uid_message_set_password_en=2131428525;
		public static final int uid_message_set_password_pl=2131428526;
		
		public static final int uid_message_tivizen_connection_failed_ko=2131429226;
		public static final int uid_message_tivizen_connection_failed_en=2131429227;
		public static final int uid_message_tivizen_connection_failed_de=2131429228;
		public static final int uid_message_tivizen_connection_failed_it=2131429229;
		public static final int uid_message_tivizen_connection_failed_fr=2131429230;
		public static final int uid_message_tivizen_connection_failed_es=2131429231;
		
		public static final int uid_message_system_lang_changed_ko=2131429204;
		public static final int uid_message_system_lang_changed_en=2131429205;
		public static final int uid_message_system_lang_changed_de=2131429206;
		public static final int uid_message_system_lang_changed_it=2131429207;
		public static final int uid_message_system_lang_changed_fr=2131429208;
		public static final int uid_message_system_lang_changed_pt=2131429209;
		public static final int uid_message_system_lang_changed_es=2131429210;
		public static final int uid_message_system_lang_changed_zh_TW=2131429211;
		public static final int uid_message_system_lang_changed_2_ko=2131429212;
		public static final int uid_message_system_lang_changed_2_en=2131429213;
		public static final int uid_message_system_lang_changed_2_de=2131429214;
		public static final int uid_message_system_lang_changed_2_it=2131429215;
		public static final int uid_message_system_lang_changed_2_fr=2131429216;
		public static final int uid_message_system_lang_changed_2_pt=2131429217;
		public static final int uid_message_system_lang_changed_2_es=2131429218;
		public static final int uid_message_system_lang_changed_2_zh_TW=2131429219;
		
		public static final int uid_message_psi_updated_en=2131429108;
		public static final int uid_message_psi_updated_pl=2131429109;
		public static final int uid_message_psi_updated_zh_TW=2131429110;
		
		public static final int uid_message_platform_changing_ko=2131429143;
		public static final int uid_message_platform_changing_en=2131429144;
		public static final int uid_message_platform_changing_pl=2131429145;
		public static final int uid_message_platform_changing_zh_TW=2131429146;
		
		public static final int v7_msg_ap_sending_chmode = 2131429449;
		public static final int v7_msg_ap_almost_done = 2131429450;
		public static final int v7_msg_ap_not_available = 2131429451;
		public static final int v7_no_wifi_device_detected = 2131429454;
		public static final int v7_connection_failed = 2131429455;
		
		public static final int uid_message_not_enough_android_batt_ko=2131427673;
		public static final int uid_message_not_enough_android_batt_pl=2131427679;
		public static final int uid_message_not_enough_android_batt_pt=2131427680;
		public static final int uid_message_not_enough_android_batt_zh_TW=2131427682;
	}
	
	
	/** styleable **/
	public static final class styleable {
        public static final int[] BNLinearLayout = new int[] { 
        	2130771968
        };
        
        public static final int BNLinearLayout_checkable = 0;
    }
	
	
}

package com.calrolix.lnlib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int background_menu = 2131230805;
        public static final int background_splash_new = 2131230807;
        public static final int concert_1 = 2131230891;
        public static final int concert_2 = 2131230892;
        public static final int concert_3 = 2131230893;
        public static final int concert_4 = 2131230894;
        public static final int ic_leaderboard = 2131230913;
        public static final int ic_notification = 2131230916;
        public static final int ic_prize = 2131230918;
        public static final int ic_speaker_off = 2131230922;
        public static final int ic_speaker_on = 2131230923;
        public static final int ic_ticket = 2131230924;
        public static final int ic_winners = 2131230930;
        public static final int intro_image_0 = 2131230932;
        public static final int intro_image_1 = 2131230933;
        public static final int intro_image_10 = 2131230934;
        public static final int intro_image_11 = 2131230935;
        public static final int intro_image_12 = 2131230936;
        public static final int intro_image_13 = 2131230937;
        public static final int intro_image_14 = 2131230938;
        public static final int intro_image_15 = 2131230939;
        public static final int intro_image_16 = 2131230940;
        public static final int intro_image_17 = 2131230941;
        public static final int intro_image_18 = 2131230942;
        public static final int intro_image_19 = 2131230943;
        public static final int intro_image_2 = 2131230944;
        public static final int intro_image_20 = 2131230945;
        public static final int intro_image_21 = 2131230946;
        public static final int intro_image_22 = 2131230947;
        public static final int intro_image_23 = 2131230948;
        public static final int intro_image_24 = 2131230949;
        public static final int intro_image_25 = 2131230950;
        public static final int intro_image_26 = 2131230951;
        public static final int intro_image_27 = 2131230952;
        public static final int intro_image_28 = 2131230953;
        public static final int intro_image_29 = 2131230954;
        public static final int intro_image_3 = 2131230955;
        public static final int intro_image_30 = 2131230956;
        public static final int intro_image_31 = 2131230957;
        public static final int intro_image_32 = 2131230958;
        public static final int intro_image_33 = 2131230959;
        public static final int intro_image_34 = 2131230960;
        public static final int intro_image_35 = 2131230961;
        public static final int intro_image_36 = 2131230962;
        public static final int intro_image_37 = 2131230963;
        public static final int intro_image_38 = 2131230964;
        public static final int intro_image_39 = 2131230965;
        public static final int intro_image_4 = 2131230966;
        public static final int intro_image_40 = 2131230967;
        public static final int intro_image_41 = 2131230968;
        public static final int intro_image_42 = 2131230969;
        public static final int intro_image_43 = 2131230970;
        public static final int intro_image_44 = 2131230971;
        public static final int intro_image_45 = 2131230972;
        public static final int intro_image_46 = 2131230973;
        public static final int intro_image_47 = 2131230974;
        public static final int intro_image_48 = 2131230975;
        public static final int intro_image_49 = 2131230976;
        public static final int intro_image_5 = 2131230977;
        public static final int intro_image_50 = 2131230978;
        public static final int intro_image_51 = 2131230979;
        public static final int intro_image_52 = 2131230980;
        public static final int intro_image_53 = 2131230981;
        public static final int intro_image_54 = 2131230982;
        public static final int intro_image_55 = 2131230983;
        public static final int intro_image_56 = 2131230984;
        public static final int intro_image_57 = 2131230985;
        public static final int intro_image_58 = 2131230986;
        public static final int intro_image_59 = 2131230987;
        public static final int intro_image_6 = 2131230988;
        public static final int intro_image_60 = 2131230989;
        public static final int intro_image_61 = 2131230990;
        public static final int intro_image_62 = 2131230991;
        public static final int intro_image_63 = 2131230992;
        public static final int intro_image_7 = 2131230993;
        public static final int intro_image_8 = 2131230994;
        public static final int intro_image_9 = 2131230995;
        public static final int onboarding_0 = 2131231022;
        public static final int onboarding_1 = 2131231023;
        public static final int onboarding_10 = 2131231024;
        public static final int onboarding_11 = 2131231025;
        public static final int onboarding_12 = 2131231026;
        public static final int onboarding_13 = 2131231027;
        public static final int onboarding_14 = 2131231028;
        public static final int onboarding_15 = 2131231029;
        public static final int onboarding_16 = 2131231030;
        public static final int onboarding_17 = 2131231031;
        public static final int onboarding_18 = 2131231032;
        public static final int onboarding_19 = 2131231033;
        public static final int onboarding_2 = 2131231034;
        public static final int onboarding_3 = 2131231035;
        public static final int onboarding_4 = 2131231036;
        public static final int onboarding_5 = 2131231037;
        public static final int onboarding_6 = 2131231038;
        public static final int onboarding_7 = 2131231039;
        public static final int onboarding_8 = 2131231040;
        public static final int onboarding_9 = 2131231041;
        public static final int splash_logo = 2131231090;
        public static final int team_up_1 = 2131231091;
        public static final int team_up_2 = 2131231092;
        public static final int team_up_3 = 2131231093;
        public static final int tutorial_1 = 2131231097;
        public static final int tutorial_2 = 2131231098;
        public static final int tutorial_3 = 2131231099;
        public static final int tutorial_4 = 2131231100;
        public static final int tutorial_5 = 2131231101;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131755040;
    }
}

package oms.wmessage;


public final class R {
    public static final class attr {
        public static final int backgroundColor2=0x7f010000;
        public static final int keywords2=0x7f010002;
        public static final int refreshInterval2=0x7f010003;
        public static final int textColor2=0x7f010001;
        public static final int textFontSize2=0x7f010004;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon_100=0x7f020001;
        public static final int pic1=0x7f020002;
        public static final int pic2=0x7f020003;
    }
    public static final class id {
        public static final int BtReturn=0x7f060005;
        public static final int Button01=0x7f06000c;
        public static final int Button02=0x7f060004;
        public static final int Button03=0x7f060003;
        public static final int Button04=0x7f060002;
        public static final int Button05=0x7f06000d;
        public static final int Button06=0x7f06000e;
        public static final int EditText01=0x7f060007;
        public static final int LinearLayout11=0x7f060000;
        public static final int MyListView=0x7f06000b;
        public static final int RelativeLayout01=0x7f060009;
        public static final int TextTitle=0x7f06000a;
        public static final int TextView01=0x7f060006;
        public static final int TextView02=0x7f060008;
        public static final int caseeAdView=0x7f060001;
    }
    public static final class layout {
        public static final int detail=0x7f030000;
        public static final int list=0x7f030001;
        public static final int main=0x7f030002;
        public static final int second=0x7f030003;
    }
    public static final class raw {
        public static final int message=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class styleable {
        public static final int[] com_evranex_adsdk_CaseeAdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 
            0x7f010004
        };
        public static final int com_evranex_adsdk_CaseeAdView_backgroundColor2=0;
        public static final int com_evranex_adsdk_CaseeAdView_keywords2=2;
        public static final int com_evranex_adsdk_CaseeAdView_refreshInterval2=3;
        public static final int com_evranex_adsdk_CaseeAdView_textColor2=1;
        public static final int com_evranex_adsdk_CaseeAdView_textFontSize2=4;
    }
}

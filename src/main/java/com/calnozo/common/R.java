package com.calnozo.common;

public final class R
{
    public static final class drawable
    {
        public static final int
            toast_bkgr=0x7f0700e9;

        private drawable(){}
    }

    public static final class dimen
    {
        public static final int
            ttShadOffsetX,
            ttShadOffsetY,
            ttShadRadius;

        static
        {
            ttShadOffsetX=0x7f08001d;
            ttShadOffsetY=0x7f08001e;
            ttShadRadius=0x7f08001f;
        }
    }

    public static final class string
    {
        public static final int
            ttp;

        static
        {
            ttp=0x7f0b0081;
        }
    }

    public static final class color
    {
        public static final int
            ttBkgr=0x7f050096,
            ttErrTxt,
            ttFrame=0x7f050098,
            ttShadow,
            ttTxt=0x7f05009a;

        static
        {
            ttErrTxt=0x7f050097;
            ttShadow=0x7f050099;
        }
    }
}

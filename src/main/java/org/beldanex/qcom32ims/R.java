package org.beldanex.qcom32ims;

public final class R {
    public static final class drawable {
        public static final int ic_stat_volte = 0x7f010000;
    }
}

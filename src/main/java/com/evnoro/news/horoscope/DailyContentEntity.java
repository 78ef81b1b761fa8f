package com.evnoro.news.horoscope;

import java.util.Date;

/**
 * One day's reading details: lucky numbers, colours, stones, compatible signs and the love,
 * health and career rates. The values are not computed yet.
 */
public class DailyContentEntity {

    /** Names the colour resources: lower-case name plus "L", e.g. redL. */
    public enum LuckyColor { RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE, PINK, WHITE, SILVER, GOLD }

    /** Names the sign's drawable, colour and string resources in lower case. */
    public enum ZodiacSign { ARIES, TAURUS, GEMINI, CANCER, LEO, VIRGO, LIBRA, SCORPIO, SAGITTARIUS, CAPRICORN, AQUARIUS, PISCES }

    /** Names the stone's drawable and string resources in lower case. */
    public enum LuckyStone { DIAMOND, EMERALD, PEARL, RUBY, PERIDOT, SAPPHIRE, OPAL, TOPAZ, TURQUOISE, GARNET, AMETHYST, AQUAMARINE }

    public int luckyNumber1, luckyNumber2, luckyNumber3, luckyNumber4, luckyNumber5;
    public LuckyColor luckyColor1, luckyColor2;
    public ZodiacSign compatibleSign1, compatibleSign2;
    public LuckyStone luckyStone1, luckyStone2;

    /**
     * @param dateOfBirth "MMMM dd,yyyy" in English
     * @param horoscopeText may be null
     */
    public DailyContentEntity(String dateOfBirth, Date entryDate, String userName, String horoscopeText) {
    }

    /** 0 to 100. */
    public int getHealthRate(String horoscopeText) {
        return 0;
    }

    /** 0 to 100. */
    public int getCareerRate(String horoscopeText) {
        return 0;
    }

    /** 0 to 100. */
    public int getLoveRate(String horoscopeText) {
        return 0;
    }
}

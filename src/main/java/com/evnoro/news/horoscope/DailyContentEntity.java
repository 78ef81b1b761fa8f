package com.evnoro.news.horoscope;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * One day's reading details: lucky numbers, colours, stones, compatible signs and the love,
 * health and career rates. The values follow from the birth date, the day and the name, so they
 * stay the same all day and change from one day to the next; the rates also follow the text.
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
     * From a String hash, so it only takes int values. The same inputs always give the same seed.
     */
    private final long seed;

    /**
     * @param dateOfBirth "MMMM dd,yyyy" in English
     * @param horoscopeText may be null
     */
    public DailyContentEntity(String dateOfBirth, Date entryDate, String userName, String horoscopeText) {
        // The day in the device's time zone, so the values change at local midnight. Locale.US
        // keeps the digits ASCII in every language.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(entryDate);
        seed = (dateOfBirth + "|" + day + "|" + userName).hashCode();
        Random random = new Random(seed);
        // nextInt(99) gives 0 to 98, so each number is 1 to 99. Numbers may repeat.
        luckyNumber1 = 1 + random.nextInt(99);
        luckyNumber2 = 1 + random.nextInt(99);
        luckyNumber3 = 1 + random.nextInt(99);
        luckyNumber4 = 1 + random.nextInt(99);
        luckyNumber5 = 1 + random.nextInt(99);
        // The draws must stay in this order. Adding or moving one changes every later value for
        // the same day.
        luckyColor1 = LuckyColor.values()[random.nextInt(LuckyColor.values().length)];
        luckyColor2 = LuckyColor.values()[random.nextInt(LuckyColor.values().length)];
        // The two signs, like the two colours and stones, may be the same.
        compatibleSign1 = ZodiacSign.values()[random.nextInt(ZodiacSign.values().length)];
        compatibleSign2 = ZodiacSign.values()[random.nextInt(ZodiacSign.values().length)];
        luckyStone1 = LuckyStone.values()[random.nextInt(LuckyStone.values().length)];
        luckyStone2 = LuckyStone.values()[random.nextInt(LuckyStone.values().length)];
    }

    /**
     * 40 to 100, from the day's values and the text (a null text counts as no text).
     */
    private int rate(String horoscopeText, int kind) {
        // Each kind enters the hash, so the three rates differ for the same day and text.
        long hash = seed * 31 + kind;
        if (horoscopeText != null) {
            hash = hash * 31 + horoscopeText.hashCode();
        }
        // The shifts mix the bits, so each kind gets its own value, not a fixed offset.
        hash = (hash ^ (hash >>> 33)) * 0xff51afd7ed558ccdL;
        // floorMod keeps the remainder 0 to 60 even for a negative hash, so the result is 40 to
        // 100.
        return 40 + (int) Math.floorMod(hash ^ (hash >>> 33), 61L);
    }

    /** 40 to 100. */
    public int getHealthRate(String horoscopeText) {
        return rate(horoscopeText, 1);
    }

    /** 40 to 100. */
    public int getCareerRate(String horoscopeText) {
        return rate(horoscopeText, 2);
    }

    /** 40 to 100. */
    public int getLoveRate(String horoscopeText) {
        return rate(horoscopeText, 3);
    }
}

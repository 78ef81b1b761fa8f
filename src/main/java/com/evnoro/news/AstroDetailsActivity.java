/*
 * Collects the user's name, date of birth and horoscope notification settings, saves them in the
 * "data" preferences, then opens the palmistry or the daily horoscope screen depending on the
 * isPalmistry intent extra. onCreate builds the views, chooses a display date format and wires the
 * date and time picker dialogs. Their listeners write into birthDate, notificationHour and
 * notificationMinute and into the text fields. submitForm reads the text back, parses the date
 * with up to three formats and validates it. It then derives the zodiac sign and commits every
 * value through one shared editor before starting the next activity and finishing this one.
 */
package com.evnoro.news;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.horoscope.DailyContentActivity;
import com.evnoro.news.horoscope.PalmistryHomeActivity;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Astrology / Palmistry
 * Receives the user's name and date of birth and save it in {@link android.content.SharedPreferences}
 */
public class AstroDetailsActivity extends AppCompatActivity {

    //controls
    private Button continueButton;
    /**
     * The date and time fields have keyboard input turned off, so their text comes only from the
     * picker dialogs.
     */
    private EditText dateOfBirthEditText, nameEditText, notificationTimeEditText;
    private CheckBox notificationsCheckBox;
    private DatePickerDialog datePicker;//Date of birth Picker
    private TimePickerDialog timePicker; //horoscope notification time picker
    /**
     * One editor is created in onCreate and shared by setupDatePicker and submitForm; nothing it
     * holds reaches storage until submitForm calls commit.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    //data objects
    // Date Format of the date of birth field
    private DateFormat dateFormat;
    /**
     * Fallback parsers that submitForm tries in turn when the field text does not match
     * dateFormat.
     */
    private DateFormat monthFirstDateFormat;
    private DateFormat dayFirstDateFormat;
    private Activity activity;
    /**
     * Changed in place by the date picker listener; only year, month and day are set, so its time
     * of day stays as it was when the activity was created.
     */
    private Date birthDate = new Date();
    private String userName;
    /**
     * onCreate overwrites the 8:00 defaults with the current hour and minute, so submitting
     * without opening the time picker schedules the alarm for the time the screen was opened.
     */
    private int notificationHour = 8, notificationMinute = 0;
    private Calendar calendar;
    private boolean isPalmistry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        prefs = getSharedPreferences("data", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        DailyUtils.applyTheme(prefs, activity);
        ActivityHelper.applyLanguage(this);
        // Decides which activity is started after a valid submit.
        isPalmistry = getIntent().getBooleanExtra("isPalmistry", false);
        //configure
        calendar = Calendar.getInstance();
        notificationHour = calendar.get(Calendar.HOUR_OF_DAY);
        notificationMinute = calendar.get(Calendar.MINUTE);
        setContentView(R.layout.activity_astro_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        //setup controls
        continueButton = (Button) findViewById(R.id.continue_button_astro);
        nameEditText = (EditText) findViewById(R.id.name);
        dateOfBirthEditText = (EditText) findViewById(R.id.dateOfBirth);
        notificationTimeEditText = (EditText) findViewById(R.id.horoscope_notification_timer);
        notificationsCheckBox = (CheckBox) findViewById(R.id.notificationsCheckBox);
        //no keyboard for the date of birth field, the date picker fills it
        dateOfBirthEditText.setInputType(InputType.TYPE_NULL);
        dateOfBirthEditText.requestFocus();//set focus to Date of birth field
        //set fonts
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        dateOfBirthEditText.setTypeface(typeface);
        nameEditText.setTypeface(typeface);
        try {
            //date format
            String strDateFormat = Settings.System.getString(getContentResolver(),
                    Settings.System.DATE_FORMAT);
            // Uses the system's date pattern when one is set. Otherwise it uses the locale's
            // medium date format, and dd-MM-yyyy only if that returns null.
            if (TextUtils.isEmpty(strDateFormat)) {
                dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
                if (dateFormat == null) {
                    //default
                    dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                }
            } else {
                dateFormat = new SimpleDateFormat(strDateFormat);
            }
            // Both are fixed US-locale patterns; "dd/M/yyyy" accepts one- or two-digit months when
            // parsing.
            monthFirstDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            dayFirstDateFormat = new SimpleDateFormat("dd/M/yyyy", Locale.US);
        } catch (Exception e) {
            ErrorReporter.report(e, getApplicationContext());
            dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        }
        // The pickers are built after dateFormat is chosen because the date listener formats with
        // it.
        setupDatePicker();
        setupTimePicker(notificationTimeEditText);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    private void setupTimePicker(final EditText editText) {
        editText.setInputType(InputType.TYPE_NULL);
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // isShown only gates the update of the shared calendar; the hour, minute and field
                // text are set whether or not the picker view is visible.
                if (view.isShown()) {
                    try {
                        //cal
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //save chosen hour/minute
                notificationHour = hourOfDay;
                notificationMinute = minute;
                // Zero-padded 24-hour text, e.g. hour 7 and minute 5 become "07:05".
                editText.setText(String.format("%02d:%02d", hourOfDay, minute));
            }
        };
        //setup time picker dialog
        timePicker = new TimePickerDialog(activity, TimePickerDialog.THEME_HOLO_LIGHT,
                timeSetListener,
                8,
                0,
                true);
        timePicker.setTitle(getResources().getString(R.string.select_notification_time));
        // The picker opens both on click and on gaining focus, because the field takes no typed
        // input.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    timePicker.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        timePicker.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows the date of birth picker dialog when the date of birth field is clicked or focused
     */
    private void setupDatePicker() {
        try {
            // The dialog opens at 1 January 1990, whatever birthDate currently holds.
            Calendar pickerStart = new GregorianCalendar(1990, Calendar.JANUARY, 1);
            datePicker = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            //start from the 1st so changing year/month cannot roll over
                            birthDate.setDate(1);
                            // Date counts years from 1900 and months from 0, like the picker's
                            // monthOfYear. For example, picking 15 March 1985 gives setYear(85),
                            // setMonth(2) and setDate(15).
                            birthDate.setYear(year - 1900);
                            birthDate.setMonth(monthOfYear);
                            birthDate.setDate(dayOfMonth);
                            // The field shows the date in dateFormat, which is the first format
                            // submitForm tries when reading it back.
                            dateOfBirthEditText.setText(dateFormat.format(birthDate));
                        }
                    }, pickerStart.get(Calendar.YEAR), pickerStart.get(Calendar.MONTH), pickerStart.get(Calendar.DAY_OF_MONTH));
            dateOfBirthEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        datePicker.show();
                    } catch (Exception e) {
                        ErrorReporter.report(e, getApplicationContext());
                    }
                }
            });
            dateOfBirthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        try {
                            datePicker.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getApplication());

        }
        // Only staged in the shared editor; it reaches storage when submitForm commits after a
        // valid entry.
        prefsEditor.putString("DATE", "MMMM");
    }

    /**
     * Verifies that entered fields are valid before continuing to the
     * {@link DailyContentActivity} or {@link PalmistryHomeActivity}
     */
    private void submitForm() {
        // The analytics event and loading toast fire on every press, even when the checks below
        // reject the input.
        new AnalyticsTracker().trackEvent((Application) getApplication(),
                "ClickEvent",
                "AstroDetailsContinue");
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.loading_astro), Toast.LENGTH_SHORT)
                .show();
        // Read the entered name
        userName = String.valueOf(((EditText) findViewById(R.id.name)).getText());
        // Keeps the current date when no format can parse the field, e.g. when it is empty, so the
        // today-check below then rejects it with the validDob message.
        Date dob = new Date();
        try {
            // Formats are tried in order: dateFormat, then MM/dd/yyyy, then dd/M/yyyy; the first
            // one that parses sets dob.
            dob = dateFormat.parse(String.valueOf(((EditText) findViewById(R.id.dateOfBirth))
                    .getText()));
        } catch (ParseException e) {
            //try the other date formats
            try {
                dob = monthFirstDateFormat.parse(String.valueOf(((EditText) findViewById(R.id.dateOfBirth))
                        .getText()));
            } catch (Exception ee) {
                try {
                    dob = dayFirstDateFormat.parse(String.valueOf(((EditText) findViewById(R.id.dateOfBirth))
                            .getText()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    ErrorReporter.report(e, AstroDetailsActivity.this);
                }
                ee.printStackTrace();
            }
            e.printStackTrace();
            ErrorReporter.report(e, AstroDetailsActivity.this, false);
        }
        // If name was not entered, shows a message, telling user to enter name
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources()
                    .getString(R.string.enterAName), Toast.LENGTH_LONG).show();
            // date of birth is today, e.g. no date was entered
        } else if (dob.getDate() == new Date().getDate()
                && dob.getYear() == new Date().getYear()
                && dob.getMonth() == new Date().getMonth()) {
            // Only the first failing check shows a message: an empty name comes first, then a date
            // equal to today, then a date in the future.
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources()
                    .getString(R.string.validDob), Toast.LENGTH_LONG).show();
            // entered a date that's in the future
        } else if (dob.compareTo(new Date()) > 0) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources()
                    .getString(R.string.validDob), Toast.LENGTH_LONG).show();
            // User has adhered to the name rule, and entered a valid date of birth.
        } else {
            // getMonth is zero-based, hence the +1. For example, a date of 21 March gives
            // getZodiacSign(3, 21), which returns "Aries".
            try {
                //get zodiac sign
                String zodiacSign = getZodiacSign(dob.getMonth() + 1, dob.getDate());
                //save user's name and date of birth to shared preferences
                SimpleDateFormat savedDateFormat = new SimpleDateFormat("MMMM dd,yyyy", java.util.Locale.ENGLISH);
                //save parameters
                prefsEditor.putString("astroUserName", userName); //palmistry
                // The same sign is stored under both Zodiac and YourZodiac, and putting null for
                // PartnerZodiac makes SharedPreferences remove that key.
                prefsEditor.putString("Zodiac", zodiacSign);
                prefsEditor.putString("YourZodiac", zodiacSign);
                prefsEditor.putString("PartnerZodiac", null);
                try {
                    // Format the month in date string as "Month name" instead of number
                    prefsEditor.putString("DateOfBirth", savedDateFormat.format(dob));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //notifications, save checkbox and time
            boolean hasNotifications = notificationsCheckBox.isChecked();
            // The checkbox state, hour and minute are saved, and the alarm call below is made,
            // whether or not notifications are checked.
            prefsEditor.putBoolean("HoroscopeNotificationsEnabled", hasNotifications);
            prefsEditor.putInt("HoroscopeNotificationsHour", notificationHour);
            prefsEditor.putInt("HoroscopeNotificationsMinute", notificationMinute);
            //schedule alarm at the chosen hour/minute
            DailyUtils.scheduleHoroscopeAlarm(getApplicationContext(), notificationHour, notificationMinute, true);
            // Take user to horoscope / palmistry activity
            prefsEditor.putBoolean("AstroInitialised", true);
            Intent intent;
            if (isPalmistry) {
                intent = new Intent(getBaseContext(), PalmistryHomeActivity.class);
            } else {
                intent = new Intent(getBaseContext(), DailyContentActivity.class);
            }
            // This single commit writes everything staged since onCreate, including the DATE entry
            // from setupDatePicker. It runs synchronously before the next screen starts, so that
            // screen can read the new values.
            prefsEditor.commit();
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * Maps a 1-based month and day to a sun sign using fixed day ranges; anything outside them,
     * such as month 13 or day 0, keeps the "Illegal date" value. For example, (12, 25) returns
     * Capricorn and (11, 22) returns Sagittarius. Days are checked per month but not against the
     * year, so 29 February always counts as Pisces.
     */
    private String getZodiacSign(int month, int day) {
        String sign = "Illegal date";
        if ((month == 12 && day >= 22 && day <= 31) || (month == 1 && day >= 1 && day <= 19)) {
            sign = "Capricorn";
        } else if ((month == 1 && day >= 20 && day <= 31)
                || (month == 2 && day >= 1 && day <= 18)) {
            sign = "Aquarius";
        } else if ((month == 2 && day >= 19 && day <= 29)
                || (month == 3 && day >= 1 && day <= 20)) {
            sign = "Pisces";
        } else if ((month == 3 && day >= 21 && day <= 31)
                || (month == 4 && day >= 1 && day <= 19)) {
            sign = "Aries";
        } else if ((month == 4 && day >= 20 && day <= 30)
                || (month == 5 && day >= 1 && day <= 20)) {
            sign = "Taurus";
        } else if ((month == 5 && day >= 21 && day <= 31)
                || (month == 6 && day >= 1 && day <= 20)) {
            sign = "Gemini";
        } else if ((month == 6 && day >= 21 && day <= 30)
                || (month == 7 && day >= 1 && day <= 22)) {
            sign = "Cancer";
        } else if ((month == 7 && day >= 23 && day <= 31)
                || (month == 8 && day >= 1 && day <= 22)) {
            sign = "Leo";
        } else if ((month == 8 && day >= 23 && day <= 31)
                || (month == 9 && day >= 1 && day <= 22)) {
            sign = "Virgo";
        } else if ((month == 9 && day >= 23 && day <= 30)
                || (month == 10 && day >= 1 && day <= 22)) {
            sign = "Libra";
        } else if ((month == 10 && day >= 23 && day <= 31)
                || (month == 11 && day >= 1 && day <= 21)) {
            sign = "Scorpio";
        } else if (((month == 11 && day >= 22) && (month == 11 && day <= 30))
                || (month == 12 && day >= 1 && day <= 21)) {
            sign = "Sagittarius";
        }
        return sign;
    }

}

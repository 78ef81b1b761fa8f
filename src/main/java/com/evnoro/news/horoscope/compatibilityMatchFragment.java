/*
 * Shows a two-sign compatibility screen: the user picks their own sign and a partner's sign from
 * one shared dialog, and each pick is written to the "data" preferences and read back into a
 * field. updateCompatibility then redraws both signs and, once a partner sign is set, looks up a
 * description and a score by building string resource names from the two sign names. bindViews
 * must run before any listener or updateCompatibility call, since it creates the dialog, the
 * sign-to-drawable map and the preference handles they use. A receiver registered for each view
 * turns a share broadcast into a plain-text send intent built from the texts on screen. Analytics
 * events are sent when a picker opens and when a sign is picked.
 */
package com.evnoro.news.horoscope;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoro.news.Application;
import com.evnoro.news.R;
import com.evnoro.news.ConnectionChecker;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.util.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class compatibilityMatchFragment extends Fragment {

    /**
     * The two tappable areas. Each opens zodiacDialog with its own title and attaches its own set
     * of option listeners, so the same dialog serves both pickers.
     */
    LinearLayout yourZodiacLayout, partnerZodiacLayout;
    /**
     * One Dialog shared by both pickers. Its content view is set again on every open, so the
     * option views found by the bind methods belong to the latest inflation, not to an earlier
     * one.
     */
    Dialog zodiacDialog;
    TextView yourTextView,partnerTextView,compatTitleText,compatScoreText,descriptionText;
    ImageView yourSignImage,partnerSignImage;
    Button yourZodiacButton,partnerZodiacButton;
    /**
     * Created and registered in onCreateView; onDestroyView unregisters this same instance, so the
     * field must not be replaced between the two.
     */
    private ShareReceiver shareReceiver;

    /**
     * Holds the value stored under YourZodiac, or the literal "Default" when nothing has been
     * saved. The dialog listeners only ever write one of the twelve capitalized names used as keys
     * in drawableByZodiac, and updateCompatibility looks those names up directly.
     */
    String yourZodiac;
    String partnerZodiac;

    /**
     * Both handles point to the "data" preference file. The editor is created once and reused for
     * every pick, and each pick is committed synchronously.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    /**
     * Cached from getActivity() near the end of bindViews; the analytics calls and connection-type
     * lookups read it instead of calling getActivity() again.
     */
    Activity activity;
    ConnectionChecker networkHelper;

    /**
     * Raw map from capitalized sign name to drawable resource id. Values come back as Object and
     * are cast to Integer where they are used.
     */
    Map drawableByZodiac = new HashMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment machinery adds the returned view
        // itself.
        View view=inflater.inflate(R.layout.fragment_compatibility_match,container,false);
        bindViews(view);

        // The receiver is registered each time the view is created and unregistered in
        // onDestroyView. Share requests therefore arrive as this custom broadcast action rather
        // than as a direct call.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SHARE_COMPATIBILITY");
        shareReceiver = new ShareReceiver();
        // Registration goes through the host activity, and onDestroyView unregisters through the
        // same activity.
        getActivity().registerReceiver(shareReceiver, intentFilter);

        // Partner picker: the title and layout are set before show, and the partner option
        // listeners are attached afterwards to the freshly inflated option views, so a tap writes
        // PartnerZodiac.
        partnerZodiacLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zodiacDialog.setTitle(getString(R.string.your_partner_zodiac));
                zodiacDialog.setContentView(R.layout.changezodiaclayout);
                zodiacDialog.show();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner");
                // Must follow setContentView, because bindPartnerZodiacOptions finds the option
                // views inside the dialog; before inflation those lookups would return null.
                bindPartnerZodiacOptions();
            }
        });

        // Same flow as the partner picker, but the listeners attached here write YourZodiac and
        // redraw with change type 1.
        yourZodiacLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zodiacDialog.setTitle(getString(R.string.your_zodiac));
                zodiacDialog.setContentView(R.layout.changezodiaclayout);
                zodiacDialog.show();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You");
                bindYourZodiacOptions();
            }
        });

        return view;
    }

    /**
     * Looks up every view, fills the sign map, loads the saved picks, sets typefaces, and finally
     * renders with updateCompatibility(3). The order matters: updateCompatibility reads
     * drawableByZodiac, both zodiac fields and the text views, so all of them must be assigned
     * before the last call.
     */
    public void bindViews(View view){
        partnerZodiacLayout=(LinearLayout)view.findViewById(R.id.partnercompatibilityclickable);
        yourZodiacLayout=(LinearLayout)view.findViewById(R.id.yourcompatibilityclickable);
        // Created here, so each view creation gets its own dialog bound to the current activity.
        zodiacDialog=new Dialog(getActivity());
        yourTextView=(TextView) view.findViewById(R.id.youText);
        partnerTextView=(TextView)view.findViewById(R.id.yourPartnerText);
        yourSignImage=(ImageView)view.findViewById(R.id.sign1);
        partnerSignImage=(ImageView)view.findViewById(R.id.sign2);
        yourZodiacButton=(Button)view.findViewById(R.id.yourzodiacbutton);
        partnerZodiacButton=(Button)view.findViewById(R.id.partnerZodiacButton);

        // Keys must match the exact capitalized strings the pickers save, because
        // updateCompatibility and the colour switches compare the saved value as-is; a lowercase
        // "aries" would not be found.
        drawableByZodiac.put("Taurus",R.drawable.taurus);
        drawableByZodiac.put("Aries",R.drawable.aries);
        drawableByZodiac.put("Gemini",R.drawable.gemini);
        drawableByZodiac.put("Cancer",R.drawable.cancer);
        drawableByZodiac.put("Leo",R.drawable.leo);
        drawableByZodiac.put("Virgo",R.drawable.virgo);
        drawableByZodiac.put("Libra",R.drawable.libra);
        drawableByZodiac.put("Scorpio",R.drawable.scorpio);
        drawableByZodiac.put("Sagittarius",R.drawable.sagittarius);
        drawableByZodiac.put("Capricorn",R.drawable.capricorn);
        drawableByZodiac.put("Aquarius",R.drawable.aquarius);
        drawableByZodiac.put("Pisces", R.drawable.pisces);

        // Mode 0 is private mode. The same "data" file is read again for the user id in
        // updateCompatibility and for the share link in the receiver.
        preferences=getActivity().getSharedPreferences("data",0);
        preferencesEditor=preferences.edit();

        // With nothing saved, both fields hold "Default"; for partnerZodiac that value selects the
        // no-partner branch of updateCompatibility.
        yourZodiac=preferences.getString("YourZodiac","Default");
        partnerZodiac=preferences.getString("PartnerZodiac","Default");

        compatScoreText=(TextView)view.findViewById(R.id.compatscore);
        compatTitleText=(TextView)view.findViewById(R.id.compatTitle);
        descriptionText=(TextView)view.findViewById(R.id.activity_main_jtv_text);
        descriptionText.setGravity(Gravity.LEFT);

        // Two typefaces are loaded from assets on each bind: the first goes on the labels, both
        // buttons and the description, and the second on the score and title.
        Typeface latoRegular=Typeface.createFromAsset(getActivity().getAssets(),"fonts/Lato-Regular.ttf");
        Typeface robotoMedium=Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Medium.ttf");

        yourTextView.setTypeface(latoRegular);
        partnerTextView.setTypeface(latoRegular);
        descriptionText.setTypeface(latoRegular);
        partnerZodiacButton.setTypeface(latoRegular);
        yourZodiacButton.setTypeface(latoRegular);
        compatScoreText.setTypeface(robotoMedium);
        compatTitleText.setTypeface(robotoMedium);

        networkHelper = new ConnectionChecker();
        // Assigned only here, so the listeners and updateCompatibility can use activity only after
        // bindViews has run.
        activity =getActivity();

        // Change type 3 renders the stored state and builds no attribute maps.
        updateCompatibility(3);
    }

    /**
     * Attaches twelve listeners, one for each sign view in the dialog's current content. Each
     * listener saves the sign under YourZodiac with a synchronous commit, reads it back into
     * yourZodiac, redraws with change type 1, closes the dialog and then logs the pick. It must be
     * called after zodiacDialog.setContentView, since the lookups search the inflated dialog
     * layout.
     */
    private void bindYourZodiacOptions(){
        zodiacDialog.findViewById(R.id.Aries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes before it returns, so the getString that follows already sees
                // the new sign; the re-read keeps the field equal to what is stored.
                preferencesEditor.putString("YourZodiac","Aries");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                // The redraw runs before cancel(), so the screen already shows the new sign when
                // the dialog closes.
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                // The last argument is the chosen sign, here "Aries"; each option sends its own
                // name under the same action.
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Aries");

            }
        });
        zodiacDialog.findViewById(R.id.Taurus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Taurus");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Taurus");

            }
        });
        zodiacDialog.findViewById(R.id.Gemini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Gemini");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Gemini");


            }
        });
        zodiacDialog.findViewById(R.id.Cancer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Cancer");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Cancer");

            }
        });
        zodiacDialog.findViewById(R.id.Leo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Leo");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Leo");


            }
        });
        zodiacDialog.findViewById(R.id.Virgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Virgo");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Virgo");


            }
        });
        zodiacDialog.findViewById(R.id.Libra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Libra");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Libra");


            }
        });
        zodiacDialog.findViewById(R.id.Scorpio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Scorpio");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Scorpio");


            }
        });
        zodiacDialog.findViewById(R.id.Sagittarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Sagittarius");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Sagittarius");


            }
        });
        zodiacDialog.findViewById(R.id.Capricorn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Capricorn");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Capricorn");


            }
        });
        zodiacDialog.findViewById(R.id.Aquarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Aquarius");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Aquarius");


            }
        });
        // Last of the twelve options. Adding a sign means adding a listener here and in
        // bindPartnerZodiacOptions, a map entry in bindViews, and a case in both colour switches.
        zodiacDialog.findViewById(R.id.Pisces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac","Pisces");
                preferencesEditor.commit();
                yourZodiac=preferences.getString("YourZodiac","Default");
                updateCompatibility(1);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_You_Dialog","Pisces");


            }
        });
    }

    /**
     * Partner version of bindYourZodiacOptions: the same twelve option views, but each listener
     * writes PartnerZodiac, updates partnerZodiac and redraws with change type 2. Both methods
     * attach to the same dialog views, so whichever ran last after the latest setContentView
     * decides which preference a tap writes.
     */
    private void bindPartnerZodiacOptions(){
        zodiacDialog.findViewById(R.id.Aries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Aries");
                preferencesEditor.commit();
                // After a pick here partnerZodiac holds a real sign name, never "Default", so the
                // redraw that follows takes the full-result branch.
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                // Partner picks log under their own action name, so your picks and partner picks
                // can be told apart.
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Aries");


            }
        });
        zodiacDialog.findViewById(R.id.Taurus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Taurus");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Taurus");


            }
        });
        zodiacDialog.findViewById(R.id.Gemini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Gemini");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Gemini");


            }
        });
        zodiacDialog.findViewById(R.id.Cancer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Cancer");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Cancer");


            }
        });
        zodiacDialog.findViewById(R.id.Leo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Leo");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Leo");


            }
        });
        zodiacDialog.findViewById(R.id.Virgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Virgo");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Virgo");


            }
        });
        zodiacDialog.findViewById(R.id.Libra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Libra");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Libra");


            }
        });
        zodiacDialog.findViewById(R.id.Scorpio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Scorpio");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Scorpio");


            }
        });
        zodiacDialog.findViewById(R.id.Sagittarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Sagittarius");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Sagittarius");


            }
        });
        zodiacDialog.findViewById(R.id.Capricorn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Capricorn");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Capricorn");


            }
        });
        zodiacDialog.findViewById(R.id.Aquarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Aquarius");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Aquarius");


            }
        });
        zodiacDialog.findViewById(R.id.Pisces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac","Pisces");
                preferencesEditor.commit();
                partnerZodiac=preferences.getString("PartnerZodiac","Default");
                updateCompatibility(2);
                zodiacDialog.cancel();
                AnalyticsTracker analyticsTracker=new AnalyticsTracker();
                analyticsTracker.trackEvent((Application)activity.getApplication(),"ClickEvent","Compatibility_Partner_Dialog","Pisces");


            }
        });
    }
    /**
     * Redraws the screen from yourZodiac and partnerZodiac, then builds attribute maps according
     * to changeType: 1 comes from your picker, 2 from the partner picker and 3 from bindViews.
     * With no partner, only your sign image and label are set and the result views are hidden.
     * Otherwise both signs are drawn, each button is tinted with its sign's colour, and the
     * description and score are read from string resources named after the pair.
     */
    public void updateCompatibility(int changeType){
        // The comparison ignores case, so "Default", "default" or the text "null" in any case all
        // count as no partner chosen.
        if(partnerZodiac.equalsIgnoreCase("null") || partnerZodiac.equalsIgnoreCase("Default")){
            yourSignImage.setImageResource((Integer)drawableByZodiac.get(yourZodiac));
            yourZodiacButton.setText(compatibilityMatchFragment.getZodiacText(yourZodiac,getActivity()));
            yourSignImage.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the space of the result views in the layout, so
            // nothing shifts when a partner is chosen later.
            descriptionText.setVisibility(View.INVISIBLE);
            compatScoreText.setVisibility(View.INVISIBLE);
            compatTitleText.setVisibility(View.INVISIBLE);
        }
        else{
            descriptionText.setVisibility(View.VISIBLE);
            compatScoreText.setVisibility(View.VISIBLE);
            compatTitleText.setVisibility(View.VISIBLE);
            // Here both names are used as map keys; the Integer cast unboxes the drawable id for
            // setImageResource.
            partnerSignImage.setImageResource((Integer)drawableByZodiac.get(partnerZodiac));
            partnerSignImage.setVisibility(View.VISIBLE);
            partnerZodiacButton.setText(compatibilityMatchFragment.getZodiacText(partnerZodiac,getActivity()));
            yourSignImage.setImageResource((Integer)drawableByZodiac.get(yourZodiac));
            yourZodiacButton.setText(compatibilityMatchFragment.getZodiacText(yourZodiac,getActivity()));
            yourSignImage.setVisibility(View.VISIBLE);

            // A switch on a String compares with equals, so case matters; a value outside the
            // twelve names matches no case and leaves the button's earlier colour and stroke in
            // place.
            switch (partnerZodiac){
                case "Aries":
                    // The text and a 5-pixel stroke take the same sign colour. The cast expects
                    // the button background to be a GradientDrawable, and setStroke changes that
                    // drawable in place.
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aries));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.aries));
                    break;
                case "Taurus":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.taurus));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.taurus));
                    break;
                case "Gemini":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.gemini));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.gemini));
                    break;
                case "Cancer":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.cancer));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.cancer));
                    break;
                case "Leo":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.leo));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.leo));
                    break;
                case "Virgo":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.virgo));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.virgo));
                    break;
                case "Libra":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.libra));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.libra));
                    break;
                case "Scorpio":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.scorpio));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.scorpio));
                    break;
                case "Sagittarius":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.sagittarius));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.sagittarius));
                    break;
                case "Capricorn":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.capricorn));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.capricorn));
                    break;
                case "Aquarius":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aquarius));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.aquarius));
                    break;
                case "Pisces":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.pisces));
                    ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.pisces));
                    break;
            }

            // Same colouring for your button. It is tinted only in this branch, so while no
            // partner is chosen your button keeps the colours from its layout.
            switch (yourZodiac){
                case "Aries":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aries));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.aries));
                    break;
                case "Taurus":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.taurus));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.taurus));
                    break;
                case "Gemini":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.gemini));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.gemini));
                    break;
                case "Cancer":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.cancer));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.cancer));
                    break;
                case "Leo":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.leo));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.leo));
                    break;
                case "Virgo":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.virgo));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.virgo));
                    break;
                case "Libra":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.libra));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.libra));
                    break;
                case "Scorpio":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.scorpio));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.scorpio));
                    break;
                case "Sagittarius":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.sagittarius));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.sagittarius));
                    break;
                case "Capricorn":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.capricorn));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.capricorn));
                    break;
                case "Aquarius":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aquarius));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.aquarius));
                    break;
                case "Pisces":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.pisces));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5,getActivity().getResources().getColor(R.color.pisces));
                    break;
            }
            String description;
            String compatibility;
            // The pair may be stored under either order, so both names are built; for example Leo
            // with Aries gives Leo_Aries_desc and Aries_Leo_desc, and the same two orders with
            // _score.
            String descriptionKey1=yourZodiac+"_"+partnerZodiac+"_desc";
            String descriptionKey2=partnerZodiac+"_"+yourZodiac+"_desc";
            String compatibilityKey1=yourZodiac+"_"+partnerZodiac+"_score";
            String compatibilityKey2=partnerZodiac+"_"+yourZodiac+"_score";
            // getIdentifier returns 0 when this package has no string of that name, and the lines
            // below test for that.
            int resourceDesc1=getActivity().getResources().getIdentifier(descriptionKey1,"string",getActivity().getPackageName());
            int resourceDesc2=getActivity().getResources().getIdentifier(descriptionKey2,"string",getActivity().getPackageName());
            int resourceScore1=getActivity().getResources().getIdentifier(compatibilityKey1,"string",getActivity().getPackageName());
            int resourceScore2=getActivity().getResources().getIdentifier(compatibilityKey2,"string",getActivity().getPackageName());
            // The your-first name is used when it resolves, else the partner-first one; for Leo
            // and Aries, if Leo_Aries_desc has no id, Aries_Leo_desc is read.
            description=resourceDesc1==0?getActivity().getResources().getString(resourceDesc2):getActivity().getResources().getString(resourceDesc1);
            // Same choice for the score, with a percent sign appended, so a stored "80" shows as
            // "80%".
            compatibility=resourceScore1==0?getActivity().getResources().getString(resourceScore2)+"%":getActivity().getResources().getString(resourceScore1)+"%";
            descriptionText.setText(description);
            compatScoreText.setText(compatibility);
        }

        // case 1 falls through into case 2
        switch(changeType){
            // Collects attributes for a change of your sign: button name, connection type, current
            // time, your sign, both signs together, the stored user id and the page name.
            case 1:Map<String,String> attributes=new HashMap<>();
                attributes.put("buttonName","Set your zodiac");
                attributes.put("internet",networkHelper.getConnectionType(activity));
                // Day first, then month, four-digit year, and 24-hour hours, minutes and seconds,
                // using the device's current time.
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                attributes.put("timeStamp",simpleDateFormat.format(Calendar.getInstance().getTime()));
                attributes.put("zodiac",yourZodiac);
                // Both signs are joined with three spaces, for example "Leo   Aries".
                attributes.put("zodiac changes",yourZodiac+"   "+partnerZodiac);
                // The user id lookup sits in its own try, so a failure is printed and passed to
                // ErrorReporter without stopping the rest of the map or the redraw; "defaultUser"
                // is used when no id was saved.
                try{
                    SharedPreferences shpreference=getActivity().getSharedPreferences("data", Application.MODE_PRIVATE);
                    String userId=shpreference.getString("UserId","defaultUser");
                    attributes.put("userId",userId);
                }catch(Exception e){
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity(),false);
                }
                attributes.put("pageName","Compatibility Match");
            // Reached directly for change type 2 and by falling through from 1, so a change of
            // your sign builds both maps.
            case 2:Map<String,String> attributes2=new HashMap<>();
                attributes2.put("buttonName","Set your partner's zodiac");
                attributes2.put("internet",networkHelper.getConnectionType(activity));
                SimpleDateFormat simpleDateFormat2=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                attributes2.put("timeStamp",simpleDateFormat2.format(Calendar.getInstance().getTime()));
                attributes2.put("zodiac",yourZodiac);
                attributes2.put("zodiac changes",yourZodiac+"   "+partnerZodiac);
                try{
                    SharedPreferences shpreference=getActivity().getSharedPreferences("data", Application.MODE_PRIVATE);
                    // The fallback user id here is "defaultUser " with a trailing space.
                    String userId=shpreference.getString("UserId","defaultUser ");
                    attributes2.put("userId",userId);
                }catch(Exception e){
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity(),false);
                }
                attributes2.put("pageName","Compatibility Match");
                break;
            // The first render from bindViews builds no attributes.
            case 3:
                break;

        }
    }


    /**
     * Turns a sign name into its display label by lowercasing it and looking up a string resource
     * of that name; for example "Sagittarius" looks up a string named sagittarius. It returns the
     * empty string when no such resource exists, or when the lookup throws, as it would for a null
     * name; in that case the exception is passed to ErrorReporter first.
     */
    private static String getZodiacText(String zodiac,Context context){
        String zodiacText="";
        try {
            int resourceId = context.getResources().getIdentifier(zodiac.toLowerCase(), "string", context.getPackageName());
            if (resourceId == 0) {
                return zodiacText;
            } else {
                zodiacText = context.getResources().getString(resourceId);
                return zodiacText;
            }
        }catch(Exception e){
            ErrorReporter.report(e,context);
            return zodiacText;
        }
    }

    /**
     * Unregisters the receiver registered in onCreateView, so each view lifetime holds a single
     * registration. Any exception from unregistering, such as the receiver not being registered,
     * is caught and ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try{
            getActivity().unregisterReceiver(shareReceiver);
        }catch (Exception e){}

    }

    /**
     * Handles the share broadcast registered in onCreateView. It shares only when the description
     * view has text, and that text is set only in the partner branch of updateCompatibility;
     * otherwise it asks the user to pick a partner sign. The shared text is the title, your label,
     * the partner label and the score, each on its own line, then the description, a blank line
     * and a share link read from preferences.
     */
    private class ShareReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                // Both null and empty are checked; an empty description means no compatibility
                // result has been rendered yet.
                if(descriptionText.getText()!=null && descriptionText.getText().length()!=0) {
                    String titleLine = "";
                    String scoreLine = "";
                    String partnerLine = "";
                    String yourLine = "";


                    // Each line is read from the view's current text, so the shared message
                    // matches what the screen shows.
                    titleLine = compatTitleText.getText() + "\n";


                    yourLine = yourZodiacButton.getText()+"\n";
                    partnerLine = partnerZodiacButton.getText()+"\n";
                    scoreLine = compatScoreText.getText()+"\n";


                    final String description = descriptionText.getText().toString();
                    final String text = titleLine + yourLine + partnerLine + scoreLine + description;
                    final Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "AstroGuru!" + "\n");
                    // Reads the enclosing fragment's preferences; when shareUrl has not been
                    // stored, the built-in fallback link is used.
                    final SharedPreferences sharedPreferences = compatibilityMatchFragment.this.preferences;

                    String appUrl=sharedPreferences.getString("shareUrl","https://play.google.com/store/apps/details?id=com.example.starapp");
                    // Two newlines put a blank line between the description and the link.
                    String shareText = text.concat("\n\n").concat(appUrl);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    try {
                        // The chooser lets the user pick the receiving app, and the analytics
                        // event is sent only if starting it did not throw.
                        startActivity(Intent.createChooser(shareIntent, "Share Compatibility Match"));
                        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                        analyticsTracker.trackEvent((Application) getActivity().getApplication(), "Compatibility Match Share");
                    } catch (ActivityNotFoundException e) {
                        // Shown when no installed app can handle the plain-text send intent.
                        Toast.makeText(getActivity(), "No App Available", Toast.LENGTH_SHORT).show();
                    }

                }
                else{
                    // Shown when a share is requested before a partner result exists.
                    Toast.makeText(compatibilityMatchFragment.this.getActivity(),"Please select your partner zodiac",Toast.LENGTH_SHORT).show();
                }
            }
            catch   (Exception e) {

            }
        }
    }





}

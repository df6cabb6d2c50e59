/*
 * Shows the tickets of one reservation, received as the intent extra "prenotazione", as swipeable
 * pages with one BigliettoFragment per ticket, plus a back button.
 */
package com.talraro.talraro;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.talraro.talraro.fragments.biglietti.BigliettoFragment;
import com.talraro.talraro.models.Prenotazione;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BigliettoDetailActivity extends AppCompatActivity {

    private Prenotazione actualPrenotazione;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biglietto_detail);

        actualPrenotazione = (Prenotazione) getIntent().getParcelableExtra("prenotazione");

        mPager = (ViewPager) findViewById(R.id.bigliettiViewpager);
        // The adapter builds every ticket fragment up front from the reservation.
        mPagerAdapter = new GuidaPagerAdapter(getSupportFragmentManager(), actualPrenotazione);
        mPager.setAdapter(mPagerAdapter);

        backButton = (ImageButton) findViewById(R.id.bigliettoDetailBackButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the default font set up in TalraroApplication to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Holds one fragment per ticket in ticket order; an empty ticket list gives a pager with no
     * pages.
     */
    private class GuidaPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<BigliettoFragment> listOfBiglietti;

        public GuidaPagerAdapter(FragmentManager fm, Prenotazione prenotazione) {
            super(fm);
            listOfBiglietti = new ArrayList<BigliettoFragment>();

            // One page per ticket of the reservation
            for(int i=0; i<prenotazione.getListaBiglietti().size(); i++){
                // Each page receives both its ticket and the whole reservation.
                listOfBiglietti.add(BigliettoFragment.create(prenotazione.getListaBiglietti().get(i),prenotazione));
            }

        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment for that page.
            return listOfBiglietti.get(position);
        }

        @Override
        public int getCount() {
            return listOfBiglietti.size();
        }
    }

}

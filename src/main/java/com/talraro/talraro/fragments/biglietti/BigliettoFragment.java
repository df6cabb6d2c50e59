/*
 * Shows one ticket of a booking as a two-sided card, built from the Biglietto and Prenotazione put
 * in its arguments. The front shows cinema, hall, date, time, row, seat, film data and a QR image;
 * the back shows an HTML info page. Tapping the QR image opens the ticket's PDF in a viewer. The
 * info button or a tap on the page flips the card. Sharing captures the root view as a bitmap,
 * writes it as a PNG in a background task and offers it through a chooser with a FileProvider URI.
 * Instances should come from create, because onCreateView reads both objects without a null check.
 */
package com.talraro.talraro.fragments.biglietti;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.graphic.FlipAnimation;
import com.talraro.talraro.models.Biglietto;
import com.talraro.talraro.models.Prenotazione;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.github.ornolfr.ratingview.RatingView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BigliettoFragment extends Fragment {

    /**
     * Argument keys shared by create and onCreate.
     */
    public static final String ARG_PRENOTAZIONE = "prenotazione";
    public static final String ARG_BIGLIETTO = "biglietto";

    private Biglietto biglietto;
    private Prenotazione prenotazione;

    private TextView texTheaterName;
    private TextView texTheaterAddress;
    private TextView textTheaterData;
    private TextView textTheaterSala;
    private TextView texTfilmOrario;
    private ImageView imageQRCode;
    private TextView textFila;
    private TextView textPosto;
    private TextView textFilmName;
    private TextView texTfilmDirector;
    private ImageView imageFilmPreview;
    private RatingView rateFilm;
    private ImageButton buttonCondividi;
    private WebView webInfoSIAE;
    private ImageView infoButton;
    private TextView mandaAmico;
    private ImageView logoTalraro;

    private ProgressDialog progressDialog;



    private int mPageNumber;
    private ViewGroup rootView;

    public BigliettoFragment() {}

    /**
     * Both objects go into the arguments Bundle, which the framework keeps, so they come back in
     * onCreate when the fragment is recreated.
     */
    public static BigliettoFragment create(Biglietto biglietto,Prenotazione prenotazione) {
        BigliettoFragment fragment = new BigliettoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_BIGLIETTO, biglietto);
        args.putParcelable(ARG_PRENOTAZIONE, prenotazione);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fields stay null.
        if (getArguments() != null) {
            biglietto = getArguments().getParcelable(ARG_BIGLIETTO);
            prenotazione = getArguments().getParcelable(ARG_PRENOTAZIONE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the ticket layout.
        rootView = (ViewGroup) inflater
                .inflate(R.layout.biglietto_layout, container, false);

        texTheaterName  = (TextView) rootView.findViewById(R.id.bigliettoDetailCinemaName);
        texTheaterAddress = (TextView) rootView.findViewById(R.id.bigliettoDetailCinemaAddress);
        textTheaterSala = (TextView) rootView.findViewById(R.id.bigliettoDetailSala);
        textTheaterData = (TextView) rootView.findViewById(R.id.bigliettoDetailData);
        texTfilmOrario = (TextView) rootView.findViewById(R.id.bigliettoDetailOrario);
        imageQRCode = (ImageView) rootView.findViewById(R.id.bigliettoDetailQrCode);
        textFila = (TextView) rootView.findViewById(R.id.bigliettoDetailFila);
        textPosto = (TextView) rootView.findViewById(R.id.bigliettoDetailPosto);
        textFilmName = (TextView) rootView.findViewById(R.id.bigliettoDetailFilmTitle);
        texTfilmDirector = (TextView) rootView.findViewById(R.id.bigliettoDetailFilmDirector);
        imageFilmPreview = (ImageView) rootView.findViewById(R.id.bigliettoDetailFilmImage);
        rateFilm = (RatingView) rootView.findViewById(R.id.bigliettoDetailFilmRating);
        buttonCondividi = (ImageButton) rootView.findViewById(R.id.bigliettoDetailCondividi);
        webInfoSIAE = (WebView) rootView.findViewById(R.id.webInfoSIAE);
        infoButton = (ImageView) rootView.findViewById(R.id.bigliettoInfoButton);
        mandaAmico =(TextView) rootView.findViewById(R.id.bigliettoMandaAmicoText);
        logoTalraro=(ImageView) rootView.findViewById(R.id.bigliettoTalraroLogo);

        // Date and director come from the booking; the other texts come from the ticket.
        texTheaterName.setText(biglietto.getTheaterName());
        texTheaterAddress.setText(biglietto.getTheaterAddress());
        textTheaterSala.setText(biglietto.getSala());
        textTheaterData.setText(prenotazione.getData());
        texTfilmDirector.setText(prenotazione.getDirector());
        texTfilmOrario.setText(biglietto.getOrario());

        // The QR image loads in the background without a placeholder, so it stays empty until
        // loaded.
        Picasso
                .with(getContext())
                .load(biglietto.getQRCodeURL())
                .into(imageQRCode);

        textFila.setText(biglietto.getFila());
        textPosto.setText(biglietto.getPosto());
        textFilmName.setText(biglietto.getFilmName());

        rateFilm.setRating(biglietto.getFilmRating());
        Picasso
                .with(getContext())
                .load(biglietto.getFilmPlaybill())
                .into(imageFilmPreview);

        imageQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A missing key returns the fallback "null", and that text means no PDF, so the
                // tap then does nothing.
                String pdf_ticket = biglietto.getBigliettoJSON().optString("pdf_ticket","null");

                if (!pdf_ticket.equals("null")) {
                    String google_drive =
                            "https://docs.google.com/gview?embedded=true&url=";

                    // The PDF address is encoded as a query value and appended to a document-viewer
                    // prefix, and any app that handles ACTION_VIEW for text/html opens the result.
                    String url = google_drive+Uri.encode(pdf_ticket);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "text/html");
                    startActivity(intent);
                }


            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipCard();
            }
        });
        webInfoSIAE.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Flipping only on ACTION_UP makes one tap flip once. Returning true consumes
                // every touch, so the page itself neither scrolls nor reacts to taps.
                if(motionEvent.getAction()== MotionEvent.ACTION_UP){
                flipCard();
                }
                return true;
            }
        });

        // Shows the info text at 90 percent of the normal size.
        webInfoSIAE.getSettings().setTextZoom(90);
        // The info HTML comes from a string held by the ticket; with a null base URL no page is
        // fetched for it.
        webInfoSIAE.loadDataWithBaseURL(null, biglietto.getInfo(), "text/html", "utf-8", null);


        buttonCondividi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The share controls are hidden and the logo is shown before the capture, so the
                // shared image shows the ticket with the logo and no buttons. They come back when
                // the background task ends.
                logoTalraro.setVisibility(View.VISIBLE);
                mandaAmico.setVisibility(View.GONE);
                buttonCondividi.setVisibility(View.GONE);

                // A new dialog is made for each share tap and dismissed in onPostExecute.
                progressDialog=new ProgressDialog(getContext());
                progressDialog.setMessage("Loading");
                progressDialog.show();

                // The capture happens on the main thread before the task starts; only the finished
                // bitmap goes to the background thread.
                rootView.setDrawingCacheEnabled(true);
                rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                final Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
                rootView.setDrawingCacheEnabled(false);
                // The task keeps this context, so a page left meanwhile still writes its file.
                final Context context = getContext();

                new AsyncTask<Void, Void, Void>() {
                    Intent intent;
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {

                            // The image goes to images/ticket-share.png in the app cache; mkdirs
                            // creates the folder on the first share. Each later share overwrites
                            // the same file.
                            File path =new File(context.getCacheDir(),"images");
                            path.mkdirs();
                            FileOutputStream fileOutPutStream =new FileOutputStream(path+ "/ticket-share.png");
                            // PNG is lossless, so the quality value 100 has no effect.
                            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutPutStream);
                            fileOutPutStream.flush();
                            fileOutPutStream.close();
                            File imageFile =new File(path,"ticket-share.png");

                            // The authority must match a FileProvider the app declares, or no URI
                            // can be made for the file.
                            Uri uri = FileProvider.getUriForFile(context, "com.talraro.talraro.provider", imageFile);
                            if (uri!=null){
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                // The read grant lets the receiving app open the content URI
                                // without file access of its own.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                ContentResolver cR = context.getContentResolver();
                                // The type is taken from the provider for the file's URI rather
                                // than fixed here.
                                String mime = cR.getType(uri);
                                intent.setType(mime);
                                intent.putExtra(Intent.EXTRA_SUBJECT,"Talraro");
                                intent.putExtra(Intent.EXTRA_TEXT, "Ecco il tuo biglietto."
                                        +"\nCondiviso tramite Talraro.");
                                // The address array holds one empty string, so no recipient is
                                // filled in.
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                                intent.putExtra(Intent.EXTRA_STREAM,uri);
                            } else {
                                intent = null;
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // The dialog is dismissed and the share controls come back in every case.
                        // The intent stays null after an IOException or a null URI, and then no
                        // chooser opens; nor does one for a page that was left meanwhile.
                        progressDialog.dismiss();
                        mandaAmico.setVisibility(View.VISIBLE);
                        logoTalraro.setVisibility(View.GONE);
                        buttonCondividi.setVisibility(View.VISIBLE);
                        if(intent!=null && isAdded()){
                            startActivity(Intent.createChooser(intent, "Talraro share"));
                        }

                    }
                }.execute();


                // The share is logged at tap time, before the image is written, whether or not a
                // chooser opens later.
                Answers.getInstance().logShare(new ShareEvent()
                        .putMethod("")
                        .putContentName(biglietto.getFilmName())
                        .putContentType("biglietto"));


            }
        });
        return rootView;
    }

    /**
     * Needs the fragment's view to exist, since all three views are looked up through getView on
     * each call.
     */
    private void flipCard() {
        View rootLayout = getView().findViewById(R.id.bigliettoCardFlipRoot);
        View cardFace = getView().findViewById(R.id.bigliettoCardFlipFront);
        View cardBack = getView().findViewById(R.id.bigliettoCardFlipBack);

        FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);

        // Which face is up is read from the front's visibility, so no flag is kept; when the front
        // is gone, the animation runs in reverse to turn back to it.
        if (cardFace.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }
        rootLayout.startAnimation(flipAnimation);

    }


}

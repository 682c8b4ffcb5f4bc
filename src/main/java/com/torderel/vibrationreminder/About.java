package com.torderel.vibrationreminder;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

public class About extends BaseActivity
{

    private Toast lastToast;

    /**
     * Shows toastText as a long toast, then opens this app's store page through a market: URI. The toast
     * is shown before the launch, so it still appears when no store app can take the intent.
     */
    private void openStorePage(String toastText)
    {
       // use this to open google play
       Uri uri = Uri.parse( "market://details?id=" + getPackageName() );
       Intent intent = new Intent( Intent.ACTION_VIEW, uri );
       try {
           lastToast=Toast.makeText(About.this, toastText, Toast.LENGTH_LONG);
           lastToast.show();
           startActivity( intent );
       }
       catch ( ActivityNotFoundException ex  ) {
           // Reached only when no installed activity handles the market: URI.
           Toast.makeText(About.this, "Unable to launch Google play", Toast.LENGTH_LONG).show();
       }
   }

   /**
    * Builds a send intent addressed to feedbackEmail, with deviceDetails placed ahead of the space
    * left for the user's text. The chooser is always shown, so the user picks the mail app each
    * time.
    */
   private void sendFeedbackEmail()
   {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Vibration Reminder User feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, deviceDetails + "\n\nPlease enter your feedback below: \n");
        // send as plain text
        emailIntent.setType("plain/text");
        startActivity(Intent.createChooser(emailIntent, "Select email..."));
    }

    @Override
	public void onCreate( Bundle savedInstanceState )
    {
    	// requestWindowFeature must run before setContentView, or Android throws.
    	super.onCreate(savedInstanceState);
    	// get rid of the titlebar
       	requestWindowFeature( Window.FEATURE_NO_TITLE );
        	
        setContentView( R.layout.about ); {
	    final RatingBar ratingBar = findViewById(R.id.rbRating);
	    final TextView tvEmailText = findViewById(R.id.tvEmailText);
        final TextView tvEmailHead = findViewById(R.id.tvEmailHead);
        final TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        final TextView tvCreditsFeature = findViewById(R.id.tvCreditsFeature1);
        final TextView tvCreditsPhrase = findViewById(R.id.tvCreditsPhrase1);
        final TextView tvCreditsName = findViewById(R.id.tvCreditsName1);
        TextView tvCreditsThanks= findViewById(R.id.tvCreditsThanks);
        final Button bRate= findViewById(R.id.bRate);

	    tvAppVersion.setText("Version: "+packageInfo.versionName);

	    // onTouch runs for every motion event of a gesture (down, move, up), so openStorePage runs on
	    // the down event only, once per touch. Returning false leaves the event to the rating bar.
	    ratingBar.setOnTouchListener(
	        new View.OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	           	    if (event.getAction() == MotionEvent.ACTION_DOWN)
	           	        openStorePage("Rate the app on Google_Play_Store");
	                return false;
	           }
	    });

        tvEmailHead.setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                   }
                });

	    // Also runs per motion event, so the chooser opens on the down event only, once per tap.
	    tvEmailText.setOnTouchListener(
		    new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		           	if (event.getAction() == MotionEvent.ACTION_DOWN)
		           	    sendFeedbackEmail();
		            return false;
		       }
		    });
        bRate.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openStorePage("Opening Google Play store");

            }
        } );

        // SPANNABLE keeps the bold, italic and colour spans from Html.fromHtml.
        tvCreditsThanks.setText( Html.fromHtml("I would like to thank the following people for their suggestion, support."), TextView.BufferType.SPANNABLE );
        tvCreditsFeature.setText( Html.fromHtml("<b>&#8226; 'Daily reminder' Feature</b>"), TextView.BufferType.SPANNABLE );
        tvCreditsPhrase.setText( Html.fromHtml("<i><font color='#E5FADC'> \"When I know myself, I serve you, when I know myself, I am you\" :p </font></i>"), TextView.BufferType.SPANNABLE );
        tvCreditsName.setText( Html.fromHtml("<font color='#36973A'> ~ <b>Rowan Pike</b> </font><br/>"), TextView.BufferType.SPANNABLE );

        }
    }

    	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Relies on the superclass menu holding an item with id cusvibhelp. Otherwise findItem returns
    // null.
    menu.findItem(R.id.cusvibhelp).setVisible(false);
    return true;
    }

}

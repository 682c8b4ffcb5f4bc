/*
 * Shows the app's help screen. After setting the layout, it fills three text views with
 * HTML-formatted usage instructions and a fourth with a demo link, converting each string with
 * Html.fromHtml.
 */
package com.torderel.vibrationreminder;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

public class Help extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but before setContentView, because Android requires window
		// features to be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);

		TextView helpText1 = findViewById(R.id.tvHelpText1);
		TextView helpText2 = findViewById(R.id.tvHelpText2);
		TextView helpText3 = findViewById(R.id.tvHelpText3);

		
		TextView demoText = findViewById(R.id.tvDemo);
		demoText.setText(Html.fromHtml("<a href='https://www.youtube.com/watch?v=EXAMPLE0000'> ** View app demo on Youtube ** </a>"));
		// LinkMovementMethod makes the anchor in the converted text respond to taps and open its
		// target. Without it, the link is shown but does nothing.
		demoText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Removes the extra font padding above and below this line so it sits tight in its view.
		helpText1.setIncludeFontPadding(false);
		helpText1.setText(Html.fromHtml("&#8226; Select the desired vibration type and strength"));
		
		// Html.fromHtml turns each <p> into a separated paragraph, and the last item follows a
		// <br/> line break.
		helpText2.setText(Html.fromHtml("<p>* Long reminder will vibrate for 3 seconds.</p><p>* Short reminder will vibrate for 1.5 seconds.</p>"
				+ "* Custom reminder - Set your own vibrating pattern for 5 seconds. <br/>"));
		
		StringBuilder sp3 = new StringBuilder();
		// &#8226; renders as a bullet. Each <p> adds paragraph spacing between the items.
		sp3.append("&#8226; Then select the time interval for the first reminder. You can select the time intervals within 24 hours.");
		sp3.append("<p>&#8226; For repetitive reminders, either select Regular or Custom intervals.");
		sp3.append("</p><p>&#8226; Regular interval: Select the time interval and enter the number of times to repeat the reminder.");
		sp3.append("</p><p>&#8226; Custom intervals: Select the individual intervals and you can also modify or remove each intervals separately.");
		sp3.append("</p><p>&#8226; Enter the reminder text, if you want it to be displayed, when a reminder goes off.");
		sp3.append("</p><p>&#8226; Then set the Vibration Reminder ON. The list of reminders will be displayed.");
		sp3.append("</p>&#8226; You can open the app at any time to stop the reminders.");
		helpText3.setText(Html.fromHtml(sp3.toString()));
	}	
}

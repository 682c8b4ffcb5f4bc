/*
 * Shows the custompathelp layout with no title bar; requestWindowFeature comes before
 * setContentView, as the platform requires for window features.
 */
package com.torderel.vibrationreminder;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class CusVibHelp extends Activity
{

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // get rid of the titlebar
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.custompathelp );

    }


}

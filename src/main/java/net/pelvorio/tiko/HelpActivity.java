/*
 * Shows the help layout and makes the links in its online help text view open when tapped.
 */
package net.pelvorio.tiko;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class HelpActivity extends Activity {
	
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);      
      setContentView(R.layout.activity_help);
      setupOnlineHelp();      
   }
    
   private void setupOnlineHelp() {
       TextView t = (TextView) this.findViewById(R.id.online_help);
       // LinkMovementMethod makes the link spans in this text react to taps.
       t.setMovementMethod(LinkMovementMethod.getInstance());       
   }   
}

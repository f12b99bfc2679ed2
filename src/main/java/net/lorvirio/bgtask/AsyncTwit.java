/*
 * Posts a tweet off the main thread, using three parameters: the preferences, the message and
 * optional info text, and fits the text to TWIT_LENGTH.
 */
package net.lorvirio.bgtask;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import net.lorvirio.application.Prefs;
import net.lorvirio.twitter.TwitterUtils;

public class AsyncTwit extends AsyncTask<Object, Void, Void> {
	
    @SuppressWarnings("unused")
	private final static String TAG = AsyncTwit.class.getName();

    @Override
    protected Void doInBackground(Object... params) {
        String message;
        try{
        	SharedPreferences prefs = (SharedPreferences) params[0];
        	message = (String) params[1];
        	String info = (String) params[2];
        	// With TWIT_LENGTH at 160, a 150-character message plus 8 characters of info is sent
        	// as 158 characters, but with 20 characters of info the info is dropped. A
        	// 200-character message becomes its first 157 characters plus "...". Wrong parameter
        	// types and send failures are caught and printed.
        	if((info!=null)&&(message.length()+info.length()<=Prefs.TWIT_LENGTH)){
        		message += info; 
        	} else if(message.length()>Prefs.TWIT_LENGTH){
        		message = message.substring(0, Prefs.TWIT_LENGTH-3) + "...";
        	}
        	
        	TwitterUtils.sendTweet(prefs, message);
        } catch (Exception e){
        	e.printStackTrace();
        }
        return null;
    }
    
}

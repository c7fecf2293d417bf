/*
 * Shows a credit message as toasts: one with a yellow name, then three with a red name, each for
 * the long duration. Start passes through Start2 and Start3 to reach it.
 */
package ixdaDex.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class Message {
	
	
public static void ixdaDexCustomMessage(Context context) {
		
			Toast.makeText(context, Html.fromHtml("<b>MOD By: <font color=yellow>Modmaker</font></b><br/><br/><font color=#BEE84E><u>https://forum.example/</u></font>"), Toast.LENGTH_LONG).show();

			Spanned redMessage = Html.fromHtml("<b>MOD By: <font color=red>Modmaker</font></b><br/><br/><font color=#BEE84E><u>https://forum.example/</u></font>");	
				// Toasts queue, so these display one after another.
				for(int i=0;i<3;i++)
				{
			Toast.makeText(context, redMessage, Toast.LENGTH_LONG).show();
				}

}
public static void Start(Context context) {
	Start2(context);
}
public static void Start2(Context context) {
	Start3(context);	
}
public static void Start3(Context context) {
	ixdaDexCustomMessage(context);
}
}

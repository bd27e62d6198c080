/*
 * Plain container with no logic: the two texts, icons, pairing and select buttons with their
 * layouts, and the position of one server row, all set by the code that creates it.
 */
package net.jaldanix.DDPS;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Holder_Server
{
   TextView txtText1;
   TextView txtText2;
   ImageView ivWiFi;
   ImageView ivDeviceStatus;
   ImageButton btnSelect;
   ImageButton btnActivate;
   ImageButton btnAddPairing;
   ImageButton btnDelPairing;
   LinearLayout layoutSelect;
   LinearLayout layoutActivate;
   LinearLayout layoutAddPairing;
   LinearLayout layoutDelPairing;
   LinearLayout layoutRight_spaceholder;
   int _position;
}

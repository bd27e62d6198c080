/*
 * Plain container with no logic: references to the widgets of one file row plus an int position,
 * all left for the code that creates it to set.
 */
package net.jaldanix.DDPS;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Holder_File
{
   TextView name;
   TextView path;
   TextView date;
   TextView size;
   ImageView img;
   CheckBox status;
   ImageButton btnUpload;
   ImageButton btnDownload;
   ImageButton btnShow;
   ImageButton btnSelect;
   LinearLayout layoutButtons;
   ImageView imgSelected;
   ImageView imgPlayback;
   int _position;
}

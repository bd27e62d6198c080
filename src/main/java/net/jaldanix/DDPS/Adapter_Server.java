/*
 * Lists servers of three kinds from Item_Server items, each in one inflated row whose text, status
 * icon and visible action area depend on the item's server type. Rows are cached per position in a
 * map that notifyDataSetChanged empties, the same way as in Adapter_Control. The Activate and
 * Select buttons post a message to the given Handler with a code from Common and the row position
 * in arg1; the Handler decides what follows.
 */
package net.jaldanix.DDPS;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class Adapter_Server extends ArrayAdapter<Item_Server>
{

    /**
     * Child views found once at inflation and kept as the row view's tag, so a cached row can be
     * rebound without findViewById.
     */
    public static class Holder_Server
    {
        ImageView ivDeviceStatus;
        ImageView ivWiFi;
        TextView txtText1;
        TextView txtText2;
        LinearLayout layoutRight_spaceholder;

        LinearLayout layoutActivate;            // 待新增配對的無線熱點
        ImageButton btnActivate;

        LinearLayout layoutAddPairing;

        LinearLayout layoutDelPairing;

        LinearLayout layoutSelect;
        ImageButton btnSelect;

        int _position;
    }


    public static final String TAG = "Adapter_Server";

    /**
     * One inflated row per list position, reused until notifyDataSetChanged clears the map.
     */
    HashMap<Integer, View> PosViewMap = new HashMap<>();

    Context context;
    int ResourceId;
    List<Item_Server> deviceList;

    /**
     * Receives the Activate and Select messages posted by the row buttons.
     */
    Handler handler_general;

    public Adapter_Server(Context context,
                          int ResourceId,
                          List<Item_Server> deviceList,
                          Handler handler_general
                          )
    {
        super(context, ResourceId, deviceList);
        this.context = context;
        this.ResourceId = ResourceId;
        this.deviceList = deviceList;

        this.handler_general = handler_general;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        final Holder_Server holder;

        // Listeners are attached only here, so each captures the position its row was inflated
        // for. This holds because each cached view belongs to a single position.
        if(PosViewMap.get(position) == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(ResourceId, parent, false);

            holder = new Holder_Server();
            holder.ivDeviceStatus = view.findViewById(R.id.device_status);
            // The status icon starts grey; only the UDP and cloud branches below replace it.
            holder.ivDeviceStatus.setImageResource(R.drawable.ic_fiber_manual_record_24dp_grey);
            holder.ivWiFi = view.findViewById(R.id.imgWiFi);
            holder.txtText1 = view.findViewById(R.id.txtText1);
            holder.txtText2 = view.findViewById(R.id.txtText2);
            holder.layoutRight_spaceholder = view.findViewById(R.id.layoutRight_spaceholder);

            holder.layoutActivate = view.findViewById(R.id.layoutActivate);
            // Every action area starts hidden and the right spacer shown, and the type branch
            // below makes at most one of them visible.
            holder.layoutActivate.setVisibility(View.GONE);
            holder.btnActivate = view.findViewById(R.id.btnActivate);
            // A focusable child inside a ListView row keeps the row from getting item clicks, so
            // both buttons give up focus.
            holder.btnActivate.setFocusable(false);
            holder.btnActivate.setFocusableInTouchMode(false);
            holder.btnActivate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Message msg = new Message();
                    msg.what = Common.MESSAGE_CONFIG_WIFI;
                    msg.arg1 = position;

                    handler_general.sendMessage(msg);
                }
            });

            holder.layoutAddPairing = view.findViewById(R.id.layoutAddPairing);
            holder.layoutAddPairing.setVisibility(View.GONE);

            holder.layoutDelPairing = view.findViewById(R.id.layoutDelPairing);
            holder.layoutDelPairing.setVisibility(View.GONE);

            holder.layoutSelect = view.findViewById(R.id.layoutSelect);
            holder.layoutSelect.setVisibility(View.GONE);
            holder.layoutRight_spaceholder.setVisibility(View.VISIBLE);
            holder.btnSelect = view.findViewById(R.id.btnSelect);
            holder.btnSelect.setFocusable(false);
            holder.btnSelect.setFocusableInTouchMode(false);
            holder.btnSelect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Message msg = new Message();
                    msg.what = Common.MESSAGE_SELECT;
                    msg.arg1 = position;

                    handler_general.sendMessage(msg);
                }
            });

            holder._position = position;
            PosViewMap.put(position, view);
            view.setTag(holder);
        }
        else
        {
            view = PosViewMap.get(position);
            holder = (Holder_Server) view.getTag();
        }

        Item_Server item = getItem(position);

        // Only the branch for the item's type changes the row. An item of any other type keeps
        // what the row already showed.
        if (item.getServerType() == Item_Server.TYPE_SERVER_WIFI_AP) {
            holder.txtText1.setText(item.getSSID());
            holder.txtText2.setText("");

            holder.ivDeviceStatus.setVisibility(View.VISIBLE);
            holder.ivWiFi.setVisibility(View.INVISIBLE);

            holder.layoutActivate.setVisibility(View.VISIBLE);
        }
        else if (item.getServerType() == Item_Server.TYPE_SERVER_UDP) {
            // Keeps the name from index 13 on, so a 17-character name puts its last 4 characters
            // after MESH-. A name shorter than 13 characters throws.
            holder.txtText1.setText("MESH-" + item.getName().substring(13));
            holder.txtText2.setText(item.getIP());
            holder.txtText2.setTypeface(null, Typeface.NORMAL);

            holder.ivDeviceStatus.setVisibility(View.VISIBLE);
            holder.ivDeviceStatus.setImageResource(android.R.drawable.presence_online);

            holder.layoutSelect.setVisibility(View.VISIBLE);
        }
        else if (item.getServerType() == Item_Server.TYPE_SERVER_HERMIOT_BRIDGE) {
            // Same scheme on the MAC from index 8. A MAC shorter than 8 characters throws.
            holder.txtText1.setText("MESH-" + item.getMAC().substring(8));
            holder.txtText2.setText("(Cloud)");
            holder.txtText2.setTypeface(null, Typeface.ITALIC);

            holder.ivDeviceStatus.setVisibility(View.VISIBLE);
            holder.ivDeviceStatus.setImageResource(android.R.drawable.presence_online);

            holder.layoutSelect.setVisibility(View.VISIBLE);
        }
        return view;
    }


    // 畫面重整
    public void notifyDataSetChanged()
    {
        // Dropping the cache makes every row inflate and bind again on its next getView.
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }
}

/*
 * Renders a two-level list of GW rows and device rows from one list of Item_Control, using one
 * inflated layout per row whose GW or device section is shown or hidden by the item's type. A
 * device row is drawn only while its item's GW-expand flag is set, and its more flag chooses
 * between a values panel and a buttons panel. Every button except Less is not acted on here: the
 * click posts a message to the supplied Handler with a code from Common and the row position in
 * arg1, for the owner to act on. Row views are cached per position in a map that
 * notifyDataSetChanged empties.
 */
package net.jaldanix.DDPS;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

// ListView Adapter
public class Adapter_Control extends ArrayAdapter<Item_Control>
{
    /**
     * Holds the child views found once at inflation, so a later getView on the cached row skips
     * findViewById. It is stored as the row view's tag and read back from there.
     */
    public static class Holder_Control
    {
        /**
         * Row position this holder was last bound to; it is set on inflation and again at the end
         * of each getView.
         */
        int _position;
        LinearLayout layoutGW, layoutDevice, layoutDeviceValues, layoutDeviceButtons, layoutSeperator;
        TextView txtNameGw, txtNameDev, textQty, textThreshold;
        ImageView imgStatusGw, imgStatusDev, imgStatusDevLow;
        ImageView imgStatusGwDev, imgStatusDevOrder, imgStatusGwOrder, imgStatusGwLow;
        ImageButton btnGwMore, btnDeviceMore, btnDeviceLess;
        Button btnConfig, btnDismiss;
    }

    private String TAG = "Adapter_Control";
    Context context;
    Handler handler_control;
    int ResourceId;
    /**
     * Maps a list position to the row view inflated for it. convertView is not used, so each
     * position keeps its own view until notifyDataSetChanged clears the map.
     */
    HashMap<Integer, View> PosViewMap = new HashMap<>();

    List<Item_Control> listControl;


    /**
     * handler_control may be null. Every click that posts a message checks it first and otherwise
     * does nothing.
     */
    public Adapter_Control(Context context,
                           int ResourceId,
                           List<Item_Control> listControl,
                           Handler handler_control
    )
    {
        super(context, ResourceId, listControl);
        this.context = context;
        this.ResourceId = ResourceId;
        this.listControl = listControl;
        this.handler_control = handler_control;
    }


    /**
     * Finds or inflates the row for position, then rebinds its views from the item on every call,
     * because a cached view may still show an earlier bind. Listeners are reassigned on each call,
     * so the position they capture is the one being bound now.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        final Holder_Control holder;


        // On a miss a new row is inflated and a new holder filled. On a hit the stored view is
        // reused and its holder read from the tag.
        if(PosViewMap.get(position) == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(ResourceId, parent, false);

            holder = new Holder_Control();
            holder.layoutGW = view.findViewById(R.id.layoutGW);
            holder.txtNameGw = view.findViewById(R.id.txtNameGw);
            holder.imgStatusGw = view.findViewById(R.id.imgStatusGw);
            holder.imgStatusGwDev = view.findViewById(R.id.imgStatusGwDev);
            holder.imgStatusGwLow = view.findViewById(R.id.imgStatusGwLow);
            holder.imgStatusGwOrder = view.findViewById(R.id.imgStatusGwOrder);
            holder.btnGwMore = view.findViewById(R.id.btnGwMore);

            holder.layoutDevice = view.findViewById(R.id.layoutDevice);
            holder.layoutDeviceValues = view.findViewById(R.id.layoutDeviceValues);
            holder.layoutDeviceButtons = view.findViewById(R.id.layoutDeviceButtons);
            holder.txtNameDev = view.findViewById(R.id.txtNameDev);
            holder.textQty = view.findViewById(R.id.textQty);
            holder.textThreshold = view.findViewById(R.id.textThreshold);
            holder.imgStatusDev = view.findViewById(R.id.imgStatusDev);
            holder.imgStatusDevLow = view.findViewById(R.id.imgStatusDevLow);
            // Hidden at creation. The device binding below only changes its image, so this view
            // stays gone.
            holder.imgStatusDevLow.setVisibility(View.GONE);
            holder.imgStatusDevOrder = view.findViewById(R.id.imgStatusDevOrder);
            holder.btnDeviceMore = view.findViewById(R.id.btnDeviceMore);
            holder.btnConfig = view.findViewById(R.id.btnConfig);
            holder.btnDismiss = view.findViewById(R.id.btnDismiss);
            holder.btnDeviceLess = view.findViewById(R.id.btnDeviceLess);

            holder.layoutSeperator = view.findViewById(R.id.layoutSeperator);


            holder._position = position;
            // Stored under its position, so a later call for the same position returns this view
            // until the map is cleared.
            PosViewMap.put(position, view);
            view.setTag(holder);
        }
        else
        {
            view = PosViewMap.get(position);
            holder = (Holder_Control) view.getTag();
        }

        final Item_Control ControlItem = getItem(position);

        // A GW item shows only the GW section, and a device item hides it. An item of neither type
        // leaves both sections as an earlier bind set them.
        if (ControlItem.getType() == Item_Control.ITEM_TYPE_GW) {
            holder.layoutGW.setVisibility(View.VISIBLE);
            holder.layoutDevice.setVisibility(View.GONE);

            // GW位置
            holder.txtNameGw.setText(ControlItem.getName() + " (" + ControlItem.getMacGw() + ")");

            // GW狀態
            if (ControlItem.getStatusGw() == Item_Control.STATUS_GW_NORMAL)
                holder.imgStatusGw.setImageResource(R.drawable.ic_baseline_fiber_manual_record_24_green);
            else if (ControlItem.getStatusGw() == Item_Control.STATUS_GW_OFFLINE)
                holder.imgStatusGw.setImageResource(R.drawable.ic_baseline_cancel_24_red);
            else
                holder.imgStatusGw.setImageResource(R.drawable.ic_baseline_remove_circle_24_grey);

            // GW 斷線
            if (ControlItem.getStatusGw() != Item_Control.STATUS_GW_NORMAL)
                holder.imgStatusGwDev.setImageResource(R.drawable.ic_baseline_mobile_friendly_24_grey);
            else {
                // Reached only when the GW status is normal. For any other status, all three
                // summary icons are grey whatever the device, order and low flags say.
                if (ControlItem.getStatusGwDev() == Item_Control.STATUS_GWDEV_SOMEOFFLINE)
                    holder.imgStatusGwDev.setImageResource(R.drawable.ic_baseline_phonelink_erase_24_red);
                else
                    holder.imgStatusGwDev.setImageResource(R.drawable.ic_baseline_mobile_friendly_24_grey);
            }

            // 訂貨
            if (ControlItem.getStatusGw() != Item_Control.STATUS_GW_NORMAL)
                holder.imgStatusGwOrder.setImageResource(R.drawable.ic_baseline_notifications_none_24_grey);
            else {
                if (ControlItem.getStatusGwOrder() == Item_Control.STATUS_GWORDER_SOMEORDER)
                    holder.imgStatusGwOrder.setImageResource(R.drawable.ic_baseline_notification_important_24_red);
                else
                    holder.imgStatusGwOrder.setImageResource(R.drawable.ic_baseline_notifications_none_24_grey);
            }

            // 缺貨
            if (ControlItem.getStatusGw() != Item_Control.STATUS_GW_NORMAL)
                holder.imgStatusGwLow.setImageResource(R.drawable.ic_baseline_save_alt_24_grey);
            else
            {
                if(ControlItem.getStatusGwLow() == Item_Control.STATUS_GWLOW_SOMELOW)
                    holder.imgStatusGwLow.setImageResource(R.drawable.ic_baseline_save_alt_24_red);
                else
                    holder.imgStatusGwLow.setImageResource(R.drawable.ic_baseline_save_alt_24_grey);
            }

            // 展開鈕
            if (ControlItem.getButtonGwExpand())
                holder.btnGwMore.setImageResource(R.drawable.btn_shrink);
            else
                holder.btnGwMore.setImageResource(R.drawable.btn_expend);
        }
        else if (ControlItem.getType() == Item_Control.ITEM_TYPE_DEV)
        {
            holder.layoutGW.setVisibility(View.GONE);

            // With the expand flag false the whole device section is hidden. With it true, the
            // more flag makes exactly one of the values and buttons panels visible.
            if (ControlItem.getButtonGwExpand()) {
                holder.layoutDevice.setVisibility(View.VISIBLE);
                holder.layoutDeviceValues.setVisibility(ControlItem.getButtonDevMore() ? View.GONE : View.VISIBLE);
                holder.layoutDeviceButtons.setVisibility(ControlItem.getButtonDevMore() ? View.VISIBLE : View.GONE);

                // 品名
                if (ControlItem.getName().equals(""))
                    holder.txtNameDev.setText("(尚未設定品名)");
                else
                    holder.txtNameDev.setText(ControlItem.getName());

                // 專案數量
                holder.textQty.setText("n/a");
                // Quantity is a comparator and a number joined by a dot: EQ.12 shows 12, LE.3
                // shows 3- and GE.7 shows 7+. An unknown comparator leaves n/a. A known comparator
                // with no number after the dot, or a null quantity, throws into the catch and also
                // leaves n/a.
                try {
                    String[] lsCC;
                    lsCC = ControlItem.getQty().split("\\.");
                    if (lsCC[0].equals("EQ"))
                        holder.textQty.setText(lsCC[1]);
                    else if (lsCC[0].equals("LE"))
                        holder.textQty.setText(lsCC[1] + "-");
                    else if (lsCC[0].equals("GE"))
                        holder.textQty.setText(lsCC[1] + "+");
                } catch (Exception e) {
                    Log.e(TAG, "e=" + e.toString());
                }

                // 安全庫存量
                holder.textThreshold.setText("" + ControlItem.getTh());

                if (ControlItem.getStatusDev() == Item_Control.STATUS_DEV_NORMAL)
                    holder.textThreshold.setTextColor(Color.parseColor("#000000"));
                else
                    holder.textThreshold.setTextColor(Color.parseColor("#808080"));

                // 設備狀態
                if (ControlItem.getStatusDev() == Item_Control.STATUS_DEV_NORMAL)
                    holder.imgStatusDev.setImageResource(R.drawable.ic_baseline_fiber_manual_record_24_green);
                else if (ControlItem.getStatusDev() == Item_Control.STATUS_DEV_OFFLINE)
                    holder.imgStatusDev.setImageResource(R.drawable.ic_baseline_cancel_24_red);
                else
                    holder.imgStatusDev.setImageResource(R.drawable.ic_baseline_remove_circle_24_grey);

                // 設備 訂貨
                if (ControlItem.getStatusDev() != Item_Control.STATUS_DEV_NORMAL)
                    holder.imgStatusDevOrder.setImageResource(R.drawable.ic_baseline_notifications_none_24_grey);
                else
                {
                    if (ControlItem.getStatusDevOrder() == Item_Control.STATUS_DEVORDER_ORDER)
                        holder.imgStatusDevOrder.setImageResource(R.drawable.ic_baseline_notification_important_24_red);
                    else
                        holder.imgStatusDevOrder.setImageResource(R.drawable.ic_baseline_notifications_none_24_grey);
                }

                // 設備 缺貨
                if (ControlItem.getStatusDev() != Item_Control.STATUS_DEV_NORMAL)
                    holder.imgStatusDevLow.setImageResource(R.drawable.ic_baseline_save_alt_24_grey);
                else
                {
                    if (ControlItem.getStatusDevLow() == Item_Control.STATUS_DEVLOW_LOW)
                        holder.imgStatusDevLow.setImageResource(R.drawable.ic_baseline_save_alt_24_red);
                    else
                        holder.imgStatusDevLow.setImageResource(R.drawable.ic_baseline_save_alt_24_grey);
                }

                // 顯示字體: 數量 是否低量
                if (ControlItem.getStatusDev() != Item_Control.STATUS_DEV_NORMAL)
                    holder.textQty.setTextColor(Color.parseColor("#808080"));   // 斷線呈灰色
                else {
                    // Red only for a normal device whose quantity isLow finds at or below the
                    // threshold. Any other device status stays grey, set just above.
                    if (isLow(ControlItem.getQty(), ControlItem.getTh()))
                        holder.textQty.setTextColor(Color.parseColor("#B00000"));
                    else
                        holder.textQty.setTextColor(Color.parseColor("#000000"));
                }

                // 按鈕「解除訂貨」功能效用
                if (ControlItem.getStatusDevOrder() == Item_Control.STATUS_DEVORDER_ORDER)
                    holder.btnDismiss.setEnabled(true);
                else
                    holder.btnDismiss.setEnabled(false);

            } else
                holder.layoutDevice.setVisibility(View.GONE);
        }

        // The separator is hidden for every row type.
        holder.layoutSeperator.setVisibility(View.GONE);

        // GW按鈕 事件處理
        holder.btnGwMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click is passed on, not handled here: the owner reads msg.what for the
                // action and arg1 for the row. Nothing is sent when no handler was given.
                if (handler_control != null)
                {
                    Message msg = new Message();
                    // 由主程式處理 GwExpend 作業
                    msg.what = Common.CONTROL_GW_EXPAND_OR_SHRINK;
                    msg.arg1 = position;
                    handler_control.sendMessage(msg);
                }
            }
        });

        // Device按鈕 事件處理
        holder.btnDeviceMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (handler_control != null)
                {
                    Message msg = new Message();
                    // 由主程式處理
                    msg.what = Common.CONTROL_DEV_MORE;
                    msg.arg1 = position;
                    handler_control.sendMessage(msg);
                }
            }
        });

        // Less is handled in place. It clears the item's more flag and flips the two panels
        // directly, without a message or refresh, so the next bind draws the same state from the
        // item.
        holder.btnDeviceLess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 自行處理按鈕事件
                ControlItem.setButtonDevMore(false);
                holder.layoutDeviceValues.setVisibility(View.VISIBLE);
                holder.layoutDeviceButtons.setVisibility(View.GONE);
            }
        });

        // Device按鈕 事件處理
        holder.btnConfig.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (handler_control != null)
                {
                    Message msg = new Message();
                    // 由主程式處理
                    msg.what = Common.CONTROL_CONFIG_DEVICE;
                    msg.arg1 = position;
                    handler_control.sendMessage(msg);
                }
            }
        });

        // Device按鈕 事件處理
        holder.btnDismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (handler_control != null)
                {
                    Message msg = new Message();
                    // 由主程式處理
                    msg.what = Common.CONTROL_DISMISS_ORDER_NOTIFICATION;
                    msg.arg1 = position;
                    handler_control.sendMessage(msg);
                }
            }
        });


        holder._position = position;

        // Calls the override below, which empties PosViewMap before the superclass notifies
        // observers, so the cached view for this position is dropped right after it is returned.
        notifyDataSetChanged();
        return view;
    }

    // 畫面重整
    public void notifyDataSetChanged()
    {
        // Empties the per-position cache first, so the redraw the superclass triggers inflates
        // fresh rows bound to the current items.
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Splits a quantity such as LE.3 into comparator and number and reports whether the number is
     * at or below the threshold; all three comparators use the same test. For example, GE.5 with
     * threshold 5 gives true, and EQ.9 with threshold 5 gives false.
     */
    boolean isLow(String sCurrentQty, int nThreshold)
    {
        // sCurrentQty must not be null, because the split runs before the try.
        String[] lsQC = sCurrentQty.split("\\.");
        boolean b = true;

        String sCmp = "";
        int nQty = -1;

        // A missing or non-numeric number leaves nQty at -1, and the nQty >= 0 guards then return
        // false. An empty string gives an empty comparator and also false.
        try {
            sCmp = lsQC[0];
            nQty = Integer.parseInt(lsQC[1]);
        } catch (Exception e) {
            // malformed quantity: nQty stays -1
        }

        if (sCmp.equals("LE") && (nQty >= 0))
            b = (nQty <= nThreshold);
        else if (sCmp.equals("EQ") && (nQty >= 0))
            b = (nQty <= nThreshold);
        else if (sCmp.equals("GE") && (nQty >= 0))
            b = (nQty <= nThreshold);
        else
            b = false;

        return b;
    }

}

/*
 * Spinner of protocol prefixes loaded from a string array resource, chosen by the first
 * ProtocolView attribute or protocol_http by default. setProtocols swaps the array. With only one
 * entry, the spinner drops its background and padding and swallows touches, so it reads as a fixed
 * label. stripProtocol splits a typed address into a selected prefix and the remaining text.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import tk.beldavio.icalimportexport.R;

public class ProtocolView extends AppCompatSpinner {
    private ArrayAdapter<CharSequence> protocolAdapter;

    private Drawable defaultBackground;

    private String[] protocolNames;

    private int protocolsResId;

    public ProtocolView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public ProtocolView(Context context, int mode) {
        super(context, mode);
        applyAttributes(null);
    }

    public ProtocolView(Context context, AttributeSet attr) {
        super(context, attr);
        applyAttributes(attr);
    }

    public ProtocolView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        applyAttributes(attr);
    }

    public ProtocolView(Context context, AttributeSet attr, int defStyleAttr, int mode) {
        super(context, attr, defStyleAttr, mode);
        applyAttributes(attr);
    }

    /**
     * The original background is saved before setProtocols runs, because a single-entry array
     * clears it and a later multi-entry array needs it back.
     */
    private void applyAttributes(AttributeSet attrs) {
        defaultBackground = getBackground();
        int protocolsId = R.array.protocol_http;
        if (attrs != null) {
            // The protocol array id is read from index 0 of the ProtocolView attributes and
            // defaults to protocol_http.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ProtocolView);
            protocolsId = typedArray.getResourceId(0, R.array.protocol_http);
            typedArray.recycle();
        }
        setProtocols(protocolsId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A single protocol cannot be changed, so the touch is consumed
        if (protocolAdapter == null || protocolAdapter.getCount() > 1) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    public void setProtocols(int protocolsId) {
        // The first call always proceeds, because the field starts at 0 and 0 is never a valid
        // resource id.
        if (protocolsResId == protocolsId) {
            return;
        }
        protocolsResId = protocolsId;

        protocolNames = getResources().getStringArray(protocolsId);
        protocolAdapter = ArrayAdapter.createFromResource(getContext(), protocolsId, android.R.layout.simple_spinner_dropdown_item);
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        setAdapter(protocolAdapter);
        if (protocolAdapter.getCount() > 1) {
            setBackgroundDrawable(defaultBackground);
        } else {
            setBackgroundDrawable(null);
            setPadding(0, 0, 0, 0);
        }
    }

    public String stripProtocol(String value) {
        value = value.trim();
        if (value.startsWith("webcal://")) {
            value = "http://" + value.substring("webcal://".length());
        }
        for (int i = 0; i < protocolNames.length; i++) {
            if (value.startsWith(protocolNames[i])) {
                setSelection(i);
                return value.substring(protocolNames[i].length());
            }
        }
        return null;
    }
}

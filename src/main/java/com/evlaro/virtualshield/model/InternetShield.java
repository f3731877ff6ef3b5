/*
 * Forwards name/value parameters received from the device to a configured web endpoint.
 * processMessage acts only while the shield is STARTED. It decodes a count-prefixed list of typed
 * parameters into mQueryParameters, builds a readable summary in setLastValues, then calls
 * sendData. sendData puts the parameters in a GET query string or a POST form body, as chosen by
 * the http_method setting, resets the pending map and enqueues the request on OkHttp. A response
 * reports the summary to the service. The url and http_method settings are loaded from preferences
 * in onLoad and written back in onSave.
 */
package com.evlaro.virtualshield.model;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evlaro.virtualshield.R;
import com.evlaro.virtualshield.adapter.ShieldSettingListAdapter;
import com.evlaro.virtualshield.com.MQTT;
import com.evlaro.virtualshield.com.MQTTMessage;
import com.evlaro.virtualshield.service.VirtualShieldService;
import com.evlaro.virtualshield.utils.Flags;
import com.evlaro.virtualshield.utils.Utils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class InternetShield extends Shield {
    private static final String LOG_TAG = "InternetShield";

    /**
     * These are the values stored under the "http_method" setting. They also index HTTP_LABEL, so
     * GET shows as "GET" and POST as "POST".
     */
    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;
    public static final String[] HTTP_LABEL = {"GET", "POST"};
    /**
     * Same value as the INTERNET entry of Shield.TOPIC.
     */
    public static final String TOPIC = "is";

    /**
     * Holds parameters decoded from incoming messages that wait to be sent. sendData swaps in a
     * fresh map after building each request.
     */
    private HashMap<String, String> mQueryParameters;
    /**
     * Summary text for the user interface. setLastValues rebuilds it for each accepted message; it
     * is null until the first one.
     */
    private String mLastValues;

    public InternetShield(VirtualShieldService s) {
        super(s, Shield._ID.INTERNET);
    }

    @Override
    protected void onLoad() {
        // Initialize query parameters 
        mQueryParameters = new HashMap<>();

        // State comes from the "state" key that enable and disable write, and defaults to
        // DISABLED.
        setState(mPref.getInt("state", State.DISABLED));

        // Until a url has been saved, no "url" setting exists, so getEndpointURL returns null and
        // isSet is false.
        String url = mPref.getString("url", null); 
        if (url != null) {
            mSettings.put("url", url);
        }
        int httpMethod = mPref.getInt("http_method", HTTP_GET); 
        // onLoad always stores http_method, with GET as the default, so getHTTPMethod finds the
        // key when it unboxes it.
        mSettings.put("http_method", httpMethod); 
    }

    public void sendData() {
        String url = getEndpointURL();
        Set<String> keys = mQueryParameters.keySet();

        Request request;

        int method = getHTTPMethod();
        if (method == HTTP_GET) {
            // Build URI
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            for (String key : keys) {
                uriBuilder.appendQueryParameter(key, mQueryParameters.get(key));
            }
            url = uriBuilder.build().toString();

            // Build request
            request = new Request.Builder().header("Connection", "close")
                                           .url(url)
                                           .build();

        } else if (method == HTTP_POST) {
            // Build form body
            FormEncodingBuilder builder = new FormEncodingBuilder();
            for (String key : keys) {
                // A null value is sent as "null", as the GET query sends it.
                builder.add(key, String.valueOf(mQueryParameters.get(key)));
            }
            RequestBody formBody = builder.build();

            // Build request
            request = new Request.Builder().header("Connection", "close")
                                           .url(url)
                                           .post(formBody)
                                           .build();

        } else {
            // An unknown method leaves the pending parameters in place, because the map is reset
            // only after a request has been built.
            Log.e(LOG_TAG, "Method not found: " + method);
            return;
        }

        // The request holds the pending parameters now; a message that arrives while it is in
        // flight gathers its own.
        mQueryParameters = new HashMap<>();

        // Send request
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once. The callbacks below run later on an OkHttp worker thread, not
        // on the caller's thread.
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed send's parameters are dropped, not resent with the next message.
                Log.i(LOG_TAG, "Failed sending data");
                mService.showToast(R.string.error_sending_data);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.i(LOG_TAG, "Success sending data");

                Bundle bundle = new Bundle();
                bundle.putInt("shield_id", getID());
                bundle.putString("shield_values", mLastValues);
                mService.sendResult(VirtualShieldService.ResultCode.SHIELD_VALUES, bundle);

                // Closing the body releases the connection. The body content is never read.
                response.body().close();
            }
        });

    }

    @Override
    protected SharedPreferences.Editor onSave(SharedPreferences.Editor pref) {
        // getEndpointURL is null if no url was ever set. The editor treats a null string as
        // removing the key.
        pref.putString("url", getEndpointURL());
        pref.putInt("http_method", getHTTPMethod());
        return pref;
    }

    @Override
    protected void onStart() {
        // Start and stop only log. Messages are processed whenever the state is STARTED, which
        // Shield.start sets after this returns.
        Log.d(LOG_TAG, "Starting InternetShield...");
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "Stopping InternetShield...");
    }

    @Override
    public void processMessage(MQTTMessage msg) {
        // Store values to be sent
        if (getState()==State.STARTED) {
            // Topic: 'is'
            // Payload: {#of_parameters} {{param_info} {param_key} {param_value_len} {param_value}}...
            //          #of_parameters: byte number of parameters
            //          param_info: control code in bits [7..5], param_key_length in bits [4..0]
            //                      controlCode: 001 = INT
            //                                   010 = LONG
            //                                   011 = FLOAT
            //                                   100 = STRING
            //          param_key: string
            //          param_value_len: number of bytes in param_value 
            //          param_value: param value
            int index = 0;
            // An empty or missing payload is rejected before the count byte is read.
            if (msg.payload == null || msg.payload.length < 1) {
                Log.e(LOG_TAG, "Malformed payload");
                return;
            }
            // The count is a signed byte, so a count byte of 0x80 or higher reads as negative and
            // the loop below decodes nothing.
            byte numQueryParameters = msg.payload[index++];
            // Each pass decodes one parameter, and every read is bounds-checked first. Any failure
            // clears the whole pending map, including parameters already decoded from this
            // message, and returns without sending.
            while(numQueryParameters > 0) {
                // param_info
                if (index >= msg.payload.length) {
                    Log.e(LOG_TAG, "Malformed payload");
                    mQueryParameters.clear();
                    return;
                }
                byte paramInfo = msg.payload[index++];
                // The shift sign-extends a negative byte, so the mask keeps just the top three
                // bits. For example, paramInfo 0x83 gives control code 4, listed above as STRING,
                // and a key length of 3.
                int controlCode = (paramInfo >> 5) & 0x07;
                int paramKeyLength = paramInfo & 0x1F;
    
                // param_key
                if (paramKeyLength > msg.payload.length - index) {
                    Log.e(LOG_TAG, "Malformed payload");
                    mQueryParameters.clear();
                    return;
                }
                // Key bytes are decoded with the platform default charset. A key length of zero
                // gives an empty key.
                String paramKey = new String(msg.payload, index, paramKeyLength);
                index += paramKeyLength;
            
                // param_value_len
                if (index >= msg.payload.length) {
                    Log.e(LOG_TAG, "Malformed payload");
                    mQueryParameters.clear();
                    return;
                }
                // The value length is also a signed byte, and negative lengths are rejected below,
                // so a value holds at most 127 bytes.
                int paramValueLength = msg.payload[index++];
                if (paramValueLength < 0 || paramValueLength > msg.payload.length - index) {
                    Log.e(LOG_TAG, "Malformed payload");
                    mQueryParameters.clear();
                    return;
                }

                // param_value
                byte[] paramValuePayload = new byte[paramValueLength];
                for (int i = 0; i < paramValueLength; i++) {
                    paramValuePayload[i] = msg.payload[index++]; 
                }
                // parse returns null for a control code it does not handle, and that null is
                // stored as the value.
                String paramValue = parse(paramValuePayload, controlCode);
    
                // Log
                Log.i(LOG_TAG, "Key : " + paramKey);
                Log.i(LOG_TAG, "Value : " + paramValue);

                // Save to set of query parameters
                mQueryParameters.put(paramKey, paramValue);
                
                // A repeated key, within one message or across messages not yet sent, keeps only
                // its last value, since put replaced the earlier entry.
                numQueryParameters--;
            }
    
            // Prepare for send data
            setLastValues();

            // Send data to endpoint URL
            sendData();
        }
    }

    @Override 
    public ShieldSettingListAdapter.Item[] getSettingSummary() {
        return new ShieldSettingListAdapter.Item[]{
            new ShieldSettingListAdapter.Item(Flags.SettingCode.STATE, getStateString()),
            new ShieldSettingListAdapter.Item(Flags.SettingCode.TARGET_URL, Utils.getLabel(getEndpointURL())),
            new ShieldSettingListAdapter.Item(Flags.SettingCode.HTTP_METHOD, HTTP_LABEL[getHTTPMethod()])
        };
    }

    /**
     * Builds one "key = value" line per pending parameter, in HashMap iteration order, then a
     * local-time timestamp. For example, {t=21} gives "t = 21", a newline, then "Timestamp: " and
     * the time.
     */
    public void setLastValues() {
        // Prepare for values (the key-value pair) to send to user interface
        mLastValues = "";
        for (String key : mQueryParameters.keySet()) {
            mLastValues += key + " = " + mQueryParameters.get(key) + "\n";
        }

        String timestamp = DateFormat.getTimeInstance().format (new Date());
        mLastValues += "Timestamp: " + timestamp;
    }

    // --- GETTER / SETTERS --- //
    @Override
    public String getLastValues() {
        return mLastValues;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public boolean isSet() {
        // Only the url needs checking, because onLoad always gives the HTTP method a value.
        return getEndpointURL() != null && !getEndpointURL().isEmpty();
    }

    public String getEndpointURL() {
        return mSettings.containsKey("url") ? (String) mSettings.get("url") : null;
    }

    public int getHTTPMethod() {
        // Unboxes the stored Integer; the key exists from onLoad onward.
        return (int) mSettings.get("http_method");
    }
    // --- END GETTER / SETTERS --- //

    private String parse(byte[] payload, int controlCode) {
        // Parse parameter payload based on control code
        String value = null;
        // Control codes come from bits 7..5 of param_info, so only 0 to 7 reach here. A code that
        // matches none of the four Flags constants leaves value null.
        switch(controlCode) {
        case Flags.CommandCode.PARSE_INT :
            value = String.valueOf(MQTT.parseInt(payload));
            break;
        case Flags.CommandCode.PARSE_LONG :
            value = String.valueOf(MQTT.parseLong(payload));
            break;
        case Flags.CommandCode.PARSE_FLOAT :
            value = String.valueOf(MQTT.parseFloat(payload));
            break;
        case Flags.CommandCode.PARSE_STRING :
            value = MQTT.parseString(payload);
            break;
        }

        return value;
    }
}

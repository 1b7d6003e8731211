/*
 * Shows a location as latitude and longitude and either returns it with an address to the caller
 * or only displays it. The mode depends on whether the starting intent carries a "latitude" extra.
 * startToSeeLocationDetail adds it; startToSelectLocationForResult does not, so select mode falls
 * back to UserData.Latitude and UserData.Longitude. In both modes a background reverse geocode
 * fills the address box. In select mode the header confirm button sends latitude, longitude and
 * the trimmed address back with RESULT_OK.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.UserData;

import java.util.List;
import java.util.Locale;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

/**
 * 位置: 选择当前位置发送(返回 latitude/longitude/address), 或查看消息中的位置
 */
public class Activity_ChatLocation extends ActivityBase {
    private EditText etLocationAddress;
    private double latitude;
    private double longitude;

    public static void startToSelectLocationForResult(Activity context, int requestCode) {
        // No extras are put, so onCreate takes the select path and the caller reads the result in
        // its own onActivityResult.
        context.startActivityForResult(new Intent(context, Activity_ChatLocation.class), requestCode);
    }

    public static void startToSeeLocationDetail(Activity context, double latitude, double longitude) {
        Intent intent = new Intent(context, Activity_ChatLocation.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_location);
        Init();
        etLocationAddress = (EditText) findViewById(R.id.etLocationAddress);
        boolean boolSee = getIntent().hasExtra("latitude");
        latitude = getIntent().getDoubleExtra("latitude", UserData.Latitude);
        longitude = getIntent().getDoubleExtra("longitude", UserData.Longitude);
        ((TextView) findViewById(R.id.txtLocationPoint)).setText(
                String.format(Locale.CHINA, "{fa-map-marker} 纬度 %.6f, 经度 %.6f", latitude, longitude));
        if (boolSee) {
            mHeader.txtHeader_Title.setText("查看位置");
            // The box is read-only in this mode, but the geocoded text still fills it because it
            // starts empty.
            etLocationAddress.setEnabled(false);
            etLocationAddress.setHint("");
        } else {
            mHeader.txtHeader_Title.setText("发送位置");
            mHeader.txtHeader_Enter.setVisibility(View.VISIBLE);
            mHeader.txtHeader_Enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("latitude", latitude);
                    data.putExtra("longitude", longitude);
                    data.putExtra("address", etLocationAddress.getText().toString().trim());
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
        AsyncTaskUtils.doAsync(new CallEarliest<String>() {
            @Override
            public void onCallEarliest() throws Exception {
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Runs on a background thread because Geocoder blocks while it looks the point up;
                // only the first match is requested.
                List<Address> list = new Geocoder(thisContext, Locale.CHINA).getFromLocation(latitude, longitude, 1);
                if (list == null || list.isEmpty()) {
                    return null;
                }
                Address address = list.get(0);
                StringBuilder text = new StringBuilder();
                // Address lines are joined with no separator; when an address has no lines
                // getMaxAddressLineIndex returns -1 and the result is an empty string.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    text.append(address.getAddressLine(i));
                }
                return text.toString();
            }
        }, new Callback<String>() {
            @Override
            public void onCallback(String address) {
                // Only an empty box is filled, so text the user typed before the lookup finished
                // is kept; a null result (no match, or call threw) leaves the box as it is.
                if (address != null && etLocationAddress.getText().length() == 0) {
                    etLocationAddress.setText(address);
                }
            }
        });
    }
}

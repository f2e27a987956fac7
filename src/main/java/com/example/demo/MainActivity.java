/*
 * A demo activity with two buttons that use a DeviceManager singleton: one writes "1" to a sysfs
 * power node, and the other calls readToFile on the same node.
 */
package com.example.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lovdream.devicemanager.DeviceManager;

public class MainActivity extends Activity {
    /**
     * The instance is fetched once, when the activity object is created, and both click listeners
     * share it.
     */
    DeviceManager dm = DeviceManager.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button b1 = findViewById(R.id.button1);
        Button b2 = findViewById(R.id.button2);
        b1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.d("whwh","lalalalalalala");
                dm.writeToFile("/sys/class/peijian_dev/function/PeijianPowerEn", "1");
            }
        });
        
        b2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dm.readToFile("/sys/class/peijian_dev/function/PeijianPowerEn");
            }

        });
    }

}
